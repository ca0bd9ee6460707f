/*
 * Maps an ad's interstitial template id to its layout resource.
 */
package com.miui.zeus.mimo.sdk.utils;

import com.miui.zeus.mimo.sdk.R;

public class TemplateUtils {
    public static final String INTERSTITIAL_HORIZONTAL = "interstitial_horizontal";
    public static final String INTERSTITIAL_VERTICAL = "interstitial_vertical";

    /** The layout of a known interstitial template, 0 for any other. */
    public static int getLayoutId(String templateId) {
        if (INTERSTITIAL_HORIZONTAL.equals(templateId)) {
            return R.layout.view_interstitial_horizontal;
        }
        if (INTERSTITIAL_VERTICAL.equals(templateId)) {
            return R.layout.view_interstitial_vertical;
        }
        // 0 is never a valid resource id, so callers can test for it; a null templateId also ends
        // up here.
        return 0;
    }
}
