/*
 * Starts activities with optional extras, either closing the caller afterwards or waiting for a
 * result.
 */
package com.melraro.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面跳转。
 */
public class IntentUtil {

	/**
	 * 打开页面，带上参数；finish 为 true 时关闭当前页面
	 */
	public static void activityForward(Context context, Class<?> screen, Bundle extras, boolean finish) {
		Intent intent = new Intent(context, screen);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
		// Only an Activity can be finished; for any other Context the new page just opens.
		if (finish && context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/**
	 * 打开页面等待其结果
	 */
	public static void startActivityForResult(Activity activity, Class<?> screen, int requestCode, Bundle extras) {
		Intent intent = new Intent(activity, screen);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// requestCode comes back in the caller's onActivityResult to tell apart which page
		// returned.
		activity.startActivityForResult(intent, requestCode);
	}
}
