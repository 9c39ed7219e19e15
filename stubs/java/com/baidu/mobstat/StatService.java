// Stand-in for the statistics service's SDK (Baidu mobstat), used because that SDK isn't served by any registry.
// It keeps the page currently open; nothing is sent anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    private static String currentPage;

    public static synchronized void onPageStart(Context context, String pageName) {
        currentPage = pageName;
    }

    public static synchronized void onPageEnd(Context context, String pageName) {
        if (pageName != null && pageName.equals(currentPage)) currentPage = null;
    }
}
