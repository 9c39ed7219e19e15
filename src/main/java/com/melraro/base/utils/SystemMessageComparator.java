/*
 * Orders ChatMsgEntity objects from earliest to latest by their yyyy-MM-dd HH:mm:ss date strings;
 * dates that are neither earlier nor later compare as 0.
 */
package com.melraro.base.utils;

import com.melraro.base.adapter.ChatMsgEntity;

import java.util.Comparator;

public class SystemMessageComparator implements Comparator<Object> {
    @Override
    public int compare( Object object1, Object object2 ) {
    	ChatMsgEntity msg1 = (ChatMsgEntity) object1;
    	ChatMsgEntity msg2 = (ChatMsgEntity) object2;
        return DatetimeUtil.isEarly(msg1.getDate(), msg2.getDate(),"yyyy-MM-dd HH:mm:ss") ?-1:
        	DatetimeUtil.isEarly(msg2.getDate(), msg1.getDate(),"yyyy-MM-dd HH:mm:ss") ?1:0;
    }

}
