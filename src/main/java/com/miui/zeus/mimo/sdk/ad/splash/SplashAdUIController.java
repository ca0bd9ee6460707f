/*
 * Renders a loaded splash ad into a container and manages how long it stays. showAd() records the
 * show time and posts view building to the UI thread: it inflates the splash layout, decodes the
 * file at the ad's video cache path as a bitmap, fills in the text fields, and wires the skip and
 * click handlers. It then fades the container in, tracks a view and reports onAdShow. Fading in
 * schedules timeoutGuard. Skip, click or the timeout each dismiss the ad by fading it out,
 * removing the views and calling onAdDismissed, and the dismissal cancels the pending timeout.
 * release() frees the action manager, drops the context and cancels the timeout.
 */
package com.miui.zeus.mimo.sdk.ad.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.SplashAd;
import com.miui.zeus.mimo.sdk.action.AdActionManager;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.tracker.AdTracker;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.HandlerHolder;
import com.miui.zeus.mimo.sdk.utils.ScreenUtils;
import com.miui.zeus.mimo.sdk.utils.UiThreadRunner;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsEventType;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsReporter;
import com.miui.zeus.mimo.sdk.utils.concurrent.GuardedRunnable;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

public class SplashAdUIController {
    public static final String TAG = "SplashAdUIController";
    /**
     * Both values are milliseconds scaled by screen width; for a width of 1080 the fade lasts 270
     * ms and the timeout 5400 ms.
     */
    public static final int FADE_DURATION = ScreenUtils.SCREEN_WIDTH / 4;
    public static final int TIMEOUT_DELAY = ScreenUtils.SCREEN_WIDTH * 5;

    public Context context;
    public AdInfo adInfo;
    public ViewGroup container;
    public SplashAd.SplashAdListener listener;

    public AdActionManager actionHandler;
    public AdTracker tracker;

    public LayoutInflater inflater;

    /**
     * Set at the start of showAd and passed with each analytics report.
     */
    public long showTime;

    public SplashAdUIController(Context context) {
        this.context = context;
        tracker = new AdTracker<>(context, "mimosdk_adfeedback");
        actionHandler = new AdActionManager<>(this.context, tracker);
        inflater = LayoutInflater.from(this.context);
    }

    private void scheduleTimeout() {
        // Posts the same timeoutGuard instance that cancelTimeout removes, so a dismissal can
        // cancel it.
        HandlerHolder.getHandler().postDelayed(timeoutGuard, TIMEOUT_DELAY);
    }

    private void cancelTimeout() {
        HandlerHolder.getHandler().removeCallbacks(timeoutGuard);
    }

    /**
     * Wrapped in GuardedRunnable with a tag and a message for an exception thrown while the
     * timeout fires.
     */
    public Runnable timeoutGuard = new GuardedRunnable(TAG, "Splash time guard exception:") {
        @Override
        public void execute() {
            onTimeout();
        }
    };

    private void onTimeout() {
        notifyAdDismissed();
    }

    public void release() {
        if (actionHandler != null) {
            actionHandler.release();
        }
        // With no context, a later showAd fails with ERROR_9000.
        context = null;
        cancelTimeout();
    }

    public void showAd(AdInfo adInfo, ViewGroup container, SplashAd.SplashAdListener listener) {
        AdLog.i(TAG, "showAd");
        showTime = System.currentTimeMillis();
        this.listener = listener;
        this.adInfo = adInfo;
        // Checked after the listener and ad are stored, so the failure reaches the new listener
        // and is reported under this ad.
        if (null == context) {
            notifyLoadFailed(AdErrorCode.ERROR_9000);
            return;
        }

        this.container = container;

        UiThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // With attachToRoot true the layout is added to the container and the
                    // container itself is returned, so the lookups below search it.
                    View rootView = inflater.inflate(R.layout.view_splash_ad, SplashAdUIController.this.container, true);
                    String url = SplashAdUIController.this.adInfo.getVideoCachePath();
                    // Without a cache path there is no image to show, so ERROR_3000 is reported
                    // and no handlers, fade or timeout are set up.
                    if (TextUtils.isEmpty(url)) {
                        reportLoadFailed(AdErrorCode.ERROR_3000);
                        return;
                    }
                    // BitmapFactory.decodeFile returns null for a file it cannot decode, which
                    // leaves the background empty rather than throwing.
                    Bitmap bitmap = BitmapFactory.decodeFile(url, new BitmapFactory.Options());
                    ((ImageView) rootView.findViewById(R.id.background)).setImageBitmap(bitmap);
                    ((TextView) rootView.findViewById(R.id.tv_adMark)).setText(SplashAdUIController.this.adInfo.getAdMark());
                    ((TextView) rootView.findViewById(R.id.title)).setText(SplashAdUIController.this.adInfo.getTitle());
                    ((TextView) rootView.findViewById(R.id.summary)).setText(SplashAdUIController.this.adInfo.getSummary());
                    // Skip tracks CLOSE and then takes the same dismiss path as the timeout.
                    rootView.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportAction(AnalyticsEventType.CLOSE);
                            onTimeout();
                        }
                    });
                    // A click is tracked, handled by the action manager, reported as onAdClick and
                    // then dismisses the ad.
                    rootView.findViewById(R.id.custom_area).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportAction(AnalyticsEventType.CLICK);
                            actionHandler.handleAdClick(SplashAdUIController.this.adInfo, null);
                            onAdClicked();
                        }
                    });
                    // Fading in is also what starts the timeout, so a failure before this point
                    // leaves no timeout running.
                    fadeInView(SplashAdUIController.this.container);
                    reportAction(AnalyticsEventType.VIEW);
                    onViewCreated();
                } catch (Exception e) {
                    AdLog.e(TAG, "showAd Exception:" + e.getMessage());
                    reportLoadFailed(AdErrorCode.ERROR_3001);
                    if (SplashAdUIController.this.listener != null) {
                        SplashAdUIController.this.listener.onAdRenderFailed();
                    }
                }
            }
        });
    }

    private void fadeInView(View container) {
        scheduleTimeout();
        this.container.setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(FADE_DURATION);
        container.startAnimation(animation);
    }

    private void fadeOutAndRemove() {
        // Cancelling here keeps the timeout from dismissing a second time after a skip or click.
        cancelTimeout();
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(FADE_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The views are removed only when the fade ends, so they stay visible while fading
                // out.
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
    }

    private void reportAction(AnalyticsEventType type) {
        track(type);
    }

    private void track(AnalyticsEventType type) {
        if (tracker != null) {
            tracker.track(type, adInfo);
        }
    }

    private void onAdClicked() {
        notifyAdClicked();
    }

    private void notifyAdClicked() {
        AdLog.i(TAG, "notifyAdClicked");
        if (null != listener) {
            listener.onAdClick();
        }
        notifyAdDismissed();
    }

    /**
     * onAdDismissed fires right after the fade starts, before the views are removed.
     */
    private void notifyAdDismissed() {
        AdLog.i(TAG, "notifyAdViewDismiss");
        fadeOutAndRemove();
        if (null != listener) {
            listener.onAdDismissed();
        }
    }

    private void onViewCreated() {
        notifyAdShown();
    }

    private void notifyAdShown() {
        AdLog.i(TAG, "notifyCreateViewSuccess");
        // Reports a successful load with the recorded show time before onAdShow reaches the
        // listener.
        AnalyticsReporter.report(adInfo.getAdKey(), adInfo, "LOAD", "load_success",
                showTime, "");
        if (null != listener) {
            listener.onAdShow();
        }
    }

    private void reportLoadFailed(AdErrorCode error) {
        notifyLoadFailed(error);
    }

    private void notifyLoadFailed(AdErrorCode error) {
        AdLog.e(TAG, "notifyLoadFailed error.code=" + error.code + ",error.msg=" + error.message);
        // adInfo is null only when showAd was given none
        if (adInfo != null) {
            AnalyticsReporter.report(adInfo.getAdKey(), adInfo, "LOAD", "create_view_fail",
                    showTime, "chameleonEngineCreateViewFailed");
        }
        // The listener hears the failure even when no ad was given, though no analytics report is
        // sent then.
        if (null != listener) {
            listener.onAdLoadFailed(error.code, error.message);
        }
    }
}
