/*
 * Turns each Chinese character of a string into lowercase, toneless pinyin. Other characters are
 * kept as they are, and the results are joined without separators.
 */
package com.melraro.base.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(小写、无声调)，其他字符原样保留。
 */
public class PingYinUtil {

	public static String getPingYin(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder pinyin = new StringBuilder();
		// String.valueOf makes null input yield the letters "null".
		for (char c : String.valueOf(text).toCharArray()) {
			try {
				String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
				// For a character with several readings only the first is used. Letters, digits
				// and punctuation have no reading and pass through unchanged.
				pinyin.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				pinyin.append(c);
			}
		}
		return pinyin.toString();
	}
}
