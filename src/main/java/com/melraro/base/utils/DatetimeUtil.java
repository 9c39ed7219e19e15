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
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
					.format(new SimpleDateFormat(SERVER_FORMAT, Locale.CHINA).parse(time));
		} catch (ParseException | NullPointerException e) {
			return time;
		}
	}
}
