/*
 * Day page of the schedule. onCreate reads the "istodayview" flag, sets the inherited type to 1
 * and both range dates to a single Date of now, and calls registerFirstEventHandler(0, this) on
 * the CalendarController it obtains. On the today page, handleEvent turns GO_TO events into a
 * switch to tab 1.
 */
package com.seldelor.doctor.activity;

import android.os.Bundle;
import android.widget.TabHost;

import com.melraro.base.R;
import com.seldelor.calendarview.CalendarController;

import java.util.Date;

/**
 * 日程的日视图：一天的预约与日程。"istodayview" 为今天页；在今天页选另一天时转到日视图标签。
 */
public class DayScreen extends BaseCalendarScreen {

	/** 由页面持有：CalendarController 对其只是弱引用(同 MonthScreen 的 mController) */
	private CalendarController controller;

	/**
	 * Static, so the one host set through setParentTabHost serves every instance. While it is
	 * null, GO_TO events go on to the base class.
	 */
	private static TabHost parentTabHost;

	private boolean todayView;

	public static void setParentTabHost(TabHost tabHost) {
		parentTabHost = tabHost;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day);
		todayView = getIntent().getBooleanExtra("istodayview", false);
		type = 1;
		// startDate and endDate refer to the same Date object, which holds the moment the screen
		// is created.
		startDate = endDate = new Date();
		controller = CalendarController.getInstance(this);
		controller.registerFirstEventHandler(0, this);
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		if (event.eventType == CalendarController.EventType.GO_TO && todayView && parentTabHost != null) {
			parentTabHost.setCurrentTab(1);
			return;
		}
		super.handleEvent(event);
	}
}
