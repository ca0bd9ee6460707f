/*
 * Turns a failed request's status into an SDK error code.
 */
package com.miui.zeus.mimo.sdk.utils;

import com.miui.zeus.mimo.sdk.server.http.HttpErrorResponse;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

public class ResponseErrorParser {

    /** -1 means no answer came; any other code is the server's error. */
    public static AdErrorCode parse(HttpErrorResponse errorResponse) {
        // Any other status, such as 404, or a 200 whose body failed to parse, maps to ERROR_1001.
        if (errorResponse.getErrorCode() == -1) {
            return AdErrorCode.ERROR_1000;
        }
        return AdErrorCode.ERROR_1001;
    }
}
