/*
 * Thin wrappers that pass every SDK log line to android.util.Log at debug, info or error level,
 * with an optional throwable on errors.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.util.Log;

public class AdLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
