/*
 * Builds the days from getStartMillis for getNumDays days as a scrolling column in code, and
 * rebuilds it on every load(). load() runs in onStart and on provider changes reported through the
 * ChangeObserver, which is registered from onStart to onStop. It also runs on eventsChanged calls
 * and after another handler's GO_TO moves the first day. The first day and the day count go into
 * the arguments and the saved state, so a recreated fragment shows the same days. Day boundaries
 * use the default time zone: startOfDay gives midnights, and julianDay matches the stored
 * start_day and end_day values.
 */
package com.seldelor.calendarview;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 一天（或从那天起的几天）的日程，读自 CalendarProvider，每天一个标题，其下每条日程一行（界面在代码中生成）。
 * 点一行：以 VIEW_EVENT 把那条日程（EventInfo.id 为 event_id）交给本界面 CalendarController 的处理者；
 * 显示多天时点某天的标题：以 GO_TO 转到那一天。数据变动（CalendarProvider 通知）时自动刷新。
 */
public class DayFragment extends Fragment implements CalendarController.EventHandler {

	private static final String ARG_TIME = "time";
	private static final String ARG_NUM_DAYS = "num_days";
	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	/** 预约（event_type "1"）与自己的日程的颜色 */
	private static final int COLOR_BOOK = 0xFFF0A030;
	private static final int COLOR_EVENT = 0xFF2E9BDA;

	private long dayStart;
	private int numDays = 1;
	private LinearLayout list;
	private final CalendarProvider.ChangeObserver observer = new CalendarProvider.ChangeObserver(new Runnable() {
		@Override
		public void run() {
			load();
		}
	});

	/** 今天 */
	public DayFragment() {
		dayStart = startOfDay(System.currentTimeMillis());
	}

	/**
	 * @param timeMillis 要显示的那天中的任一时刻
	 * @param numOfDays  从那天起显示几天（日视图 1，周视图 7）
	 */
	public DayFragment(long timeMillis, int numOfDays) {
		Bundle args = new Bundle();
		args.putLong(ARG_TIME, timeMillis);
		args.putInt(ARG_NUM_DAYS, numOfDays);
		// The arguments let the system rebuild the fragment through the no-argument constructor
		// and still restore the day in onCreate.
		setArguments(args);
		dayStart = startOfDay(timeMillis);
		numDays = Math.max(1, numOfDays);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments because it holds dayStart after any GO_TO; a count
		// below 1 becomes 1.
		Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
		if (b != null && b.containsKey(ARG_TIME)) {
			dayStart = startOfDay(b.getLong(ARG_TIME));
			numDays = Math.max(1, b.getInt(ARG_NUM_DAYS, 1));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(ARG_TIME, dayStart);
		outState.putInt(ARG_NUM_DAYS, numDays);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		ScrollView scroll = new ScrollView(context);
		scroll.setFillViewport(true);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}

	@Override
	public void onStart() {
		super.onStart();
		observer.register(getActivity());
		load();
	}

	@Override
	public void onStop() {
		super.onStop();
		observer.unregister(getActivity());
	}

	/** 显示的第一天 0 点（毫秒） */
	public long getStartMillis() {
		return dayStart;
	}

	public int getNumDays() {
		return numDays;
	}

	/** 从新读出并列出日程 */
	public void load() {
		// Does nothing before onCreateView has built the column, or once the fragment is detached
		// from its activity.
		if (list == null || getActivity() == null) {
			return;
		}
		Context context = getActivity();
		list.removeAllViews();
		int firstDay = julianDay(dayStart);
		int lastDay = firstDay + numDays - 1;
		Cursor c = null;
		try {
			// Selects events that overlap the shown range: with firstDay J and 7 days, lastDay is
			// J+6, and an event with start_day J-1 and end_day J+1 passes and is listed under J
			// and J+1.
			c = context.getContentResolver().query(CalendarProvider.CONTENT_URI, CalendarProvider.EVENT_PRIVATE_PROJECTION,
					CalendarProvider.START_DAY + "<=? AND " + CalendarProvider.END_DAY + ">=?",
					new String[] { String.valueOf(lastDay), String.valueOf(firstDay) }, CalendarProvider.START + " ASC");
		} catch (RuntimeException e) {
			c = null; // 没有登记这个 provider 时当作没有日程
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(dayStart);
		// Each day rescans the whole cursor, so an event that spans several shown days gets a row
		// under each one.
		for (int i = 0; i < numDays; i++) {
			final long dayMillis = day.getTimeInMillis();
			int julian = firstDay + i;
			TextView header = text(context, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(dayMillis))
					+ " " + WEEK_DAYS[day.get(Calendar.DAY_OF_WEEK) - 1], 15, Color.DKGRAY);
			header.setBackgroundColor(0xFFEEEEEE);
			// Only multi-day views make headers clickable. The GO_TO names this fragment as
			// sender, so its own handleEvent doesn't receive it.
			if (numDays > 1) {
				header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Time t = new Time();
						t.set(dayMillis);
						controller().sendEvent(DayFragment.this, CalendarController.EventType.GO_TO, t, null, -1,
								CalendarController.ViewType.DAY);
					}
				});
			}
			list.addView(header);
			int rows = 0;
			if (c != null && c.moveToFirst()) {
				do {
					if (c.getInt(c.getColumnIndex(CalendarProvider.START_DAY)) <= julian
							&& c.getInt(c.getColumnIndex(CalendarProvider.END_DAY)) >= julian) {
						list.addView(row(context, c, dayMillis));
						rows++;
					}
				} while (c.moveToNext());
			}
			if (rows == 0) {
				list.addView(text(context, "无日程", 14, Color.GRAY));
			}
			// Adding a calendar day keeps the next date at midnight even across a daylight saving
			// change, unlike adding 24 hours, and julian stays in step with it.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (c != null) {
			c.close();
		}
	}

	private View row(Context context, Cursor c, final long dayMillis) {
		final long eventId = c.getLong(c.getColumnIndex(CalendarProvider.EVENT_ID));
		final long start = c.getLong(c.getColumnIndex(CalendarProvider.START));
		final long end = c.getLong(c.getColumnIndex(CalendarProvider.END));
		String title = c.getString(c.getColumnIndex(CalendarProvider.EVENT));
		String location = c.getString(c.getColumnIndex(CalendarProvider.LOCATION));
		boolean book = "1".equals(c.getString(c.getColumnIndex(CalendarProvider.EVENT_TYPE)));

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		View bar = new View(context);
		bar.setBackgroundColor(book ? COLOR_BOOK : COLOR_EVENT);
		row.addView(bar, new LinearLayout.LayoutParams(dp(5), ViewGroup.LayoutParams.MATCH_PARENT));
		String label = span(start, end, dayMillis) + "  " + (title == null ? "" : title)
				+ (location == null || location.length() == 0 ? "" : "  @" + location);
		TextView text = text(context, label, 15, Color.BLACK);
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.setTag(eventId);
		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// x and y are sent as 0, and the day the row was listed under is sent as the
				// selected time.
				controller().sendEventRelatedEvent(DayFragment.this, CalendarController.EventType.VIEW_EVENT, eventId,
						start, end, 0, 0, dayMillis);
			}
		});
		return row;
	}

	/** 那天中的起止时刻；跨天的一端写作 00:00 / 24:00 */
	private static String span(long start, long end, long dayMillis) {
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
		// Adding 36 hours lands inside the following day even on a 23- or 25-hour day, and
		// startOfDay then gives that day's midnight. An event from 22:00 the day before to 01:30
		// shows as 00:00-01:30; one ending exactly at the next midnight shows 24:00.
		long nextDay = startOfDay(dayMillis + 36L * 3600 * 1000);
		String from = start < dayMillis ? "00:00" : hm.format(new Date(start));
		String to = end >= nextDay ? "24:00" : hm.format(new Date(end));
		return from + "-" + to;
	}

	private TextView text(Context context, String s, int sp, int color) {
		TextView t = new TextView(context);
		t.setText(s);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setTextColor(color);
		t.setPadding(dp(10), dp(8), dp(10), dp(8));
		return t;
	}

	private int dp(int v) {
		// Rounds to the nearest pixel: at density 1.5, dp(5) is 7.5 + 0.5, which gives 8. It needs
		// an attached activity.
		return (int) (v * getActivity().getResources().getDisplayMetrics().density + 0.5f);
	}

	private CalendarController controller() {
		return CalendarController.getInstance(getActivity());
	}

	@Override
	public long getSupportedEventTypes() {
		// EVENTS_CHANGED is listed, but dispatch sends that type to eventsChanged whatever these
		// bits say.
		return CalendarController.EventType.GO_TO | CalendarController.EventType.EVENTS_CHANGED;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		if (event.eventType == CalendarController.EventType.GO_TO && event.startTime != null) {
			// dayStart moves even while the fragment is detached, so the new day shows on the next
			// load; numDays stays as it was.
			dayStart = startOfDay(event.startTime.toMillis(true));
			if (isAdded()) {
				load();
			}
		}
	}

	@Override
	public void eventsChanged() {
		if (isAdded()) {
			load();
		}
	}

	static long startOfDay(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** 与 BaseCalendarScreen 写入 start_day/end_day 时同样的儒略日 */
	static int julianDay(long millis) {
		// getJulianDay takes the offset in seconds, so the millisecond offset in effect at that
		// instant is divided by 1000.
		return Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000);
	}
}
