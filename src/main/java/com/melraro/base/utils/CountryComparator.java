/*
 * Sorts country entries, held as string maps, in ascending order of the numeric dialing code
 * stored under pre_tele.
 */
package com.melraro.base.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * 国家按区号排序。
 */
public class CountryComparator implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		return Integer.compare(code(lhs), code(rhs));
	}

	private static int code(Map<String, String> country) {
		try {
			// The plus sign and surrounding spaces are dropped before parsing, so "+86" compares
			// as 86.
			return Integer.parseInt(country.get("pre_tele").replace("+", "").trim());
		} catch (RuntimeException e) {
			// A missing key, null value or non-numeric code lands here and sorts last.
			return Integer.MAX_VALUE;
		}
	}
}
