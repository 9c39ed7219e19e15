/*
 * Reads package and activity details from the PackageManager, with a fallback value when the
 * lookup fails.
 */
package com.melraro.base.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取 AndroidManifest 中的配置：客户端类型、版本、各页面的 meta-data。
 */
public class ManifestUtil {

	/**
	 * 客户端类型："1" 医生端，"2" 患者端
	 */
	public static String getClient(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// String.valueOf turns integer meta-data 1 into "1", and a missing key into "null".
			// Only NameNotFoundException is caught, so a package with no meta-data at all throws
			// NullPointerException.
			return String.valueOf(info.metaData.get("client"));
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getActivityMetaValue(Context context, ComponentName component, String key) {
		try {
			// Any failure, including an activity without meta-data or a non-string value under the
			// key, returns null.
			return context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA).metaData
					.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package lookup fails.
			return 0;
		}
	}

	public static String getVerisionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string when the package lookup fails.
			return "";
		}
	}
}
