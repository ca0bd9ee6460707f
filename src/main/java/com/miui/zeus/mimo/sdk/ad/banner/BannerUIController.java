/*
 * Places a banner creative into a caller-supplied container and passes its lifecycle on to a
 * BannerAd.BannerInteractionListener. showBanner stores the ad and listener, then builds a
 * BannerCreativeView on the main thread with this object as its listener. renderAd later builds a
 * replacement that slides in over the current view. When the creative reports onLoadSuccess, the
 * view is added and any ExposureView already in the container is swapped for a new one, together
 * with an ExposureRunnable whose callback reports the show. Click and close callbacks feed the
 * tracker and listener, and release stops exposure checks and empties the container.
 */
package com.miui.zeus.mimo.sdk.ad.banner;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.zeus.mimo.sdk.BannerAd;
import com.miui.zeus.mimo.sdk.action.AdActionManager;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.tracker.AdClickEvent;
import com.miui.zeus.mimo.sdk.tracker.AdTracker;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsEventType;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsReporter;
import com.miui.zeus.mimo.sdk.utils.android.DisplayUtils;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;
import com.miui.zeus.mimo.sdk.view.ExposureRunnable;
import com.miui.zeus.mimo.sdk.view.ExposureView;

public class BannerUIController implements BannerCreativeView.BannerCreativeListener, ExposureView.ExposureListener {
    public static final String TAG = "BannerUIController";

    /**
     * Application context taken in the constructor; it is used to build creatives, to measure
     * screen width for the slide and to create the action manager.
     */
    public Context appContext;
    /**
     * Set by showBanner only after adInfo passes its null check; renderAd and onLoadSuccess leave
     * the view tree alone while it is null.
     */
    public ViewGroup container;

    public AdTracker<AdInfo> tracker;
    public AdInfo adInfo;
    public AdActionManager actionManager;
    public Handler mainHandler;
    /**
     * Replaced on every load success; the runnable is posted on resume and removed on pause and
     * release.
     */
    public ExposureView exposureView;
    public ExposureRunnable exposureRunnable;

    /**
     * The creative on screen. During a slide, animateTransition still reads the outgoing view from
     * this field and points it at the incoming view only when the animation ends or is cancelled.
     */
    public BannerCreativeView bannerView;

    public BannerAd.BannerInteractionListener listener;

    /**
     * False until renderAd's load runs; once true, addBannerView slides new views in instead of
     * clearing the container first.
     */
    public boolean animateIn;

    /**
     * Set by showBanner and passed to the load analytics reports as their start time.
     */
    public long startTime = 0;

    public BannerUIController(@NonNull Context context, AdTracker<AdInfo> tracker) {
        this.appContext = context.getApplicationContext();
        this.tracker = tracker;
        // Posting through a main-looper handler puts view creation and exposure checks on the UI
        // thread, whatever thread the caller uses.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.actionManager = new AdActionManager(appContext, tracker);
    }

    /**
     * A null adInfo reports ERROR_2001 through notifyRenderFail, which also clears the listener,
     * and the container is not stored.
     */
    public void showBanner(@Nullable AdInfo adInfo, @NonNull ViewGroup container, BannerAd.BannerInteractionListener listener) {
        startTime = System.currentTimeMillis();
        AdLog.d(TAG, "showBanner");
        this.adInfo = adInfo;
        this.listener = listener;
        if (adInfo == null) {
            AdErrorCode errorCode = AdErrorCode.ERROR_2001;
            notifyRenderFail(errorCode.code, errorCode.message);
            AdLog.e(TAG, "Empty splash ad info view arguments");
            return;
        }
        this.container = container;

        mainHandler.post(() -> {
            buildBannerView(adInfo);
        });
    }

    private void buildBannerView(AdInfo adInfo) {
        try {
            bannerView = new BannerCreativeView(appContext);
            bannerView.setCreativeListener(this);
            // Any exception while the creative is built or bound is turned into onCreateFailed.
            bannerView.bindAdInfo(adInfo);
        } catch (Exception e) {
            AdLog.e(TAG, "Failed to create view", e);
            onCreateFailed();
        }
    }

    /**
     * Requires an earlier showBanner that stored the container and a built banner view; otherwise
     * it returns without any callback.
     */
    public void renderAd(AdInfo adInfo) {
        if (container == null || adInfo == null || bannerView == null) {
            return;
        }
        mainHandler.post(() -> {
            loadBannerView(adInfo);
        });
    }

    private void loadBannerView(AdInfo adInfo) {
        try {
            // Set before building so that the next onLoadSuccess takes the animated branch of
            // addBannerView.
            animateIn = true;
            BannerCreativeView bannerView = new BannerCreativeView(appContext);
            bannerView.setCreativeListener(this);
            bannerView.bindAdInfo(adInfo);

            // The stored ad changes only if bindAdInfo returned without throwing.
            this.adInfo = adInfo;
        } catch (Exception e) {
            AdLog.e(TAG, "Failed to create view", e);
            onCreateFailed();
        }
    }

    /**
     * Reports create_view_fail with showBanner's start time, then ERROR_3000; unlike
     * notifyRenderFail it keeps the listener.
     */
    @Override
    public void onCreateFailed() {
        AnalyticsReporter.report(adInfo.getPlacementId(), adInfo, "LOAD", "create_view_fail",
            startTime, "create_view_fail");
        if (listener != null) {
            AdErrorCode errorCode = AdErrorCode.ERROR_3000;
            listener.onRenderFail(errorCode.code, errorCode.message);
        }
    }

    @Override
    public void onLoadSuccess(BannerCreativeView bannerView) {
        AnalyticsReporter.report(adInfo.getPlacementId(), adInfo, "LOAD", "load_success",
            startTime, "");

        if (container != null) {
            // add banner
            addBannerView(bannerView);

            // add exposure view
            exposureView = findExposureView(container);

            // Removing the previous ExposureView keeps at most one in the container across
            // repeated loads.
            if (exposureView != null) {
                container.removeView(exposureView);
            }
            exposureView = new ExposureView(container);
            exposureRunnable = new ExposureRunnable(mainHandler, container, this::onExposed);
            exposureView.setOnShownListener(this);
            container.addView(exposureView);
        }

        // callback
        if (listener != null) {
            listener.onRenderSuccess();
        }
    }

    /**
     * Clears the listener after the call, so later listener callbacks are skipped until showBanner
     * sets a new one.
     */
    private void notifyRenderFail(int errorCode, String errorMessage) {
        if (this.listener != null) {
            this.listener.onRenderFail(errorCode, errorMessage);
            this.listener = null;
        }
    }

    private void addBannerView(BannerCreativeView bannerView) {
        // The non-animated path clears the container, which also drops any old ExposureView;
        // onLoadSuccess adds a fresh one afterwards.
        if (!animateIn) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.removeAllViews();
            container.addView(bannerView, params);
        } else {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The new view starts one screen width to the right, for example at translationX 1080
            // on a 1080 px wide screen, on top of the old view.
            bannerView.setTranslationX(DisplayUtils.getScreenWidth(appContext));
            container.addView(bannerView, params);

            animateTransition(bannerView);
        }
    }

    /**
     * Slides both views together: with a width of 1080 the old view moves from its current X
     * (normally 0) to -1080 while the new one moves from 1080 to 0.
     */
    private void animateTransition(final BannerCreativeView view) {
        int width = DisplayUtils.getScreenWidth(appContext);
        final ObjectAnimator out = ObjectAnimator.ofFloat(bannerView, "translationX", bannerView.getTranslationX(), -width);
        final ObjectAnimator in = ObjectAnimator.ofFloat(view, "translationX", width, 0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(out, in);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The field points to the new view only after the transition, so the out animation
                // reads the old view's position. The old view leaves once it has slid out.
                container.removeView(bannerView);
                bannerView = view;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // On cancel only the field is switched; the outgoing view is not removed from the
                // container.
                bannerView = view;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Scans direct children only and returns the first ExposureView, or null if there is none.
     */
    public ExposureView findExposureView(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ExposureView) {
                return (ExposureView) child;
            }
        }
        return null;
    }

    /**
     * Tracks the click with its event, hands it to the action manager, then notifies the listener.
     */
    @Override
    public void onBannerClick(AdClickEvent event) {
        tracker.track(AnalyticsEventType.CLICK, adInfo, event);
        actionManager.handleAdClick(adInfo, null);
        reportClick();
    }

    /**
     * Tracks the close, notifies and clears the listener, then releases the controller, which
     * empties the container.
     */
    @Override
    public void onClose() {
        tracker.track(AnalyticsEventType.CLOSE, adInfo, null);
        reportDismiss();
        release();
    }

    private void reportShow() {
        tracker.track(AnalyticsEventType.VIEW, adInfo);
        if (listener != null) {
            listener.onAdShow();
        }
    }

    private void reportClick() {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    private void reportDismiss() {
        if (listener != null) {
            listener.onAdDismiss();
            listener = null;
        }
    }

    /**
     * Callback given to ExposureRunnable; it tracks VIEW and fires onAdShow.
     */
    private void onExposed() {
        reportShow();
    }

    @Override
    public void onResume() {
        if (exposureRunnable != null) {
            // Removing before posting keeps repeated resumes from queueing two pending runs.
            mainHandler.removeCallbacks(exposureRunnable);
            mainHandler.post(exposureRunnable);
        }
    }

    @Override
    public void onPause() {
        if (exposureRunnable != null) {
            mainHandler.removeCallbacks(exposureRunnable);
        }
    }

    /**
     * Stops pending exposure checks, removes every child of the container including the exposure
     * view, and releases the action manager; the listener and adInfo are kept.
     */
    public void release() {
        if (exposureRunnable != null) {
            mainHandler.removeCallbacks(exposureRunnable);
        }
        if (container != null) {
            container.removeAllViews();
        }
        actionManager.release();
        bannerView = null;
    }
}
