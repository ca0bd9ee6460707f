/*
 * Creates one Handler on the main looper when first asked; synchronized makes two threads asking
 * at once share a single instance.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerHolder {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
