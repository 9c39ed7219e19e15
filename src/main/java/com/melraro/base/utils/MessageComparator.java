/*
 * Orders chat sessions of type SocketContent for a message list. Sessions whose "user_id peer" key
 * is in sortSet come first, and any two of them compare equal. Other sessions are ranked by where
 * the peer id appears in the built-in system list, where a later position sorts earlier and peers
 * not in the list sort last.
 */
package com.melraro.base.utils;

import com.melraro.base.model.socket.SocketContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class MessageComparator implements Comparator {
    private Set<String> sortSet;
    // 指定排序的内置组
    private List<String> sysItems = new ArrayList<String>();

    public MessageComparator(Set<String> sortSet) {
        this.sortSet = sortSet;
        sysItems.add("community");
        sysItems.add("invite");
        sysItems.add("searchdoctor");
        sysItems.add("redirect");
        sysItems.add("news");
        sysItems.add("system");
        sysItems.add("10000");
    }

    /**
     * Items that are not SocketContent make the casts throw ClassCastException.
     */
    public int compare(Object o1, Object o2) {

        SocketContent sc1 = (SocketContent) o1;
        SocketContent sc2 = (SocketContent) o2;
        // The peer id is from_uid, or to_uid when from_uid is empty, so sent and received sessions
        // share one key.
        String fromuid1 = "";
        if (StringUtil.isNotEmpty(sc1.getFrom_uid())) {
            fromuid1 = sc1.getFrom_uid();
        } else {
            fromuid1 = sc1.getTo_uid();
        }
        String fromuid2 = "";
        if (StringUtil.isNotEmpty(sc2.getFrom_uid())) {
            fromuid2 = sc2.getFrom_uid();
        } else {
            fromuid2 = sc2.getTo_uid();
        }

        String k1 = sc1.getUser_id() + " " + fromuid1;
        String k2 = sc2.getUser_id() + " " + fromuid2;
        boolean o1_is_sort = sortSet.contains(k1);
        boolean o2_is_sort = sortSet.contains(k2);
        // indexOf gives -1 for ordinary peers, which puts them behind every system peer.
        int o1_sys_index = sysItems.indexOf(fromuid1);
        int o2_sys_index = sysItems.indexOf(fromuid2);
        if (o1_is_sort && !o2_is_sort) {
            // o1为置顶元素，o2为非置顶元素，o1小于o2
            return -1;
        } else if (!o1_is_sort && o2_is_sort) {
            // o1为非置顶元素，o2为置顶元素，o1大于o2
            return 1;
        } else if (o1_is_sort && o2_is_sort) {
            // o1和o2都为置顶元素，大小相等
            return 0;
        } else { // o1和o2均为非置顶元素，判断系统聊天
            // A higher index sorts first: "system" (5) against "news" (4) returns -1, so "system"
            // comes first, and "10000" (6) leads all system peers.
            if (o1_sys_index < o2_sys_index) {
                return 1;
            } else if (o1_sys_index > o2_sys_index) {
                return -1;
            } else
                return 0;
        }

    }

}
