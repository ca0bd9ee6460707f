/*
 * Every network call here runs on the shared executor and opens an HttpURLConnection to the server
 * URL plus a path built by query. sendRequest asks /ad for ads, parses the ads array into AdInfo
 * objects and posts exactly one callback, success or failure, to the main thread. send is
 * fire-and-forget, used by AdTracker and AnalyticsReporter for their paths.
 */
package com.miui.zeus.mimo.sdk.server.invoker;

import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.api.AdRequest;
import com.miui.zeus.mimo.sdk.server.http.HttpErrorResponse;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.UiThreadRunner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the ad server: asks it for ads, and sends it reports and tracking events.
 */
public class AdRequestInvoker {
    public static final String TAG = "AdRequestInvoker";
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080";

    private static final AdRequestInvoker INSTANCE = new AdRequestInvoker();

    public static AdRequestInvoker getInstance() {
        return INSTANCE;
    }

    /** The one setting: the system property ad.server.url, read at each request. */
    public static String getServerUrl() {
        // A change to the property takes effect on the next request, because open calls this every
        // time.
        return System.getProperty("ad.server.url", DEFAULT_SERVER_URL);
    }

    /** path?name=value&... from names and values in turn, each value URL-encoded. */
    public static String query(String path, Object... namesAndValues) {
        StringBuilder builder = new StringBuilder(path);
        // The loop stops at the last full pair, so a trailing name without a value is dropped:
        // ("/ad", "count", 1, "type") gives "/ad?count=1".
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // Names are appended as given and only values are encoded; a space in a value becomes
            // "+", and String.valueOf turns a null value into "null".
            builder.append(i == 0 ? '?' : '&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * Runs on the executor; the callback hears the ads, or the HTTP status (-1 when no answer
     * came), on the main thread.
     */
    public void sendRequest(final AdRequest request) {
        ExecutorHolder.executor.submit(() -> {
            String path = query("/ad", "placementId", request.placementId, "count", request.adCount,
                    "type", request.requestType);
            // Stays -1 when open or getResponseCode throws, which tells the caller that no answer
            // came.
            int status = -1;
            try {
                HttpURLConnection connection = open(path);
                status = connection.getResponseCode();
                // Any other status falls through to the failure post below, carrying that status.
                if (status == HttpURLConnection.HTTP_OK) {
                    // A body that isn't JSON, or has no ads array, throws into the catch with
                    // status already 200, so the caller sees a server error rather than a missing
                    // answer.
                    JSONArray ads = new JSONObject(read(connection)).getJSONArray("ads");
                    List<AdInfo> adInfos = new ArrayList<>();
                    for (int i = 0; i < ads.length(); i++) {
                        adInfos.add(AdInfo.fromJson(ads.getJSONObject(i)));
                    }
                    // The return skips the failure post, so the callback hears exactly one result.
                    UiThreadRunner.post(() -> request.callback.onSuccess(adInfos));
                    return;
                }
            } catch (Exception e) {
                AdLog.e(TAG, "Ad request failed: " + path, e);
            }
            HttpErrorResponse errorResponse = new HttpErrorResponse(status);
            UiThreadRunner.post(() -> request.callback.onFailure(errorResponse));
        });
    }

    /** Sends a report or tracking event on the executor; a failed send is only logged. */
    public void send(final String path) {
        // Only the response code is read; the body is never consumed before disconnect.
        ExecutorHolder.executor.submit(() -> {
            try {
                HttpURLConnection connection = open(path);
                AdLog.d(TAG, "Sent " + path + ": " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                AdLog.e(TAG, "Send failed: " + path, e);
            }
        });
    }

    private static HttpURLConnection open(String path) throws IOException {
        // The server URL and the path are joined as plain strings, so the path must start with a
        // slash, as every caller's does.
        return (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // readAllBytes reads the whole body into memory and then decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
