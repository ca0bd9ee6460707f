/*
 * Moves work to the main thread through the shared HandlerHolder handler. post always defers the
 * work until the current main-thread task finishes, while runOnUiThread runs it inline when it is
 * already there.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.os.Looper;

public class UiThreadRunner {

    /** Always posts to the main looper, even when called on the main thread. */
    public static void post(Runnable runnable) {
        HandlerHolder.getHandler().post(runnable);
    }

    /** Runs at once on the main thread, else posts. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
