/*
 * Drives BannerUIController in Robolectric with ads fetched from the local AdServer, shown in a
 * FrameLayout set as the Activity's content. Each test checks the recorded listener calls and
 * their order, the container's children, the started intents and the report lines that the server
 * received.
 */
package com.miui.zeus.mimo.sdk.ad.banner;

import static com.miui.zeus.mimo.sdk.TestSupport.events;
import static com.miui.zeus.mimo.sdk.TestSupport.record;
import static com.miui.zeus.mimo.sdk.TestSupport.waitFor;
import static com.miui.zeus.mimo.sdk.TestSupport.waitForReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.BannerAd;
import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.tracker.AdTracker;
import com.miui.zeus.mimo.sdk.view.ExposureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerUIControllerTest {
    private Activity activity;
    private FrameLayout container;
    private BannerUIController controller;
    private final List<String> events = events();

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.startActivity();
        container = new FrameLayout(activity);
        activity.setContentView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200));
        // The tracker name "mimosdk_banner" comes back as name=mimosdk_banner in the VIEW report
        // checked below.
        controller = new BannerUIController(activity, new AdTracker<>(activity, "mimosdk_banner"));
    }

    @SuppressWarnings("unchecked")
    private List<AdInfo> requestAds(String placementId) throws Exception {
        // Every placement passed here is expected to succeed; on failure, request returns an error
        // code, and this cast throws ClassCastException.
        return (List<AdInfo>) TestSupport.request(placementId, 2);
    }

    private String bannerTitle() {
        // The banner is child 0 of the container; the ExposureView that the controller adds is
        // child 1.
        return ((TextView) container.getChildAt(0).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showExposeClickClose() throws Exception {
        controller.showBanner(requestAds("banner").get(0), container, record(BannerAd.BannerInteractionListener.class, events));
        waitFor(() -> events.contains("onRenderSuccess"));
        assertEquals("Sunny Lemonade", bannerTitle());
        assertTrue(container.getChildAt(1) instanceof ExposureView);
        waitForReport("/analytics", "action=load_success", "adKey=banner-1");

        // Moves the fake clock ahead one second; only after that must onAdShow have fired and a
        // VIEW report been sent, so exposure waits for time to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[onRenderSuccess, onAdShow]", events.toString());
        waitForReport("/track", "name=mimosdk_banner", "type=VIEW", "adKey=banner-1");

        View banner = container.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap; the CLICK report must carry that
        // point as x=30 and y=40.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is read from the Application, not the Activity, and the Android rule that a
        // start from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK is asserted below.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/lemonade", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitForReport("/track", "type=CLICK", "adKey=banner-1", "x=30", "y=40");

        // Closing must call onAdDismiss and remove both the banner and the ExposureView.
        banner.findViewById(R.id.close_img).performClick();
        assertEquals("[onRenderSuccess, onAdShow, onAdClick, onAdDismiss]", events.toString());
        assertEquals(0, container.getChildCount());
        waitForReport("/track", "type=CLOSE", "adKey=banner-1");
    }

    @Test
    public void renderAdSwitchesToNextAd() throws Exception {
        List<AdInfo> ads = requestAds("banner");
        controller.showBanner(ads.get(0), container, record(BannerAd.BannerInteractionListener.class, events));
        waitFor(() -> events.contains("onRenderSuccess"));
        controller.renderAd(ads.get(1));
        waitFor(() -> "Grape Soda".equals(bannerTitle()));
        // After a second of fake time, the new banner must be settled at translationX 0, the old
        // one gone, leaving two children, and bannerView pointing at the shown child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, container.getChildCount());
        assertEquals(0f, container.getChildAt(0).getTranslationX(), 0f);
        assertTrue(controller.bannerView == container.getChildAt(0));
    }

    @Test
    public void renderFailsWithoutAdOrImage() throws Exception {
        controller.showBanner(null, container, record(BannerAd.BannerInteractionListener.class, events));
        // Asserted with no waiting, so a null ad must be reported during the showBanner call
        // itself.
        assertEquals("[onRenderFail [2001, No ad returned]]", events.toString());

        events.clear();
        controller.showBanner(requestAds("missing").get(0), container, record(BannerAd.BannerInteractionListener.class, events));
        waitFor(() -> !events.isEmpty());
        // The ad arrives but its resource cannot be fetched, and that must end in a single
        // onRenderFail rather than a shown banner.
        assertEquals("[onRenderFail [3000, Resource download failed]]", events.toString());
    }
}
