/*
 * Month tab of the calendar, with an ExtendedCalendarView above a DayFragment. The fragment is
 * registered with the shared CalendarController, and this screen is registered as the first
 * handler. When the calendar reports a time through change, the inherited startDate and endDate
 * are reset to getFirstDay and getLastDay of that time. Events are then reloaded and the view
 * moves to the calendar's selected day.
 */
package com.seldelor.doctor.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.seldelor.calendarview.CalendarController;
import com.seldelor.calendarview.CalendarController.EventHandler;
import com.seldelor.calendarview.DayFragment;
import com.seldelor.doctor.R;
import com.daldelor.extendedcalendarview.ExtendedCalendarView;
import com.daldelor.extendedcalendarview.ExtendedCalendarView.CalendarHandler;
import com.melraro.base.utils.DatetimeUtil;

import java.util.Date;

/**
 * <p/>
 * 日历主界面 月界面
 */
public class MonthScreen extends BaseCalendarScreen implements CalendarHandler {
    private ExtendedCalendarView calendar;
    private CalendarController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = CalendarController.getInstance(this);
        setContentView(R.layout.month);
        calendar = (ExtendedCalendarView) findViewById(R.id.calendar);
        calendar.setCalendarHandler(this); //添加日历监听事件
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        dayFrag = new DayFragment();
        ft.replace(R.id.cal_frame, dayFrag).addToBackStack(null).commit();
        mController.registerEventHandler(R.id.cal_frame, (EventHandler) dayFrag);
        mController.registerFirstEventHandler(0, this);
        initEvent();
    }

    @Override
    protected void onResume() {
        calendar.setCurSelTime();
        super.onResume();
    }

    @Override
    public void change(long timeMillis) {
        startDate = new Date(DatetimeUtil.getFirstDay(timeMillis));
        endDate = new Date(DatetimeUtil.getLastDay(timeMillis));
        initEvent();
        goTo(timeMillis);
    }

    /** 月视图下方列出所选那一天的日程，加载完成后也是(BaseCalendarScreen 会转到 startDate) */
    @Override
    protected void goTo(long millis) {
        // The argument is ignored; the calendar's current selection is always used.
        super.goTo(calendar.getCurSelTime());
    }

    @Override
    public void switchView(long timeMillis) {
    }
}
