/*
 * Loads a rewarded video from the local AdServer and plays it in RewardVideoAdActivity.
 * Robolectric only records the Activity started by show, so the test builds the player from the
 * captured intent. The other tests check load failures, a load after release, and a release during
 * the download.
 */
package com.miui.zeus.mimo.sdk.ad.reward;

import static com.miui.zeus.mimo.sdk.TestSupport.events;
import static com.miui.zeus.mimo.sdk.TestSupport.record;
import static com.miui.zeus.mimo.sdk.TestSupport.runTasksUntil;
import static com.miui.zeus.mimo.sdk.TestSupport.waitFor;
import static com.miui.zeus.mimo.sdk.TestSupport.waitForReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.RewardVideoAd;
import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdImplTest {
    private Activity activity;
    private final List<String> events = events();

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.startActivity();
    }

    @Test
    public void loadShowRewardClickClose() throws Exception {
        RewardVideoAdImpl ad = new RewardVideoAdImpl(activity);
        ad.load("reward", record(RewardVideoAd.RewardVideoLoadListener.class, events));
        waitFor(() -> events.contains("onAdLoadSuccess"));
        ad.show(record(RewardVideoAd.RewardVideoInteractionListener.class, events));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // show hands the ad to the player inside the intent, under "key_baseadinfo", with the
        // video already cached on disk.
        AdInfo adInfo = (AdInfo) intent.getSerializableExtra("key_baseadinfo");
        assertTrue(adInfo.getVideoCachePath().endsWith("reward.mp4"));
        // The listener given to show receives onAdShow only once this player Activity is set up.
        RewardVideoAdActivity player = Robolectric.buildActivity(RewardVideoAdActivity.class, intent).setup().get();
        assertEquals("[onAdLoadSuccess, onAdShow]", events.toString());
        VideoView videoView = player.findViewById(R.id.video_view);
        // The VideoView must play the cached file's path, not the remote URL.
        assertEquals(adInfo.getVideoCachePath(), shadowOf(videoView).getVideoPath());
        waitForReport("/track", "type=VIEW", "adKey=reward-1");

        // Robolectric's VideoView never plays, so completion is simulated by hand with a null
        // MediaPlayer; the completion handler must not rely on its argument.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals("[onAdLoadSuccess, onAdShow, onReward]", events.toString());
        // Completion alone must grant onReward and show the end card.
        assertEquals(View.VISIBLE, player.findViewById(R.id.end_card).getVisibility());

        player.findViewById(R.id.custom_area).performClick();
        assertEquals("https://example.com/puzzle", shadowOf(player).getNextStartedActivity().getDataString());
        player.findViewById(R.id.close_btn).performClick();
        // A click must open the landing page from the player, and the close button must report
        // onAdDismissed and finish the player Activity.
        assertEquals("[onAdLoadSuccess, onAdShow, onReward, onAdClick, onAdDismissed]", events.toString());
        assertTrue(player.isFinishing());
        waitForReport("/track", "type=CLICK", "adKey=reward-1");
        waitForReport("/track", "type=CLOSE", "adKey=reward-1");
    }

    @Test
    public void loadFailsWithoutAdOrFilesAndAfterRelease() throws Exception {
        RewardVideoAdImpl ad = new RewardVideoAdImpl(activity);
        ad.load("missing", record(RewardVideoAd.RewardVideoLoadListener.class, events));
        waitFor(() -> !events.isEmpty());
        assertEquals("onAdLoadFailed [3000, Resource download failed]", events.get(0));

        events.clear();
        new RewardVideoAdImpl(activity).load("nocover", record(RewardVideoAd.RewardVideoLoadListener.class, events));
        waitFor(() -> !events.isEmpty());
        // The full list is compared, so exactly one failure callback is allowed.
        assertEquals("[onAdLoadFailed [3000, Resource download failed]]", events.toString());

        events.clear();
        new RewardVideoAdImpl(activity).load("unknown", record(RewardVideoAd.RewardVideoLoadListener.class, events));
        waitFor(() -> !events.isEmpty());
        assertEquals("[onAdLoadFailed [2001, No ad returned]]", events.toString());

        events.clear();
        ad.release();
        ad.load("reward", record(RewardVideoAd.RewardVideoLoadListener.class, events));
        // Checked without waiting: after release, load must fail at once, with no request made.
        assertEquals("[onAdLoadFailed [9000, Released, no context]]", events.toString());
    }

    @Test
    public void releaseWhileDownloadingEndsTheLoad() throws Exception {
        RewardVideoAdImpl ad = new RewardVideoAdImpl(activity);
        ad.load("missing", record(RewardVideoAd.RewardVideoLoadListener.class, events));
        // Steps the looper one task at a time until the resource download listener is registered,
        // then gives the download 200 ms to run.
        runTasksUntil(() -> ad.resourceListener != null);
        Thread.sleep(200);
        ad.release();
        // Waits and then drains the looper so that any late success or failure would be recorded;
        // release must silence both.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", events.toString());
    }
}
