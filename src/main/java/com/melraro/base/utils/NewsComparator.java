package com.melraro.base.utils;

import com.melraro.base.model.News;

import java.util.Comparator;

public class NewsComparator implements Comparator{

    public int compare(Object arg0, Object arg1) {
        News new1 = (News)arg0;
        News new2 = (News)arg1;
        return DatetimeUtil.isEarly(new1.getCreateTime(), new2.getCreateTime(), "yyyy-MM-dd HH:mm:ss")?-1:
                DatetimeUtil.isEarly(new2.getCreateTime(), new1.getCreateTime(), "yyyy-MM-dd HH:mm:ss")?1:0;
    }
}
