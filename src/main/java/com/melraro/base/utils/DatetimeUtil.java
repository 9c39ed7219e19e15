package com.melraro.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
		return parseDateStr(time, SERVER_FORMAT, "yyyy-MM-dd HH:mm");
	}

	/**
	 * 按格式转换时间字符串，无法解析时原样返回
	 */
	public static String parseDateStr(String time, String fromFormat, String toFormat) {
		try {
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
			return dateFormat.parse(begin).before(dateFormat.parse(end));
		} catch (ParseException | NullPointerException e) {
			return false;
		}
	}
}
