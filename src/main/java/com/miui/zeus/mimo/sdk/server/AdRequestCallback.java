/*
 * Receives an ad request's result: the parsed ads on success, or else an HttpErrorResponse holding
 * the HTTP status.
 */
package com.miui.zeus.mimo.sdk.server;

import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.http.HttpErrorResponse;

import java.util.List;

/** Hears the answer to an AdRequest, on the main thread. */
public interface AdRequestCallback {
    void onSuccess(List<AdInfo> adInfos);

    void onFailure(HttpErrorResponse errorResponse);
}
