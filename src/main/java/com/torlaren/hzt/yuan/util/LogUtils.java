/*
 * Forwards debug, info and error messages to android.util.Log, using the tag hzt when none is
 * given.
 */
package com.torlaren.hzt.yuan.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with the app's default tag.
 */
public class LogUtils {
    private static final String TAG = "hzt";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
