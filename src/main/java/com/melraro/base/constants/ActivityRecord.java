/*
 * A static registry of open activities that are finished as a batch.
 */
package com.melraro.base.constants;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地区与医院的几个页面：选完后一并关闭。
 */
public class ActivityRecord {

	public static final List<Activity> locationList = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		locationList.add(activity);
	}

	/**
	 * Finishes each given activity, then empties that list and drops its references; it works on
	 * any list passed in, not only locationList.
	 */
	public static void activityFinish(List<Activity> activities) {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
