/*
 * Subclasses put their work in execute, and run calls it inside a try so any exception is logged
 * with the stored tag and message.
 */
package com.miui.zeus.mimo.sdk.utils.concurrent;

import com.miui.zeus.mimo.sdk.utils.AdLog;

/**
 * A Runnable whose exceptions are logged under its tag instead of reaching the thread.
 */
public abstract class GuardedRunnable implements Runnable {
    public String tag;
    public String message;

    public GuardedRunnable(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    public abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            AdLog.e(tag, message, e);
        }
    }
}
