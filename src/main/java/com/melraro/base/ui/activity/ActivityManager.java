/*
 * Keeps one shared stack of open activities; callers push and remove them, and popAllActivity pops
 * and finishes each from the newest down until the stack is empty.
 */
package com.melraro.base.ui.activity;

import android.app.Activity;

import java.util.Stack;

/**
 * 打开着的页面，可一并关闭。
 */
public class ActivityManager {

	private static ActivityManager instance;
	private final Stack<Activity> activities = new Stack<Activity>();

	/**
	 * synchronized so two threads cannot both see a null instance and create two managers.
	 */
	public static synchronized ActivityManager getActivityManagerInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.push(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void popAllActivity() {
		while (!activities.isEmpty()) {
			activities.pop().finish();
		}
	}
}
