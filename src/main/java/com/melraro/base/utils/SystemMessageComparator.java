package com.melraro.base.utils;

import com.melraro.base.adapter.ChatMsgEntity;

import java.util.Comparator;

public class SystemMessageComparator implements Comparator<Object> {
    @Override
    public int compare( Object object1, Object object2 ) {
    	ChatMsgEntity new1 = (ChatMsgEntity) object1;
    	ChatMsgEntity new2 = (ChatMsgEntity) object2;
        return DatetimeUtil.isEarly(new1.getDate(), new2.getDate(),"yyyy-MM-dd HH:mm:ss") ?-1:
        	DatetimeUtil.isEarly(new2.getDate(), new1.getDate(),"yyyy-MM-dd HH:mm:ss") ?1:0;
    }

}
