/*
 * Tells whether the running API level is at least Honeycomb, or at least Honeycomb MR1.
 */
package com.selnerel.download;

import android.os.Build;

/**
 * 系统版本判断。
 */
public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
