/*
 * Permission name strings for the location service and for receiving push messages, as constants.
 */
package com.ixdaza.atp;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE="com.ixdaza.atp.permission.JPUSH_MESSAGE";
    }
}
