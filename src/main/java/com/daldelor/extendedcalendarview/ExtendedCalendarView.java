/*
 * Builds a month calendar entirely in code: a header row with previous and next arrows around a
 * year-month title, a weekday row, and 42 day cells held in cells. Two fields hold the state:
 * month is local midnight of the 1st of the shown month, and selected is local midnight of the
 * chosen day. showMonthOf and setCurSelTime update them, refreshCalendar redraws every cell from
 * them, and notifyChange reports the selection to the handler. Event dots come from eventDays when
 * the caller set it, or else from a CalendarProvider query on each redraw. observer redraws on
 * provider changes while the view is attached.
 */
package com.daldelor.extendedcalendarview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldelor.calendarview.CalendarProvider;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * 月历：标题行（上个月 &lt;、年月、&gt; 下个月）、星期行（日 ~ 六）和 6×7 的日期格（TextView，界面在代码中生成）。
 * 有日程的日子在数字下加一个点：日子由 setEventDates 给出；未给出时读 CalendarProvider 中的日程（其变动时自动刷新）。
 * <p>
 * 选中的日子变了（点了另一天、翻了月、setCurSelTime、setCalendarHandler）时调 CalendarHandler.change(那天 0 点的毫秒)；
 * 再点已选中的那天时调 CalendarHandler.switchView(那天 0 点的毫秒)。翻月时选中的日子移到新月份的同一日（没有那一日时取月末）。
 */
public class ExtendedCalendarView extends LinearLayout {

	public interface CalendarHandler {
		/** 选中的日子变了；timeMillis 为那天 0 点 */
		void change(long timeMillis);

		/** 再次点了已选中的日子，界面可以转到那天的详细视图 */
		void switchView(long timeMillis);
	}

	/**
	 * Sunday comes first, which matches the column offset that refreshCalendar derives from
	 * DAY_OF_WEEK minus SUNDAY.
	 */
	private static final String[] WEEK_NAMES = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Background of the selected cell, and also the text colour of today when today is not
	 * selected.
	 */
	private static final int COLOR_SELECTED = 0xFF2E9BDA;
	private static final int COLOR_EVENT = 0xFFF0A030;

	private final Calendar month = Calendar.getInstance(); // 显示的月份的 1 日 0 点
	/**
	 * Always produced by startOfDay, so refreshCalendar can compare it with each cell's millis
	 * using == and no tolerance.
	 */
	private long selected;
	private Set<Integer> eventDays; // 调用者给出的有日程的儒略日；null 时读 CalendarProvider
	private CalendarHandler handler;
	private TextView title;
	/**
	 * Six rows of seven, filled row by row in build; cell (r, c) is at index r * 7 + c.
	 */
	private final TextView[] cells = new TextView[42];
	/**
	 * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so provider
	 * changes redraw the grid only while the view is attached.
	 */
	private final CalendarProvider.ChangeObserver observer = new CalendarProvider.ChangeObserver(new Runnable() {
		@Override
		public void run() {
			refreshCalendar();
		}
	});

	public ExtendedCalendarView(Context context) {
		this(context, null);
	}

	public ExtendedCalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * build must run before showMonthOf, because refreshCalendar writes into title and cells. No
	 * handler exists yet, so construction never calls change.
	 */
	public ExtendedCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		build();
		selected = startOfDay(System.currentTimeMillis());
		showMonthOf(selected);
	}

	private void build() {
		LinearLayout head = new LinearLayout(getContext());
		head.setGravity(Gravity.CENTER_VERTICAL);
		TextView prev = label("<", 20, Color.DKGRAY);
		prev.setContentDescription("上个月");
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previousMonth();
			}
		});
		TextView next = label(">", 20, Color.DKGRAY);
		next.setContentDescription("下个月");
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextMonth();
			}
		});
		title = label("", 18, Color.BLACK);
		head.addView(prev, new LayoutParams(dp(48), dp(44)));
		head.addView(title, new LayoutParams(0, dp(44), 1f));
		head.addView(next, new LayoutParams(dp(48), dp(44)));
		addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout names = new LinearLayout(getContext());
		for (String n : WEEK_NAMES) {
			names.addView(label(n, 13, Color.GRAY), new LayoutParams(0, dp(28), 1f));
		}
		addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Six rows cover the longest layout: a 31-day month whose 1st is a Saturday uses offset 6
		// + 31 = 37 cells, which spills into a sixth row.
		for (int r = 0; r < 6; r++) {
			LinearLayout week = new LinearLayout(getContext());
			for (int c = 0; c < 7; c++) {
				final TextView cell = label("", 15, Color.BLACK);
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cells outside the month get a null tag in refreshCalendar, so a click on
						// them is ignored even before clickable is turned off.
						if (v.getTag() instanceof Long) {
							onDayClicked((Long) v.getTag());
						}
					}
				});
				cells[r * 7 + c] = cell;
				week.addView(cell, new LayoutParams(0, dp(44), 1f));
			}
			addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/** 设置监听，并立即以当前选中的日子（初始为今天）调一次 change */
	public void setCalendarHandler(CalendarHandler handler) {
		this.handler = handler;
		notifyChange();
	}

	public CalendarHandler getCalendarHandler() {
		return handler;
	}

	/** 重新显示选中日子所在的月份，并以它调 change（界面回到前台时刷新用） */
	public void setCurSelTime() {
		setCurSelTime(selected);
	}

	/** 选中 timeMillis 所在的那天，显示那个月，并调 change */
	public void setCurSelTime(long timeMillis) {
		selected = startOfDay(timeMillis);
		showMonthOf(selected);
		notifyChange();
	}

	/** 选中的日子 0 点的毫秒 */
	public long getCurSelTime() {
		return selected;
	}

	/** 显示的月份（1 日 0 点）的副本 */
	public Calendar getCalendar() {
		return (Calendar) month.clone();
	}

	public void nextMonth() {
		moveMonth(1);
	}

	public void previousMonth() {
		moveMonth(-1);
	}

	/** 有日程的日子；传 null 时改回读 CalendarProvider */
	public void setEventDates(Collection<? extends Date> dates) {
		// null switches back to provider queries, while an empty collection marks no days and
		// skips the query.
		if (dates == null) {
			eventDays = null;
		} else {
			eventDays = new HashSet<Integer>();
			for (Date d : dates) {
				// Each date becomes a Julian day in the default time zone, so dates within the
				// same local day collapse to one entry.
				eventDays.add(julianDay(d.getTime()));
			}
		}
		refreshCalendar();
	}

	/** 那天是否标为有日程（按当前显示的月份算） */
	public boolean hasEvent(long timeMillis) {
		return monthEventDays().contains(julianDay(timeMillis));
	}

	/** 按当前月份、选中的日子和日程重画日期格 */
	public void refreshCalendar() {
		title.setText(String.format(Locale.CHINA, "%d年%d月", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
		Set<Integer> marked = monthEventDays();
		long today = startOfDay(System.currentTimeMillis());
		// Number of blank leading cells: if the 1st is a Wednesday (DAY_OF_WEEK 4), offset is 3,
		// cells 0 to 2 stay blank and cell 3 shows day 1.
		int offset = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar day = (Calendar) month.clone();
		for (int i = 0; i < cells.length; i++) {
			TextView cell = cells[i];
			// Continuing that example, cell 10 gives dom 10 - 3 + 1 = 8.
			int dom = i - offset + 1;
			if (dom < 1 || dom > days) {
				cell.setText("");
				cell.setTag(null);
				cell.setContentDescription(null);
				cell.setBackgroundColor(Color.TRANSPARENT);
				cell.setClickable(false);
				continue;
			}
			// day starts as a clone of month at midnight, so setting only the day of month keeps
			// 0:00 and millis can match selected and today exactly.
			day.set(Calendar.DAY_OF_MONTH, dom);
			long millis = day.getTimeInMillis();
			boolean isSelected = millis == selected;
			boolean hasEvent = marked.contains(julianDay(millis));
			// The dot sits on a second line, and the span colours only that final character.
			SpannableString text = new SpannableString(hasEvent ? dom + "\n•" : String.valueOf(dom));
			if (hasEvent) {
				text.setSpan(new ForegroundColorSpan(isSelected ? Color.WHITE : COLOR_EVENT), text.length() - 1,
						text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			cell.setText(text);
			cell.setTag(millis);
			cell.setContentDescription(String.format(Locale.CHINA, "%tF%s", day, hasEvent ? " 有日程" : ""));
			cell.setClickable(true);
			cell.setBackgroundColor(isSelected ? COLOR_SELECTED : Color.TRANSPARENT);
			// Selection takes precedence over today; an unselected today is drawn in the selection
			// colour and bold.
			cell.setTextColor(isSelected ? Color.WHITE : millis == today ? COLOR_SELECTED : Color.BLACK);
			cell.setTypeface(null, millis == today ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	private void onDayClicked(long millis) {
		// A tap on the already-selected day neither redraws nor calls change; it only asks the
		// handler to switch view.
		if (millis == selected) {
			if (handler != null) {
				handler.switchView(millis);
			}
			return;
		}
		selected = millis;
		refreshCalendar();
		notifyChange();
	}

	/**
	 * Keeps the selected day of month and clamps it to the target month's length, then goes
	 * through setCurSelTime, so change is always fired. For example, Jan 31 with delta 1 becomes
	 * Feb 28 or Feb 29.
	 */
	private void moveMonth(int delta) {
		Calendar sel = Calendar.getInstance();
		sel.setTimeInMillis(selected);
		int dom = sel.get(Calendar.DAY_OF_MONTH);
		Calendar target = (Calendar) month.clone();
		// month is on the 1st, so adding months never rolls over into the following month before
		// the day is clamped.
		target.add(Calendar.MONTH, delta);
		target.set(Calendar.DAY_OF_MONTH, Math.min(dom, target.getActualMaximum(Calendar.DAY_OF_MONTH)));
		setCurSelTime(target.getTimeInMillis());
	}

	private void showMonthOf(long millis) {
		// Normalising to midnight first makes month hold 0:00 of the 1st, which the per-cell
		// millis in refreshCalendar depend on.
		month.setTimeInMillis(startOfDay(millis));
		month.set(Calendar.DAY_OF_MONTH, 1);
		refreshCalendar();
	}

	private void notifyChange() {
		if (handler != null) {
			handler.change(selected);
		}
	}

	/** 本月中有日程的儒略日 */
	private Set<Integer> monthEventDays() {
		// When the caller supplied days, the whole set is returned as given.
		if (eventDays != null) {
			return eventDays;
		}
		Set<Integer> days = new HashSet<Integer>();
		int first = julianDay(month.getTimeInMillis());
		// Inclusive Julian-day range of the shown month; for a 30-day month, last is first + 29.
		int last = first + month.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
		Cursor c = null;
		try {
			// Matches events that overlap the range: those starting on or before last and ending
			// on or after first.
			c = getContext().getContentResolver().query(CalendarProvider.CONTENT_URI,
					new String[] { CalendarProvider.START_DAY, CalendarProvider.END_DAY },
					CalendarProvider.START_DAY + "<=? AND " + CalendarProvider.END_DAY + ">=?",
					new String[] { String.valueOf(last), String.valueOf(first) }, null);
			while (c != null && c.moveToNext()) {
				// Each event's span is clipped to the month before its days are added, so an event
				// spanning several months marks only the days shown.
				for (int d = Math.max(first, c.getInt(0)); d <= Math.min(last, c.getInt(1)); d++) {
					days.add(d);
				}
			}
		} catch (RuntimeException e) {
			// 没有登记 CalendarProvider（或还不能读）时不作标记
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return days;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A failed registration is swallowed so the calendar still works without the provider. The
		// redraw that follows picks up changes made while the view was detached.
		try {
			observer.register(getContext());
		} catch (RuntimeException ignored) {
		}
		refreshCalendar();
	}

	@Override
	protected void onDetachedFromWindow() {
		observer.unregister(getContext());
		super.onDetachedFromWindow();
	}

	private TextView label(String text, int sp, int color) {
		TextView t = new TextView(getContext());
		t.setText(text);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setTextColor(color);
		t.setGravity(Gravity.CENTER);
		return t;
	}

	private int dp(int v) {
		// Rounds to the nearest pixel: 44 dp at density 2.75 gives 121.0 + 0.5, which truncates to
		// 121.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Midnight in the default time zone of the local day that contains millis.
	 */
	private static long startOfDay(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** 与 CalendarProvider 的 start_day/end_day 同样的儒略日 */
	private static int julianDay(long millis) {
		// Time.getJulianDay expects the GMT offset in seconds, so the default zone's offset at
		// that instant, DST included, is divided by 1000.
		return Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000);
	}
}
