/*
 * Gives one lazily created ScreenManager shared by the whole process. The synchronized getter
 * makes concurrent first calls receive the same instance.
 */
package com.melraro.base.utils;

import com.melraro.base.ui.activity.ActivityManager;

/**
 * 支付流程(充值、选择银行、支付页)中打开的页面，支付结束后一并关闭。
 */
public class ScreenManager extends ActivityManager {

	private static ScreenManager screenManager;

	public static synchronized ScreenManager getScreenManager() {
		if (screenManager == null) {
			screenManager = new ScreenManager();
		}
		return screenManager;
	}
}
