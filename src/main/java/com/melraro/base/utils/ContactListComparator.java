/*
 * Orders contacts alphabetically by the pinyin of their user names, ignoring case.
 */
package com.melraro.base.utils;

import com.melraro.base.model.Contact;

import java.util.Comparator;

/**
 * 好友按姓名拼音排序。
 */
public class ContactListComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact lhs, Contact rhs) {
		// Both names are turned to pinyin on every comparison. Sorting n contacts therefore
		// converts each name about log n times.
		return PingYinUtil.getPingYin(lhs.getUserName()).compareToIgnoreCase(PingYinUtil.getPingYin(rhs.getUserName()));
	}
}
