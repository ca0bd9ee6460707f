/*
 * Loads one interstitial ad for a placement and hands it to InterstitialUIController for display.
 * loadAd sends a single-ad request, and a successful list is handled on a background executor.
 * There the first ad's resource is either taken from ResourceCache or downloaded with a listener
 * that waits for that ad's URL. On success the ad is stored and the load listener is called on the
 * UI thread, and failures report an AdErrorCode. setInteractionListener shows the stored ad, so
 * before load success it passes null, which the UI controller turns into a render failure.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.server.AdRequestCallback;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.api.AdRequest;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCache;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCacheManager;
import com.miui.zeus.mimo.sdk.server.http.HttpErrorResponse;
import com.miui.zeus.mimo.sdk.server.invoker.AdRequestInvoker;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.ResponseErrorParser;
import com.miui.zeus.mimo.sdk.utils.UiThreadRunner;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

import java.util.List;

public class InterstitialAdImpl {
    public static final String TAG = "InterstitialAdImpl";

    public Activity activity;

    /**
     * Kept so that callbacks arriving later on other threads can report load success or failure.
     */
    public InterstitialAd.InterstitialAdLoadListener loadListener;
    public InterstitialUIController uiController;

    /**
     * Set only by setLoadedAd, right before the success callback is posted.
     */
    public AdInfo adInfo;

    public ResourceCache resourceCache;

    /**
     * Held so release can unregister a download in progress; set back to null once a matching
     * result arrives.
     */
    public ResourceDownloadListener downloadListener;

    public InterstitialAdImpl(Activity activity) {
        this.activity = activity;
        this.resourceCache = ResourceCacheManager.getInstance();
        this.uiController = new InterstitialUIController(this.activity);
    }

    /**
     * The request asks for exactly one ad; HTTP errors are mapped by ResponseErrorParser and
     * reported directly on the callback's thread, without posting to the UI thread.
     */
    public void loadAd(String adPlacementId, final InterstitialAd.InterstitialAdLoadListener loadListener) {
        this.loadListener = loadListener;
        AdRequest adRequest = new AdRequest();
        adRequest.adCount = 1;
        adRequest.placementId = adPlacementId;
        adRequest.callback = new AdRequestCallback() {
            @Override
            public void onFailure(HttpErrorResponse errorResponse) {
                notifyLoadFailed(ResponseErrorParser.parse(errorResponse));
            }

            @Override
            public void onSuccess(List<AdInfo> adInfos) {
                loadAdsAsync(adInfos);
            }
        };
        AdRequestInvoker.getInstance().sendRequest(adRequest);
    }

    private void loadAdsAsync(final List<AdInfo> adList) {
        // List handling moves off the request callback's thread onto the shared executor.
        ExecutorHolder.executor.submit(() -> {
            handleAdList(adList);
        });
    }

    private void handleAdList(List<AdInfo> adList) {
        // A null or empty list fails with ERROR_2001, reported on the UI thread.
        if (adList == null || adList.size() == 0) {
            postFailure(AdErrorCode.ERROR_2001);
            return;
        }
        // Only the first ad is used; any others in the list are ignored.
        startResourceLoad(adList.get(0));

    }

    private void startResourceLoad(AdInfo adInfo) {
        String resourceUrl = adInfo.getResourceUrl();
        String cachedResourcePath = resourceCache.getCachedPath(resourceUrl);
        // TextUtils.isEmpty treats null and empty paths alike as not cached; a cached path is
        // attached to the ad and success is reported at once.
        if (!TextUtils.isEmpty(cachedResourcePath)) {
            AdLog.d(TAG, "Resource is cached: " + resourceUrl);
            adInfo.setLocalResourcePath(cachedResourcePath);
            setLoadedAd(adInfo);
        } else {
            AdLog.d(TAG, "Start download resource: " + resourceUrl);
            // The listener is registered with the cache before the download is started.
            downloadListener = new ResourceDownloadListener(adInfo);
            resourceCache.addDownloadListener(downloadListener);
            resourceCache.download(resourceUrl);
        }
    }

    /**
     * The cache may report other URLs to this listener, so each result is matched against this
     * ad's resource URL, and the listener unregisters itself after the first match.
     */
    public class ResourceDownloadListener implements ResourceCache.DownloadListener {

        public AdInfo adInfo;

        private ResourceDownloadListener(AdInfo adInfo) {
            this.adInfo = adInfo;
        }

        @Override
        public void onDownloadSuccess(String url) {
            AdLog.d(TAG, "Resource download successful: " + url);
            if (adInfo != null && TextUtils.equals(url, adInfo.getResourceUrl())) {
                adInfo.setLocalResourcePath(resourceCache.getCachedPath(url));
                setLoadedAd(adInfo);
                resourceCache.removeDownloadListener(this);
                downloadListener = null;
            }
        }

        @Override
        public void onDownloadFailed(String url) {
            AdLog.e(TAG, "Resource download failed: " + url);
            if (adInfo != null && TextUtils.equals(url, adInfo.getResourceUrl())) {
                postFailure(AdErrorCode.ERROR_3000);
                resourceCache.removeDownloadListener(this);
                downloadListener = null;
            }
        }
    }

    /**
     * Failures found on background threads are passed to the load listener on the UI thread.
     */
    private void postFailure(AdErrorCode errorCode) {
        UiThreadRunner.runOnUiThread(() -> handleFailure(errorCode));
    }

    private void handleFailure(AdErrorCode errorCode) {
        notifyLoadFailed(errorCode);
    }

    public void setInteractionListener(InterstitialAd.InterstitialAdInteractionListener interactionListener) {
        uiController.show(adInfo, interactionListener);
    }

    /**
     * Releases the UI controller, drops the activity and unregisters any pending download
     * listener.
     */
    public void release() {
        uiController.release();
        activity = null;
        resourceCache.removeDownloadListener(downloadListener);
        downloadListener = null;
    }

    /**
     * The ad is stored on the calling thread; only the listener call is posted to the UI thread.
     */
    private void setLoadedAd(AdInfo adInfo) {
        this.adInfo = adInfo;
        UiThreadRunner.runOnUiThread(() -> notifyLoadSuccess());
    }

    private void notifyLoadSuccess() {
        loadListener.onAdLoadSuccess();
    }

    private void notifyLoadFailed(AdErrorCode errorCode) {
        if (loadListener != null) {
            loadListener.onAdLoadFailed(errorCode.code, errorCode.message);
        }
    }
}
