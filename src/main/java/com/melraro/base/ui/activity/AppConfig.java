/*
 * Holds application-wide constants: debug and test switches, heap tuning values, storage
 * thresholds, a connection timeout and a version type.
 */
package com.melraro.base.ui.activity;

/**
 * 程序配置
 * 
 */
public class AppConfig {
    // 变量定义
    public static final boolean IS_DEBUG = true;// 调试
    public static final float TARGET_HEAP_UTILIZATION = 0.75f;
    /**
     * 8 * 1024 * 1024 gives 8 MiB in bytes.
     */
    public static final int MIN_HEAP_SIZE = 8 * 1024 * 1024;
    public static final int SD_AVAIABLE_SIZE = 100;// SD可用存储容量
    public static final int CONNECT_TIME_OUT = 15000;
    public static final int SDCARD_SPACE_UNVALIABLE = 100;
    public static final boolean IS_TEST = true; // true 测试   false 正式
    public static final int VER_TYPE = 2; // 版本类型
}
