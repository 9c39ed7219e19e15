/*
 * Orders News items oldest first by creation time, read as "yyyy-MM-dd HH:mm:ss" through
 * DatetimeUtil.isEarly; when neither time is earlier they compare equal.
 */
package com.melraro.base.utils;

import com.melraro.base.model.News;

import java.util.Comparator;

public class NewsComparator implements Comparator{

    public int compare(Object lhs, Object rhs) {
        News new1 = (News)lhs;
        News new2 = (News)rhs;
        return DatetimeUtil.isEarly(new1.getCreateTime(), new2.getCreateTime(), "yyyy-MM-dd HH:mm:ss")?-1:
                DatetimeUtil.isEarly(new2.getCreateTime(), new1.getCreateTime(), "yyyy-MM-dd HH:mm:ss")?1:0;
    }
}
