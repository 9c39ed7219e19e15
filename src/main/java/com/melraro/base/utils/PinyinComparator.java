/*
 * Sorts String arrays by the pinyin of their first element, using plain String ordering on the
 * converted text; each array needs at least one element.
 */
package com.melraro.base.utils;

import java.util.Comparator;

/**
 * 
 * 比较拼音的comparator
 */
public class PinyinComparator implements Comparator {

    public int compare(Object lhs, Object rhs) {
    	String[] selection1 = (String[]) lhs;
    	String[] selection2 = (String[]) rhs;
        
        String pinyin1 = PingYinUtil.getPingYin(selection1[0]);
        String pinyin2 = PingYinUtil.getPingYin(selection2[0]);
        
        return pinyin1.compareTo(pinyin2);
    }

}
