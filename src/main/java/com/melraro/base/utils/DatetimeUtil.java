/*
 * Converts between the server's yyyy-MM-dd HH:mm:ss text, display formats, Date objects, epoch
 * milliseconds and minutes-of-day integers. Each method builds its own SimpleDateFormat with
 * Locale.CHINA, so no formatter instance is shared between threads. Parse failures usually fall
 * back to the input string, false, null or 0 rather than throwing. The week-day pair uses one
 * shared pattern so their outputs can be parsed back by each other.
 */
package com.melraro.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间的解析与显示。服务端时间格式为 yyyy-MM-dd HH:mm:ss。
 */
public class DatetimeUtil {

	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 服务端时间显示为 yyyy-MM-dd HH:mm，无法解析时原样返回
	 */
	public static String parseDateString(String time) {
		// Drops the seconds: the server's "...12:30:45" is shown as "...12:30".
		return parseDateStr(time, SERVER_FORMAT, "yyyy-MM-dd HH:mm");
	}

	/**
	 * 按格式转换时间字符串，无法解析时原样返回
	 */
	public static String parseDateStr(String time, String fromFormat, String toFormat) {
		try {
			// Both ParseException and a null argument are caught, so a null time returns null.
			return new SimpleDateFormat(toFormat, Locale.CHINA).format(new SimpleDateFormat(fromFormat, Locale.CHINA).parse(time));
		} catch (ParseException | NullPointerException e) {
			return time;
		}
	}

	/**
	 * 时间(HH:mm) begin 是否早于 end
	 */
	public static boolean isEarly(String begin, String end) {
		return isEarly(begin, end, "HH:mm");
	}

	/**
	 * 按格式解析的时间 begin 是否早于 end，无法解析时为 false
	 */
	public static boolean isEarly(String begin, String end, String format) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.CHINA);
			// before is strict, so equal times give false, as do any unparsable inputs.
			return dateFormat.parse(begin).before(dateFormat.parse(end));
		} catch (ParseException | NullPointerException e) {
			return false;
		}
	}

	/** 当前时间(服务端格式) */
	public static String now() {
		return new SimpleDateFormat(SERVER_FORMAT, Locale.CHINA).format(new Date());
	}

	/** 日期 yyyy-MM-dd */
	public static String getDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/** HH:mm 转为当天的分钟数，未设定时为 0 */
	public static int parseIntTime(String time) {
		// Null, blank and the literal "null" count as unset, via StringUtil.isEmpty.
		if (StringUtil.isEmpty(time)) {
			return 0;
		}
		String[] parts = time.trim().split(":");
		// "08:30" gives 8*60+30 = 510. Text without a colon throws ArrayIndexOutOfBoundsException,
		// and non-digits throw NumberFormatException.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/** 当天的分钟数转为 HH:mm */
	public static String parseStringTime(int minutes) {
		// Inverse of parseIntTime: 510 gives "08:30". No wrap at a day, so 1500 gives "25:00".
		return String.format(Locale.CHINA, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/** 现在是当天的第几分钟 */
	public static int getCurrenIntTime() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
	}

	/**
	 * With Locale.CHINA, EEEE yields the Chinese week-day name. formatDateWithWeekDay parses with
	 * the same pattern, so the two methods must keep it in step.
	 */
	private static final String WEEK_FORMAT = "yyyy-MM-dd EEEE HH:mm";

	/** 按格式解析时间，无法解析时为 null */
	public static Date parseDate(String time, String format) {
		try {
			return new SimpleDateFormat(format, Locale.CHINA).parse(time);
		} catch (ParseException | NullPointerException e) {
			return null;
		}
	}

	/** 毫秒时间按格式显示 */
	public static String parseDate(long timeMillis, String format) {
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date(timeMillis));
	}

	/** yyyy-MM-dd HH:mm(:ss) 显示为带星期的 yyyy-MM-dd 星期几 HH:mm */
	public static String parseDateWithWeekDay(String time) {
		// A 19-character server time is cut to its first 16 characters to drop ":ss". A null time
		// throws NullPointerException here.
		Date date = parseDate(time.length() > 16 ? time.substring(0, 16) : time, "yyyy-MM-dd HH:mm");
		return date == null ? time : new SimpleDateFormat(WEEK_FORMAT, Locale.CHINA).format(date);
	}

	/** 带星期的显示时间转回服务端格式 */
	public static String formatDateWithWeekDay(String time) {
		Date date = parseDate(time, WEEK_FORMAT);
		// The display text has no seconds, so the round trip always yields ":00" seconds.
		return date == null ? time : new SimpleDateFormat(SERVER_FORMAT, Locale.CHINA).format(date);
	}

	/** 所在月第一天 0 点的毫秒时间 */
	public static long getFirstDay(long timeMillis) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timeMillis);
		// The remaining fields are zeroed so the result is exactly midnight on day 1 in the
		// default time zone.
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/** 所在月最后一天 0 点的毫秒时间 */
	public static long getLastDay(long timeMillis) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(getFirstDay(timeMillis));
		// First day plus one month is day 1 of the next month. Minus one day gives the last day at
		// 00:00, for example day 30 of a 30-day month.
		day.add(Calendar.MONTH, 1);
		day.add(Calendar.DAY_OF_MONTH, -1);
		return day.getTimeInMillis();
	}

	/** 生日(yyyy-MM-dd)到今天的周岁，无法解析时为 0 */
	public static int getAge(String birthday) {
		Date date = parseDate(birthday, "yyyy-MM-dd");
		if (date == null) {
			return 0;
		}
		Calendar born = Calendar.getInstance();
		born.setTime(date);
		Calendar now = Calendar.getInstance();
		// Counts whole years: take the year difference, then move the birthday into this year.
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		born.set(Calendar.YEAR, now.get(Calendar.YEAR));
		// The moved birthday is at 00:00 while now carries the current time, so on the birthday
		// itself the year is already counted. A birthday still ahead this year subtracts one.
		if (now.before(born)) {
			age--;
		}
		// A birthday in the future would give a negative age, which is clamped to 0.
		return Math.max(age, 0);
	}
}
