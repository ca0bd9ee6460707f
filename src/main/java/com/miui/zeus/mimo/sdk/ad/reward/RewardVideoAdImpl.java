/*
 * Loads one rewarded video ad and prepares it for playback. load() sends an ad request, and the
 * first returned ad moves to an executor thread, where its video, cover and end-card resources are
 * looked up in the shared resource cache and downloaded when missing. Three flags track which
 * resources are ready, and the inner download listener sets them as downloads finish. Once all
 * three hold, an Intent for RewardVideoAdActivity is built and success is posted to the UI thread.
 * show() relies on the ad and intent stored by a completed load, while release() drops the
 * activity and detaches the download listener.
 */
package com.miui.zeus.mimo.sdk.ad.reward;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.zeus.mimo.sdk.RewardVideoAd;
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

public class RewardVideoAdImpl {
    public static final String TAG = "RewardVideoAdImpl";

    /**
     * Shared cache from ResourceCacheManager, so its download callbacks can also carry URLs that
     * belong to other ads.
     */
    public ResourceCache resourceCache;
    public AdInfo adInfo;
    /**
     * Each of the three flags turns true when its resource has a cache path or the ad has no such
     * resource, and load() sets all three back to false.
     */
    public boolean videoCached = false;
    public boolean endCardCached = false;
    public boolean coverCached = false; // 默认都没下载完成
    /**
     * Only read by postLoadSuccess; while true, no success is posted.
     */
    public boolean rewardGiven = false;
    /**
     * Created lazily by downloadResource and shared by every download of one load. It is set back
     * to null once all resources are ready, on a failed download, or on release.
     */
    public ResourceDownloadListener resourceListener;

    public RewardVideoAd.RewardVideoLoadListener loadListener;
    public Activity activity;
    /**
     * Null until every resource is ready; a non-null value means success was already reported for
     * the current load.
     */
    public Intent intent;

    public RewardVideoAdImpl(Activity activity) {
        this.activity = activity;

        resourceCache = ResourceCacheManager.getInstance();
    }

    public void load(String placementId, @NonNull RewardVideoAd.RewardVideoLoadListener listener) {
        loadListener = listener;

        // With no activity there is nothing to build the intent from, so ERROR_9000 is reported at
        // once on the caller's thread.
        if (null == activity) {
            notifyLoadFailed(AdErrorCode.ERROR_9000);
            return;
        }

        videoCached = false;
        endCardCached = false;
        coverCached = false;
        // Clearing the intent lets checkResourcesReady build it and report success again for this
        // new ad.
        intent = null;

        AdRequest adRequest = new AdRequest();
        adRequest.requestType = 1;
        adRequest.placementId = placementId;
        adRequest.callback = new AdRequestCallback() {
            @Override
            public void onFailure(HttpErrorResponse errorResponse) {
                // Request errors are reported directly rather than posted to the UI thread, unlike
                // the empty-list case.
                dispatchLoadFailed(ResponseErrorParser.parse(errorResponse));
            }

            @Override
            public void onSuccess(List<AdInfo> adInfoList) {
                // Hands the list to the executor, so cache lookups run off the callback thread.
                handleAdList(adInfoList);
            }
        };
        AdRequestInvoker.getInstance().sendRequest(adRequest);
    }

    public void show(RewardVideoAd.RewardVideoInteractionListener listener) {
        // Stores the listener in the shared RewardInteractionManager under this ad's key, and
        // replaces it only when a different instance is held there.
        if (RewardInteractionManager.getInstance().getListener(adInfo.getAdKey()) != listener) {
            RewardInteractionManager.getInstance().setListener(adInfo.getAdKey(), listener);
        }
        // Uses the intent built by checkResourcesReady, so this call needs a load that has already
        // reported success.
        activity.startActivity(intent);
    }

    public void release() {
        // With no activity, a later load() fails with ERROR_9000.
        activity = null;
        // Detaching the listener stops pending downloads from updating this instance.
        resourceCache.removeDownloadListener(resourceListener);
        resourceListener = null;
        RewardInteractionManager.getInstance().clear();
    }

    private void dispatchLoadFailed(AdErrorCode error) {
        notifyLoadFailed(error);
    }

    // Reports the failure on the UI thread
    private void reportLoadFailed(final AdErrorCode error) {
        // Posted because the callers run on the executor thread, while the listener is called on
        // the UI thread.
        UiThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                dispatchLoadFailed(error);
            }
        });
    }

    private void notifyLoadFailed(AdErrorCode error) {
        if (null != loadListener) {
            loadListener.onAdLoadFailed(error.code, error.message);
        }
    }

    private void handleAdList(List<AdInfo> adInfoList) {
        loadAdListAsync(adInfoList);
    }

    private void loadAdListAsync(final List<AdInfo> adInfoList) {
        ExecutorHolder.executor.submit(new Runnable() {
            @Override
            public void run() {
                onAdListReceived(adInfoList);
            }
        });
    }

    /**
     * Runs on an executor thread; an empty or null list reports ERROR_2001 on the UI thread. Only
     * the first ad is used.
     */
    private void onAdListReceived(List<AdInfo> adInfoList) {
        if (null == adInfoList || adInfoList.size() == 0) {
            reportLoadFailed(AdErrorCode.ERROR_2001);
            return;

        }
        prepareResources(adInfoList.get(0));

    }

    /**
     * For each resource, a cached path is stored on the ad and its flag is set, an empty URL
     * counts as ready, and otherwise a download starts and the flag stays false. Example: video
     * cached, cover URL empty, end card missing gives true, true, false, so nothing is reported
     * until the end-card download succeeds.
     */
    private void prepareResources(AdInfo adInfo) {
        // Stored before any download starts so the listener can match finished URLs against this
        // ad.
        this.adInfo = adInfo;

        String url = adInfo.getVideoUrl();
        if (!TextUtils.isEmpty(url)) {
            String cachePath = resourceCache.getCachedPath(url);
            if (TextUtils.isEmpty(cachePath)) {
                AdLog.i(TAG, "Start download resource: " + url);
                downloadResource(url);
            } else {
                AdLog.i(TAG, "Resource is cached: " + url);
                adInfo.setVideoCachePath(cachePath);
                videoCached = true;
            }
        } else {
            videoCached = true;
        }

        url = adInfo.getCoverUrl();
        if (!TextUtils.isEmpty(url)) {
            String cachePath = resourceCache.getCachedPath(url);
            if (TextUtils.isEmpty(cachePath)) {
                AdLog.i(TAG, "Start download resource: " + url);
                downloadResource(url);
            } else {
                AdLog.i(TAG, "Resource is cached: " + url);
                adInfo.setCoverCachePath(cachePath);
                coverCached = true;
            }
        } else {
            coverCached = true;
        }

        // The end card is chosen by hasEndCard() rather than by an empty URL.
        if (adInfo.hasEndCard()) {
            url = adInfo.getEndCardUrl();
            String cachePath = resourceCache.getCachedPath(url);
            if (TextUtils.isEmpty(cachePath)) {
                AdLog.i(TAG, "Start download resource: " + url);
                downloadResource(url);
            } else {
                AdLog.i(TAG, "Resource is cached: " + url);
                adInfo.setEndCardCachePath(cachePath);
                endCardCached = true;
            }
        } else {
            endCardCached = true;
        }

        // Covers the case where nothing needed downloading; success is then reported from here, on
        // the executor thread.
        checkResourcesReady();
    }

    /**
     * The intent is built before success is posted, so show() can start it as soon as the listener
     * hears onAdLoadSuccess. Unregistering the listener here stops later download callbacks from
     * re-entering this method. It runs on the executor and the UI thread, and a built intent
     * marks a load already reported.
     */
    private synchronized void checkResourcesReady() {
        if (videoCached && endCardCached && coverCached && intent == null) {
            createIntent();
            postLoadSuccess();

            resourceCache.removeDownloadListener(resourceListener);
            resourceListener = null;
        }
    }

    private void downloadResource(String url) {
        // Registers the listener only once, so two or three missing resources do not add
        // duplicates to the cache.
        if (null == resourceListener) {
            resourceListener = new ResourceDownloadListener();
            resourceCache.addDownloadListener(resourceListener);
        }
        // The listener is registered before download() is called, so a completion reported during
        // the call still reaches it.
        resourceCache.download(url);
    }

    private void createIntent() {
        // The activity serves as the context, and the whole ad, including the cache paths set
        // above, goes to the activity as an extra.
        intent = new Intent(activity, RewardVideoAdActivity.class);
        intent.putExtra("key_baseadinfo", adInfo);
    }

    private void postLoadSuccess() {
        if (rewardGiven) {
            return;
        }
        // onAdLoadSuccess is always delivered on the UI thread, even though readiness may be
        // reached on the executor.
        UiThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                dispatchLoadSuccess();
            }
        });
    }

    private void dispatchLoadSuccess() {
        notifyLoadSuccess();
    }

    private void notifyLoadSuccess() {
        if (null != loadListener) {
            loadListener.onAdLoadSuccess();
        }
    }

    /**
     * Non-static so it can set the outer flags and read the current adInfo; its private
     * constructor means only downloadResource creates one.
     */
    public class ResourceDownloadListener implements ResourceCache.DownloadListener {

        private ResourceDownloadListener() {
        }

        @Override
        public void onDownloadSuccess(String url) {
            AdLog.i(TAG, "Resource download successful: " + url);
            // The URL is compared with the video, cover and end-card URLs in that order, and the
            // first match wins; a URL from another ad changes no flag.
            if (null != adInfo) {
                if (TextUtils.equals(url, adInfo.getVideoUrl())) {
                    videoCached = true;
                    adInfo.setVideoCachePath(resourceCache.getCachedPath(url));
                } else if (TextUtils.equals(url, adInfo.getCoverUrl())) {
                    coverCached = true;
                    adInfo.setCoverCachePath(resourceCache.getCachedPath(url));
                } else if (TextUtils.equals(url, adInfo.getEndCardUrl())) {
                    endCardCached = true;
                    adInfo.setEndCardCachePath(resourceCache.getCachedPath(url));
                }
            }
            // Runs for every success, related or not; the flags and the intent check keep success
            // from being reported twice.
            checkResourcesReady();
        }

        @Override
        public void onDownloadFailed(String url) {
            AdLog.e(TAG, "Resource download failed: " + url);
            // A failure on any one of this ad's URLs fails the whole load with ERROR_3000, and
            // failures for other URLs are ignored.
            if (null != adInfo && (TextUtils.equals(url, adInfo.getVideoUrl())
                    || TextUtils.equals(url, adInfo.getCoverUrl())
                    || TextUtils.equals(url, adInfo.getEndCardUrl()))) {
                reportLoadFailed(AdErrorCode.ERROR_3000);

                // Detached so that this ad's other pending downloads no longer set flags, which
                // means no success follows the failure.
                resourceCache.removeDownloadListener(this);
                resourceListener = null;
            }
        }
    }

}
