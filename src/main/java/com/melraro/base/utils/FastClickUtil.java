/*
 * Reports whether a call comes within 800 ms of the previous one. Every call, fast or not,
 * restarts the window.
 */
package com.melraro.base.utils;

/**
 * 防止重复点击：距上次点击不足 800 毫秒视为连续点击。
 */
public class FastClickUtil {

	private static long lastClickTime;

	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < 800;
		lastClickTime = now;
		return fast;
	}
}
