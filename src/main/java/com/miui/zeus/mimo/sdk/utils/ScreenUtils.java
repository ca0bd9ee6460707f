/*
 * Reads the display width once into a constant, so later rotation or display changes are not seen.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.content.res.Resources;

public class ScreenUtils {
    /** The screen's width in pixels, read without a context when the class loads. */
    public static final int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
}
