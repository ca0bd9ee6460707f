/*
 * Shows an interstitial ad as a full-screen popup over the activity's content view and routes its
 * events. show inflates a template layout, starts decoding the ad image on a background executor
 * and attaches click handlers. It then creates the AdPopupWindow once and shows it centred on
 * android.R.id.content. The decoded image and the text fields are bound later on the main thread
 * through mainHandler. Popup show and close events, image taps and close taps go to the
 * interaction listener and to a tracker named mimosdk_adfeedback, and any failure during show
 * becomes ERROR_3001.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.action.AdActionManager;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.tracker.AdTracker;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.TemplateUtils;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsEventType;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsReporter;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;
import com.miui.zeus.mimo.sdk.view.popup.AdPopupWindow;

public class InterstitialUIController {
    public static final String TAG = "InterstitialUIController";
    public Activity activity;
    public AdInfo adInfo;
    /**
     * Shared with the action manager, so clicks handled there and the events tracked here go to
     * the same tracker.
     */
    public AdTracker feedbackTracker;
    /**
     * Created on the first show and reused afterwards; its window listener is set once, at
     * creation.
     */
    public AdPopupWindow popupWindow;
    /**
     * The activity's content root, looked up once and cached for later shows.
     */
    public View rootView;
    public View contentView;
    public InterstitialAd.InterstitialAdInteractionListener interactionListener;
    public AdActionManager actionManager;
    public Handler mainHandler;

    public InterstitialUIController(Activity activity) {
        this.activity = activity;
        this.feedbackTracker = new AdTracker<AdInfo>(activity, "mimosdk_adfeedback");
        this.actionManager = new AdActionManager(this.activity, feedbackTracker);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null ad reports a render failure to the listener stored by an earlier show, if there is
     * one, because this call's listener has not been stored yet.
     */
    public void show(AdInfo adInfo, InterstitialAd.InterstitialAdInteractionListener listener) {
        if (adInfo == null) {
            reportRenderFail();
            return;
        }
        this.adInfo = adInfo;
        this.interactionListener = listener;

        try {
            // The content view is inflated again on every show, before the popup exists, so click
            // handlers read the popup field only when a tap happens.
            prepareView();
            if (popupWindow == null) {
                popupWindow = new AdPopupWindow(activity);
                popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setOutsideDismiss(false);
                popupWindow.setOnWindowListener(new AdPopupWindow.PopupWindowListener() {
                    @Override
                    public void onShow(AdPopupWindow adPopupWindow) {
                        reportShown();
                        reportAnalytics(AnalyticsEventType.VIEW);
                    }

                    @Override
                    public void onClose(AdPopupWindow adPopupWindow) {
                        reportClosed();
                        reportAnalytics(AnalyticsEventType.CLOSE);
                    }
                });
            }
            if (rootView == null) {
                rootView = activity.findViewById(android.R.id.content);
            }
            // The popup is shown only when both the anchor and the inflated content exist;
            // otherwise it reports ERROR_3001.
            if (rootView != null && contentView != null) {
                popupWindow.setAdContentView(contentView);
                popupWindow.showAt(rootView, Gravity.CENTER, 0, 0);
            } else {
                reportRenderFail();
            }
        } catch (Exception e) {
            reportRenderFail();
            AdLog.e(TAG, e.getMessage());
        }

    }

    private void prepareView() {
        inflateView();
        bindClickListeners();
    }

    private void inflateView() {
        int layoutId = TemplateUtils.getLayoutId(adInfo.getTemplateId());
        // TemplateUtils returning 0 means the template has no layout, so the horizontal layout is
        // used instead.
        if (layoutId == 0) {
            layoutId = R.layout.view_interstitial_horizontal;
        }
        // Inflated without a parent; the popup attaches it through setAdContentView.
        contentView = LayoutInflater.from(activity).inflate(layoutId, null);
        String imagePath = adInfo.getLocalResourcePath();
        if (!TextUtils.isEmpty(imagePath)) {
            // The image file is decoded off the main thread, and binding happens later in
            // bindAdContent.
            ExecutorHolder.executor.submit(() -> loadImage(imagePath));
        } else {
            // A missing image path ends show, which reports a render failure.
            throw new IllegalStateException("No image for " + adInfo.getAdKey());
        }
    }

    private void loadImage(String path) {
        // BitmapFactory.decodeFile returns null if the file cannot be decoded, and that null is
        // posted on to bindAdContent.
        Bitmap bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        mainHandler.post(() -> bindAdContent(bitmap));
    }

    /**
     * Each text view is null-checked because templates may leave some out; the picture view is
     * used without a check.
     */
    private void bindAdContent(Bitmap bitmap) {
        ImageView adImageView = contentView.findViewById(R.id.ad_picture_view);
        TextView adMark = contentView.findViewById(R.id.tv_adMark);
        TextView actionBtn = contentView.findViewById(R.id.download_btn);
        TextView descView = contentView.findViewById(R.id.summary);
        TextView brandText = contentView.findViewById(R.id.brand);
        if (adMark != null) {
            adMark.setText(adInfo.getAdMark());
        }
        if (actionBtn != null) {
            actionBtn.setText(adInfo.getButtonText());
        }
        if (descView != null) {
            descView.setText(adInfo.getSummary());
        }
        if (brandText != null) {
            brandText.setText(adInfo.getBrand());
        }
        adImageView.setImageBitmap(bitmap);
    }

    /**
     * An image tap runs the ad action, tracks CLICK, notifies the listener, then cancels the popup
     * if it is showing; the close button only cancels the popup.
     */
    private void bindClickListeners() {
        View imageLayout = contentView.findViewById(R.id.ad_image_layout);
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionManager.handleAdClick(adInfo, null);
                reportAnalytics(AnalyticsEventType.CLICK);
                reportClick();
                if (popupWindow.isWindowShowing()) {
                    popupWindow.cancel();
                }
            }
        });

        View closeButton = contentView.findViewById(R.id.close_img);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isWindowShowing()) {
                    popupWindow.cancel();
                }
            }
        });
    }

    /**
     * Each popup show also sends a load_success analytics report, with the current time as its
     * start time.
     */
    private void reportShown() {
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
        AnalyticsReporter.report(adInfo.getPlacementId(), adInfo, "LOAD", "load_success",
                System.currentTimeMillis(), "");
    }

    private void reportAnalytics(AnalyticsEventType eventType) {
        feedbackTracker.track(eventType, adInfo);
    }

    private void reportClosed() {
        if (interactionListener != null) {
            interactionListener.onAdClosed();
        }
    }

    private void reportClick() {
        if (interactionListener != null) {
            interactionListener.onAdClick();
        }
    }

    private void reportRenderFail() {
        if (interactionListener != null) {
            AdErrorCode errorCode = AdErrorCode.ERROR_3001;
            interactionListener.onRenderFail(errorCode.code, errorCode.message);
        }
    }

    /**
     * Removing every pending main-handler post drops an image binding that has not run yet; the
     * activity reference is cleared.
     */
    public void release() {
        if (actionManager != null) {
            actionManager.release();
        }
        activity = null;
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }
}
