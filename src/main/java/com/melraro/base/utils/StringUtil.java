/*
 * Tests strings for content, counting null, blank and the literal "null" as empty.
 */
package com.melraro.base.utils;

/**
 * 字符串判断。
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		// Only an exact "null" counts as empty, so " null " with spaces counts as non-empty.
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 字符串有内容(非空、非"null")
	 */
	public static boolean checkStr(String str) {
		return isNotEmpty(str);
	}

	/**
	 * 是否以数字开头(拼音首字母为数字时归入"#")
	 */
	public static boolean isNumber(String str) {
		// "5abc" gives true; " 5" gives false because its first character is a space.
		return isNotEmpty(str) && Character.isDigit(str.charAt(0));
	}
}
