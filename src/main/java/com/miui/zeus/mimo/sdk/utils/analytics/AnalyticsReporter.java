/*
 * Builds an /analytics query from the report's fields and the ad's key, and hands it to
 * AdRequestInvoker.send.
 */
package com.miui.zeus.mimo.sdk.utils.analytics;

import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.invoker.AdRequestInvoker;

public class AnalyticsReporter {

    /** Sends one report to the ad server on the executor. */
    public static void report(String key, AdInfo adInfo, String category, String action, long time,
                              String message) {
        // adInfo must not be null. query turns time and message into text, and a null message
        // becomes "null".
        AdRequestInvoker.getInstance().send(AdRequestInvoker.query("/analytics", "key", key,
                "adKey", adInfo.getAdKey(), "category", category, "action", action, "time", time,
                "message", message));
    }
}
