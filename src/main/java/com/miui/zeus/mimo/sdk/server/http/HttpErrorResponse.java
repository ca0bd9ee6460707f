/*
 * Carries the status of a failed ad request to AdRequestCallback.onFailure, where
 * ResponseErrorParser maps it to an AdErrorCode.
 */
package com.miui.zeus.mimo.sdk.server.http;

public class HttpErrorResponse {
    public int errorCode;

    public HttpErrorResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int getErrorCode() {
        return errorCode;
    }
}
