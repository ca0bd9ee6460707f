/*
 * Post it to the handler once. While the container is hidden or off screen it reposts itself, so
 * it keeps polling until it fires.
 */
package com.miui.zeus.mimo.sdk.view;

import android.graphics.Rect;
import android.os.Handler;
import android.view.ViewGroup;

/**
 * Calls onExposed once, when the container is first seen on screen; until then it checks again
 * after CHECK_DELAY.
 */
public class ExposureRunnable implements Runnable {
    /**
     * In milliseconds, as postDelayed takes them.
     */
    public static final long CHECK_DELAY = 200;

    public Handler handler;
    public ViewGroup container;
    public Runnable onExposed;
    /**
     * Once set, run returns at once, so an extra post can't fire onExposed a second time.
     */
    public boolean exposed;

    public ExposureRunnable(Handler handler, ViewGroup container, Runnable onExposed) {
        this.handler = handler;
        this.container = container;
        this.onExposed = onExposed;
    }

    @Override
    public void run() {
        if (exposed) {
            return;
        }
        // isShown needs the view and all its ancestors visible and attached to a window;
        // getGlobalVisibleRect is false when no part of the view is on screen.
        if (container.isShown() && container.getGlobalVisibleRect(new Rect())) {
            exposed = true;
            onExposed.run();
        } else {
            // The polling has no end of its own; removing this runnable from the handler stops it.
            handler.postDelayed(this, CHECK_DELAY);
        }
    }
}
