/*
 * Callbacks for a rewarded video: loading success or failure with a code and message, then show,
 * click, reward and dismissal while it plays.
 */
package com.miui.zeus.mimo.sdk;

public class RewardVideoAd {

    public interface RewardVideoLoadListener {
        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String errorMsg);
    }

    public interface RewardVideoInteractionListener {
        void onAdShow();

        void onAdClick();

        /** The video played to its end. */
        void onReward();

        void onAdDismissed();
    }
}
