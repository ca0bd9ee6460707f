/*
 * Holds one click position in whole pixels; AdTracker appends it to a tracking request as x and y.
 */
package com.miui.zeus.mimo.sdk.tracker;

/** Where a click landed, in the clicked view's pixels. */
public class AdClickEvent {
    public int x;
    public int y;

    public AdClickEvent(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
