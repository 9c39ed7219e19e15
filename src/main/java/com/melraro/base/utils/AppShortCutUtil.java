/*
 * Sets the launcher icon's unread badge by broadcasting the badge-count action with the count,
 * this package name and the launcher activity's class name.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标上的未读数角标(启动器的角标广播)。
 */
public class AppShortCutUtil {

	public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	/**
	 * 设置角标：show 为 false 或 count 为 "0" 时清除；notify 为 false 时只计算不发送
	 */
	public static void countUnread(Context context, Class<?> launcher, boolean show, String count, boolean notify) {
		// A hidden or empty count becomes 0, which clears the badge; otherwise count must be a
		// decimal integer or parseInt throws NumberFormatException.
		int badge = show && StringUtil.isNotEmpty(count) ? Integer.parseInt(count) : 0;
		if (notify) {
			Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
			intent.putExtra("badge_count", badge);
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", launcher.getName());
			context.sendBroadcast(intent);
		}
	}
}
