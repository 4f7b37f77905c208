package com.brinelio.weather.helpers;

import prefs.AppPrefs;

public class Utils {

    public static native String h();

    public static native String k();

    static {
        // Any first use of Utils, even log, needs this native library to load.
        System.loadLibrary("keys");
    }

    /**
     * The name of the service's auth query parameter, from the native library.
     */
    public static String authParamName() {
        return h();
    }

    /**
     * The value of the service's auth query parameter, from the native library.
     */
    public static String authParamValue() {
        return k();
    }

    public static void log(String s) {
        // No-op.
    }

    public static void logError(Exception e) {
        // No-op.
    }

    public static void resetUpdateTimes() {
        // -1 is the never-updated value UpdateService checks, so the next update fetches.
        AppPrefs.putLong("lu_w", -1);
        AppPrefs.putLong("lu_f", -1);
    }

    public static void saveLocation(double latitude, double longitude) {
        AppPrefs.putDouble("lat", latitude);
        AppPrefs.putDouble("lng", longitude);
        AppPrefs.putLong("lu_loc", System.currentTimeMillis());
    }
}
