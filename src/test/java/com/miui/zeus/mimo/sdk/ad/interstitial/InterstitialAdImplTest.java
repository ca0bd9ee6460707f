/*
 * Loads interstitials through InterstitialAdImpl from the local AdServer and checks the recorded
 * listener calls, the popup's views, the click intent and the reports. The failure test covers an
 * unknown placement, an ad whose resource fails, and an empty AdInfo passed straight to
 * InterstitialUIController.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import static com.miui.zeus.mimo.sdk.TestSupport.events;
import static com.miui.zeus.mimo.sdk.TestSupport.record;
import static com.miui.zeus.mimo.sdk.TestSupport.waitFor;
import static com.miui.zeus.mimo.sdk.TestSupport.waitForReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdImplTest {
    private Activity activity;
    private final List<String> events = events();

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.startActivity();
    }

    @Test
    public void loadShowClickClose() throws Exception {
        InterstitialAdImpl ad = new InterstitialAdImpl(activity);
        ad.loadAd("interstitial", record(InterstitialAd.InterstitialAdLoadListener.class, events));
        waitFor(() -> events.contains("onAdLoadSuccess"));

        // No show call is made; setting the interaction listener after a successful load is what
        // shows the ad here.
        ad.setInteractionListener(record(InterstitialAd.InterstitialAdInteractionListener.class, events));
        InterstitialUIController ui = ad.uiController;
        // Waits until the picture view holds a decoded bitmap, so the checks below see a fully
        // rendered popup.
        waitFor(() -> ((ImageView) ui.contentView.findViewById(R.id.ad_picture_view)).getDrawable() instanceof BitmapDrawable);
        assertEquals("[onAdLoadSuccess, onAdShow]", events.toString());
        assertEquals("Leaf Co.", ((TextView) ui.contentView.findViewById(R.id.brand)).getText().toString());
        waitForReport("/track", "type=VIEW", "adKey=interstitial-1");
        waitForReport("/analytics", "action=load_success", "adKey=interstitial-1");

        // One tap must open the landing page with ACTION_VIEW from the Activity itself, report
        // onAdClick then onAdClosed, and dismiss the popup window.
        ui.contentView.findViewById(R.id.ad_image_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/tea", intent.getDataString());
        assertEquals("[onAdLoadSuccess, onAdShow, onAdClick, onAdClosed]", events.toString());
        assertFalse(ui.popupWindow.isWindowShowing());
        waitForReport("/track", "type=CLICK", "adKey=interstitial-1");
        waitForReport("/track", "type=CLOSE", "adKey=interstitial-1");
    }

    @Test
    public void loadFailsWithoutAdOrImage() throws Exception {
        new InterstitialAdImpl(activity).loadAd("unknown", record(InterstitialAd.InterstitialAdLoadListener.class, events));
        waitFor(() -> !events.isEmpty());
        // remove rather than get, so the list is empty before the next load's waitFor.
        assertEquals("onAdLoadFailed [2001, No ad returned]", events.remove(0));

        new InterstitialAdImpl(activity).loadAd("missing", record(InterstitialAd.InterstitialAdLoadListener.class, events));
        waitFor(() -> !events.isEmpty());
        assertEquals("onAdLoadFailed [3000, Resource download failed]", events.get(0));

        events.clear();
        InterstitialUIController ui = new InterstitialUIController(activity);
        // An empty AdInfo must fail rendering with 3001, and the popup window is never created, so
        // popupWindow stays null.
        ui.show(new AdInfo(), record(InterstitialAd.InterstitialAdInteractionListener.class, events));
        // Runs whatever the show call queued on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onRenderFail [3001, Render failed]]", events.toString());
        assertNull(ui.popupWindow);
    }
}
