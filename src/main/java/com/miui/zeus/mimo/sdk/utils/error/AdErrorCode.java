/*
 * Error codes the SDK reports, each with its number and message; ResponseErrorParser produces 1000
 * and 1001.
 */
package com.miui.zeus.mimo.sdk.utils.error;

public enum AdErrorCode {
    ERROR_1000(1000, "Ad request got no answer"),
    ERROR_1001(1001, "Ad server returned an error"),
    ERROR_2001(2001, "No ad returned"),
    ERROR_3000(3000, "Resource download failed"),
    ERROR_3001(3001, "Render failed"),
    ERROR_9000(9000, "Released, no context");

    public final int code;
    public final String message;

    AdErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
