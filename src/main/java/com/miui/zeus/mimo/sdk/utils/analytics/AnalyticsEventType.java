/*
 * The three event kinds AdTracker sends; each goes into the query by its name.
 */
package com.miui.zeus.mimo.sdk.utils.analytics;

public enum AnalyticsEventType {
    VIEW,
    CLICK,
    CLOSE
}
