/*
 * Returns the device's Settings.Secure ANDROID_ID, or the literal "unknown" when it is null.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识(推送标签、注册时上报)。
 */
public class IMEIUtil {

	public static String getImei(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}
}
