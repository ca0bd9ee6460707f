/*
 * Loads splash ads into a FrameLayout through SplashAdImpl against the local AdServer. It checks
 * the listener order, the rendered views, skipping, clicking, and the ad dismissing itself after
 * SplashAdUIController.TIMEOUT_DELAY on the fake clock. It also checks failures for an unknown
 * placement, a failed resource, reuse after release, and a release during the download.
 */
package com.miui.zeus.mimo.sdk.ad.splash;

import static com.miui.zeus.mimo.sdk.TestSupport.events;
import static com.miui.zeus.mimo.sdk.TestSupport.record;
import static com.miui.zeus.mimo.sdk.TestSupport.runTasksUntil;
import static com.miui.zeus.mimo.sdk.TestSupport.waitFor;
import static com.miui.zeus.mimo.sdk.TestSupport.waitForReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.SplashAd;
import com.miui.zeus.mimo.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdImplTest {
    private Activity activity;
    private FrameLayout container;
    private final List<String> events = events();

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.startActivity();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /**
     * Every shown splash must report exactly onAdLoaded and then onAdShow, in that order.
     */
    private SplashAdImpl loadShown(String placementId) throws Exception {
        SplashAdImpl ad = new SplashAdImpl(activity);
        ad.load(container, placementId, record(SplashAd.SplashAdListener.class, events));
        waitFor(() -> events.contains("onAdShow"));
        assertEquals("[onAdLoaded, onAdShow]", events.toString());
        return ad;
    }

    private void idleFor(long millis) {
        // Advances the main looper's fake clock, running the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadShowSkip() throws Exception {
        loadShown("splash");
        assertNotNull(((ImageView) container.findViewById(R.id.background)).getDrawable());
        assertEquals("Blue Sky Airlines", ((TextView) container.findViewById(R.id.title)).getText().toString());
        waitForReport("/track", "type=VIEW", "adKey=splash-1");
        waitForReport("/analytics", "action=load_success", "adKey=splash-1");

        // Skipping must dismiss the ad and send a CLOSE report, with no click.
        container.findViewById(R.id.skip).performClick();
        assertEquals("[onAdLoaded, onAdShow, onAdDismissed]", events.toString());
        waitForReport("/track", "type=CLOSE", "adKey=splash-1");
    }

    @Test
    public void clickOpensLandingPage() throws Exception {
        loadShown("splash");
        container.findViewById(R.id.custom_area).performClick();
        // A click on the custom area both reports the click and dismisses the splash.
        assertEquals("[onAdLoaded, onAdShow, onAdClick, onAdDismissed]", events.toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/fly", intent.getDataString());
        waitForReport("/track", "type=CLICK", "adKey=splash-1");
    }

    @Test
    public void dismissesItselfAndFails() throws Exception {
        SplashAdImpl ad = loadShown("splash");
        // Halfway through the timeout nothing changes; the next idleFor brings the total to one
        // and a half times the delay.
        idleFor(SplashAdUIController.TIMEOUT_DELAY / 2);
        assertEquals("[onAdLoaded, onAdShow]", events.toString());
        // Past the timeout and its fade-out.
        idleFor(SplashAdUIController.TIMEOUT_DELAY);
        assertEquals("[onAdLoaded, onAdShow, onAdDismissed]", events.toString());
        assertEquals(0, container.getChildCount());
        // When it dismisses itself, the ad removes its views and hides the container.
        assertEquals(View.GONE, container.getVisibility());

        // Released: the cached ad loads, but cannot be shown without a context.
        ad.release();
        events.clear();
        ad.load(container, "splash", record(SplashAd.SplashAdListener.class, events));
        // Two callbacks are awaited, because loading still succeeds before showing fails.
        waitFor(() -> events.size() == 2);
        assertEquals("[onAdLoaded, onAdLoadFailed [9000, Released, no context]]", events.toString());

        events.clear();
        new SplashAdImpl(activity).load(container, "unknown", record(SplashAd.SplashAdListener.class, events));
        waitFor(() -> !events.isEmpty());
        assertEquals("[onAdLoadFailed [2001, No ad returned]]", events.toString());

        events.clear();
        new SplashAdImpl(activity).load(container, "missing", record(SplashAd.SplashAdListener.class, events));
        waitFor(() -> !events.isEmpty());
        assertEquals("[onAdLoadFailed [3000, Resource download failed]]", events.toString());
    }

    @Test
    public void releaseWhileDownloadingEndsTheLoad() throws Exception {
        SplashAdImpl ad = new SplashAdImpl(activity);
        ad.load(container, "missing", record(SplashAd.SplashAdListener.class, events));
        // Unlike the reward test, release follows the listener's registration at once, with no
        // sleep in between.
        runTasksUntil(() -> ad.resourceListener != null);
        ad.release();
        Thread.sleep(500);
        // idleFor(0) runs the tasks already due without moving the clock, flushing any late
        // callback.
        idleFor(0);
        assertEquals("[]", events.toString());
    }
}
