/*
 * Week page of the schedule. onCreate moves a Sunday-first Calendar back to this week's Sunday at
 * midnight for startDate and to the Saturday six days later, also at midnight, for endDate. It
 * sets the inherited type to 7 and registers with the CalendarController.
 */
package com.seldelor.doctor.activity;

import android.os.Bundle;

import com.melraro.base.R;
import com.seldelor.calendarview.CalendarController;

import java.util.Calendar;
import java.util.Date;

/**
 * 日程的周视图：本周(周日起)七天的预约与日程。
 */
public class WeekScreen extends BaseCalendarScreen {

	/** 由页面持有：CalendarController 对其只是弱引用(同 MonthScreen 的 mController) */
	private CalendarController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week);
		type = 7;
		Calendar week = Calendar.getInstance();
		// The first day of the week must be Sunday before DAY_OF_WEEK is set, so that setting
		// Sunday resolves to the same or previous Sunday; on a Wednesday that is three days back.
		week.setFirstDayOfWeek(Calendar.SUNDAY);
		week.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		week.set(Calendar.HOUR_OF_DAY, 0);
		week.set(Calendar.MINUTE, 0);
		week.set(Calendar.SECOND, 0);
		week.set(Calendar.MILLISECOND, 0);
		startDate = week.getTime();
		week.add(Calendar.DAY_OF_MONTH, 6);
		endDate = week.getTime();
		controller = CalendarController.getInstance(this);
		controller.registerFirstEventHandler(0, this);
	}
}
