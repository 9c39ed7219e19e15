/*
 * Writes debug-level log lines only when AppConfig.IS_DEBUG is true.
 */
package com.melraro.base.utils;

import android.util.Log;

import com.melraro.base.ui.activity.AppConfig;

/**
 * 调试日志，AppConfig.IS_DEBUG 为 false 时不输出。
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (AppConfig.IS_DEBUG) {
			// String.valueOf makes a null message log as the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}
}
