package com.seldelor.doctor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
