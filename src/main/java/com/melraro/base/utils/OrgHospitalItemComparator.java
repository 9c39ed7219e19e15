/*
 * Orders OrgHospitalItem entries by the upper-cased first letter of their catalog's pinyin.
 * Entries whose first character StringUtil.isNumber accepts come before all others, and two such
 * entries compare by that character. An empty pinyin makes substring throw.
 */
package com.melraro.base.utils;

import com.melraro.base.model.OrgHospitalItem;

import java.util.Comparator;

public class OrgHospitalItemComparator implements Comparator{
	@Override
	public int compare(Object lhs, Object rhs) {
		OrgHospitalItem org1 = (OrgHospitalItem)lhs;
		OrgHospitalItem org2 = (OrgHospitalItem)rhs;
		String str1 = PingYinUtil.getPingYin(org1.getCatalog()).toUpperCase().substring(0,1);
		String str2 = PingYinUtil.getPingYin(org2.getCatalog()).toUpperCase().substring(0,1);
		if(StringUtil.isNumber(str1)){
			return StringUtil.isNumber(str2)?str1.compareTo(str2):-1;
		}else if(StringUtil.isNumber(str2)){
			return 1;
		}else{
			return str1.compareTo(str2);
		}
	}
}
