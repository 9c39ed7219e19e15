/*
 * Reports whether external storage is mounted for reading and writing; any other state, including
 * a read-only mount, gives false.
 */
package com.melraro.base.utils;

import android.os.Environment;

public class SDcardUtil {

    /**
     * 判断手机是否插入存储卡
     *
     * @return
     */
    public static boolean hasSDcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true; // 判断是否插入sd卡。
        } else {
            return false;
        }
    }
}
