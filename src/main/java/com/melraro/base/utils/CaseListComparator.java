/*
 * Sorts cases newest first by comparing creation times as text, rhs before lhs.
 */
package com.melraro.base.utils;

import com.melraro.base.model.Case;

import java.util.Comparator;

/**
 * 病历按建立时间排序，新的在前。
 */
public class CaseListComparator implements Comparator<Case> {

	@Override
	public int compare(Case lhs, Case rhs) {
		return String.valueOf(rhs.getCreateTime()).compareTo(String.valueOf(lhs.getCreateTime()));
	}
}
