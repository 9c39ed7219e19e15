/*
 * Declares the package's custom permission name for push message delivery.
 */
package com.seldelor.doctor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.seldelor.doctor.permission.JPUSH_MESSAGE";
    }
}
