/*
 * Each track call builds a /track query from the tracker's name, the event type and the ad key,
 * and hands it to AdRequestInvoker.send, which sends it in the background.
 */
package com.miui.zeus.mimo.sdk.tracker;

import android.content.Context;

import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.invoker.AdRequestInvoker;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsEventType;

/**
 * Sends an ad's view, click and close events to the ad server's tracking, under its name.
 */
public class AdTracker<T extends AdInfo> {
    public Context context;
    public String name;

    public AdTracker(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void track(AnalyticsEventType type, T ad) {
        track(type, ad, null);
    }

    public void track(AnalyticsEventType type, T ad, AdClickEvent event) {
        // type goes in by its enum name, for example CLICK.
        String path = AdRequestInvoker.query("/track", "name", name, "type", type, "adKey", ad.getAdKey());
        if (event != null) {
            // x and y are ints, so they are appended without encoding, after the already-encoded
            // query.
            path += "&x=" + event.x + "&y=" + event.y;
        }
        AdRequestInvoker.getInstance().send(path);
    }
}
