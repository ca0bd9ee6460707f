/*
 * Loads an interstitial, shows it by setting an interaction listener in onAdLoadSuccess, taps the
 * ad and releases it, printing every callback. Nothing here calls TestSupport.startServer, so an
 * AdServer must already listen where ad.server.url points, unless an earlier test in the same JVM
 * set that property.
 */
package com.miui.zeus.mimo.sdk.example;

import static com.miui.zeus.mimo.sdk.TestSupport.waitFor;

import android.app.Activity;

import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.ad.interstitial.InterstitialAdImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an Activity loads an interstitial from the ad server (ad.server.url,
 * http://localhost:8080 by default), shows it, and prints each callback it hears. Robolectric
 * plays the device; the user's tap on the ad is simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialExample {
    /**
     * Set by onAdShow and polled by waitFor, which ends the wait.
     */
    private boolean shown;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdImpl interstitial = new InterstitialAdImpl(activity);
        interstitial.loadAd("interstitial", new InterstitialAd.InterstitialAdLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                System.out.println("onAdLoadSuccess");
                // Setting this listener once the load succeeds is what makes the interstitial
                // show.
                interstitial.setInteractionListener(new InterstitialAd.InterstitialAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        System.out.println("onAdShow");
                        shown = true;
                    }

                    @Override
                    public void onAdClick() {
                        System.out.println("onAdClick");
                    }

                    @Override
                    public void onAdClosed() {
                        System.out.println("onAdClosed");
                    }

                    @Override
                    public void onRenderFail(int errorCode, String errorMsg) {
                        System.out.println("onRenderFail " + errorCode + " " + errorMsg);
                    }
                });
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {
                System.out.println("onAdLoadFailed " + errorCode + " " + errorMsg);
            }
        });
        // If the server cannot be reached, only onAdLoadFailed is printed, shown stays false, and
        // waitFor fails after about ten seconds.
        waitFor(() -> shown);
        // Tapping the ad's image layout opens the landing page and closes the popup, so onAdClick
        // and onAdClosed are printed.
        interstitial.uiController.contentView.findViewById(R.id.ad_image_layout).performClick();
        interstitial.release();
    }
}
