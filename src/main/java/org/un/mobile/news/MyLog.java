package org.un.mobile.news;

import android.util.Log;

/**
 * The app's log, over android.util.Log with the "UNNews" tag. Verbose messages are meant to be
 * guarded by DEBUG at the call site.
 */
public class MyLog {
    private static final String TAG = "UNNews";

    public static boolean DEBUG = false;

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * The flag marks errors worth reporting; with no crash reporter in the app they are logged
     * like the others.
     */
    public static void e(String message, Throwable throwable, boolean report) {
        Log.e(TAG, message, throwable);
    }
}
