/*
 * onCreate reads the ad, looks up its listener by ad key and starts the cached video at once. On
 * completion the listener hears onReward and the end card replaces the video and the cover. A
 * click on the custom area opens the landing page and tracks CLICK. The close button tracks CLOSE,
 * tells the listener and finishes the activity. Every listener call is skipped when nothing was
 * stored for the key.
 */
package com.miui.zeus.mimo.sdk.ad.reward;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.RewardVideoAd;
import com.miui.zeus.mimo.sdk.action.AdActionManager;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.tracker.AdTracker;
import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.analytics.AnalyticsEventType;

/**
 * Plays a loaded rewarded video from the cache: the cover until the video starts, then the video,
 * then the end card. The ad comes in extra key_baseadinfo, its listener from
 * RewardInteractionManager.
 */
public class RewardVideoAdActivity extends Activity {
    public static final String TAG = "RewardVideoAdActivity";

    public AdInfo adInfo;
    public RewardVideoAd.RewardVideoInteractionListener listener;
    public AdTracker<AdInfo> tracker;
    public AdActionManager<AdInfo> actionManager;
    public VideoView videoView;
    public ImageView coverView;
    public ImageView endCardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);
        // The extra must hold an AdInfo; the next line reads its key.
        adInfo = (AdInfo) getIntent().getSerializableExtra("key_baseadinfo");
        // May be null when nothing was stored under this key, and every use below checks for that.
        listener = RewardInteractionManager.getInstance().getListener(adInfo.getAdKey());
        // One tracker per activity; its name goes into each tracking request.
        tracker = new AdTracker<>(this, "mimosdk_adfeedback");
        actionManager = new AdActionManager<>(this, tracker);

        coverView = findViewById(R.id.cover);
        // decodeFile gives null for a missing or unreadable file, which leaves the cover empty.
        coverView.setImageBitmap(BitmapFactory.decodeFile(adInfo.coverCachePath));
        endCardView = findViewById(R.id.end_card);
        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(player -> coverView.setVisibility(View.GONE));
        videoView.setOnCompletionListener(player -> onVideoComplete());
        videoView.setVideoPath(adInfo.getVideoCachePath());
        videoView.start();

        findViewById(R.id.custom_area).setOnClickListener(v -> onAdClick());
        findViewById(R.id.close_btn).setOnClickListener(v -> onClose());

        // The VIEW event and onAdShow fire when the activity is created, before the video has
        // actually begun to play.
        tracker.track(AnalyticsEventType.VIEW, adInfo);
        if (listener != null) {
            listener.onAdShow();
        }
    }

    private void onVideoComplete() {
        AdLog.i(TAG, "Video completed");
        if (listener != null) {
            // The reward goes out only when the video reaches its end, and before the end card
            // shows; closing early gives no reward.
            listener.onReward();
        }
        videoView.setVisibility(View.GONE);
        coverView.setVisibility(View.GONE);
        endCardView.setImageBitmap(BitmapFactory.decodeFile(adInfo.endCardCachePath));
        endCardView.setVisibility(View.VISIBLE);
    }

    private void onAdClick() {
        actionManager.handleAdClick(adInfo, null);
        tracker.track(AnalyticsEventType.CLICK, adInfo);
        if (listener != null) {
            listener.onAdClick();
        }
    }

    private void onClose() {
        tracker.track(AnalyticsEventType.CLOSE, adInfo);
        if (listener != null) {
            listener.onAdDismissed();
        }
        finish();
    }
}
