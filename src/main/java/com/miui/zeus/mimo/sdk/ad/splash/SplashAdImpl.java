/*
 * Loads a splash ad and passes it to SplashAdUIController for display in a container supplied by
 * the caller. load() clears the container on the UI thread and sends an ad request, then takes the
 * first returned ad. If that ad's video URL already has a cache path, onAdLoaded is called and the
 * controller shows the ad at once. Otherwise a one-off SplashResourceListener waits for that URL's
 * download and then does the same, or reports ERROR_3000 if the download fails. Failures reach the
 * listener through onAdLoadFailed without being posted to the UI thread.
 */
package com.miui.zeus.mimo.sdk.ad.splash;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.SplashAd;
import com.miui.zeus.mimo.sdk.server.AdRequestCallback;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.api.AdRequest;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCache;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCacheManager;
import com.miui.zeus.mimo.sdk.server.http.HttpErrorResponse;
import com.miui.zeus.mimo.sdk.server.invoker.AdRequestInvoker;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.ResponseErrorParser;
import com.miui.zeus.mimo.sdk.utils.UiThreadRunner;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

import java.util.List;

public class SplashAdImpl {
    public static final String TAG = "SplashAdImpl";

    public Context context;

    public ViewGroup container;
    public SplashAd.SplashAdListener listener;

    public ResourceCache resourceCache;

    /**
     * Listener for the pending video download of the current load; null when no download is
     * waiting.
     */
    public SplashResourceListener resourceListener;

    public SplashAdUIController uiController;

    public SplashAdImpl(Context context) {
        this.context = context;
        // The controller is created once here and reused by every load of this instance.
        uiController = new SplashAdUIController(this.context);

        resourceCache = ResourceCacheManager.getInstance();
    }

    /**
     * Releases the UI controller and detaches a pending download's listener from the cache.
     */
    public void release() {
        if (uiController != null) {
            uiController.release();
        }
        resourceCache.removeDownloadListener(resourceListener);
        resourceListener = null;
    }

    public void load(ViewGroup container, String placementId, SplashAd.SplashAdListener listener) {
        if (context == null) {
            notifyLoadFailed(AdErrorCode.ERROR_9000);
            return;
        }
        this.container = container;
        // View changes must run on the UI thread, and load() may be called from elsewhere, so the
        // container is cleared later on that thread.
        UiThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                SplashAdImpl.this.container.removeAllViews();
            }
        });

        this.listener = listener;
        // A download still pending from an earlier load no longer reports.
        resourceCache.removeDownloadListener(resourceListener);
        AdRequest adRequest = new AdRequest();
        adRequest.requestType = 1;
        adRequest.placementId = placementId;
        adRequest.callback = new AdRequestCallback() {
            @Override
            public void onFailure(HttpErrorResponse errorResponse) {
                AdLog.e(TAG, "loadAndShow onFailure errorCode=" + errorResponse.getErrorCode());
                // The HTTP error is turned into an AdErrorCode before it reaches the listener.
                dispatchLoadFailed(ResponseErrorParser.parse(errorResponse));
            }

            @Override
            public void onSuccess(List<AdInfo> adInfoList) {
                AdLog.i(TAG, "onLoad() onSuccess()");
                handleAdList(adInfoList);
            }
        };
        AdRequestInvoker.getInstance().sendRequest(adRequest);
    }

    private void dispatchLoadFailed(AdErrorCode errorCode) {
        reportLoadFailed(errorCode);
    }

    private void handleAdList(List<AdInfo> adInfoList) {
        onAdListReceived(adInfoList);
    }

    private void onAdListReceived(List<AdInfo> adInfoList) {
        // An empty or null list reports ERROR_2001, and otherwise only the first ad is used.
        if (null == adInfoList || adInfoList.size() == 0) {
            reportLoadFailed(AdErrorCode.ERROR_2001);
            return;

        }
        loadAdResource(adInfoList.get(0));
    }

    /**
     * The video URL is the only resource waited for. A cache hit shows the ad at once on the
     * current thread, and a miss defers it to the download callback.
     */
    private void loadAdResource(final AdInfo adInfo) {
        String url = adInfo.getVideoUrl();
        String cachePath = resourceCache.getCachedPath(url);
        if (!TextUtils.isEmpty(cachePath)) {
            AdLog.i(TAG, "Resource is cached: " + url);
            adInfo.setVideoCachePath(cachePath);
            notifyAdLoaded(adInfo);
            return;
        }

        AdLog.i(TAG, "Start download resource: " + url);
        // A new listener carries this ad, so its callbacks compare against this ad's URL rather
        // than a shared field.
        resourceListener = new SplashResourceListener(adInfo);
        resourceCache.addDownloadListener(resourceListener);
        resourceCache.download(url);

    }

    private void reportLoadFailed(AdErrorCode error) {
        handleLoadFailure(error);
    }

    private void handleLoadFailure(AdErrorCode error) {
        notifyLoadFailed(error);
    }

    /**
     * onAdLoaded is called before showAd posts its view work, so it always comes ahead of onAdShow
     * or any render failure.
     */
    private void notifyAdLoaded(AdInfo adInfo) {
        if (null != listener) {
            listener.onAdLoaded();
        }
        uiController.showAd(adInfo, container, listener);
    }

    private void notifyLoadFailed(AdErrorCode error) {
        AdLog.e(TAG, "notifyLoadFailed error.code=" + error.code + ",error.msg=" + error.message);
        // The local copy makes the null check and the call use the same reference even if load()
        // replaces the field in the meantime.
        SplashAd.SplashAdListener listener = this.listener;
        if (null != listener) {
            listener.onAdLoadFailed(error.code, error.message);
        }
    }

    public class SplashResourceListener implements ResourceCache.DownloadListener {

        public AdInfo adInfo;

        private SplashResourceListener(AdInfo adInfo) {
            this.adInfo = adInfo;
        }

        @Override
        public void onDownloadSuccess(String url) {
            AdLog.i(TAG, "Resource download successful: " + url);
            // The cache is shared, so successes for other URLs are ignored.
            if (null != adInfo && TextUtils.equals(url, adInfo.getVideoUrl())) {
                adInfo.setVideoCachePath(resourceCache.getCachedPath(url));
                notifyAdLoaded(adInfo);

                // Detached after the first matching result so that a repeated event for the same
                // URL cannot show the ad again.
                resourceCache.removeDownloadListener(this);
                resourceListener = null;
            }
        }

        @Override
        public void onDownloadFailed(String url) {
            AdLog.e(TAG, "Resource download failed: " + url);
            // Only a failure of this ad's video URL ends the load; the listener is then detached
            // like on success.
            if (null != adInfo && TextUtils.equals(url, adInfo.getVideoUrl())) {
                reportLoadFailed(AdErrorCode.ERROR_3000);

                resourceCache.removeDownloadListener(this);
                resourceListener = null;
            }
        }

    }
}
