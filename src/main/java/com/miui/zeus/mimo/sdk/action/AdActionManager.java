/*
 * Opens an ad's landing page with an ACTION_VIEW intent built from the ad's landingPageUrl,
 * started from the context given at construction. release drops that context, and any later click
 * then returns before doing anything.
 */
package com.miui.zeus.mimo.sdk.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.tracker.AdClickEvent;
import com.miui.zeus.mimo.sdk.tracker.AdTracker;
import com.miui.zeus.mimo.sdk.utils.AdLog;

/**
 * Carries out an ad click: opens the ad's landing page.
 */
public class AdActionManager<T extends AdInfo> {
    public static final String TAG = "AdActionManager";

    public Context context;
    public AdTracker<T> tracker;

    public AdActionManager(Context context, AdTracker<T> tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    public void handleAdClick(T ad, AdClickEvent event) {
        // After release there is no context, and a click does nothing.
        if (context == null) {
            return;
        }
        AdLog.d(TAG, "Open landing page: " + ad.landingPageUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.landingPageUrl));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, because there is no task for the new activity to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Only the context is dropped; the tracker stays set.
     */
    public void release() {
        context = null;
    }
}
