// Stand-in for the statistics service's SDK (Baidu mobstat), used because that SDK isn't served by any registry.
// It keeps the page currently open and how many page views started; nothing is sent anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    private static String currentPage;
    private static int pageViews;

    public static synchronized void onPageStart(Context context, String pageName) {
        currentPage = pageName;
        pageViews++;
    }

    public static synchronized void onPageEnd(Context context, String pageName) {
        if (pageName != null && pageName.equals(currentPage)) currentPage = null;
    }

    public static synchronized String getCurrentPage() { return currentPage; }

    public static synchronized int getPageViewCount() { return pageViews; }
}
