/*
 * Describes one ad request: the placement, how many ads (one unless set), the request type, and
 * the callback that hears the result.
 */
package com.miui.zeus.mimo.sdk.server.api;

import com.miui.zeus.mimo.sdk.server.AdRequestCallback;

public class AdRequest {
    public String placementId;
    public int adCount = 1;
    public int requestType;
    public AdRequestCallback callback;
}
