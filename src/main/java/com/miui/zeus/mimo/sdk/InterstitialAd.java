/*
 * Two callback sets for an interstitial: one hears whether loading worked, with a code and message
 * on failure; the other hears showing, clicks, closing and render failures.
 */
package com.miui.zeus.mimo.sdk;

public class InterstitialAd {

    public interface InterstitialAdLoadListener {
        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String errorMsg);
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();

        void onRenderFail(int errorCode, String errorMsg);
    }
}
