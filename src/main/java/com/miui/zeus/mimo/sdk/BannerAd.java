/*
 * Callbacks a banner's host hears when the banner renders or fails to, shows, is clicked and is
 * dismissed.
 */
package com.miui.zeus.mimo.sdk;

public class BannerAd {

    public interface BannerInteractionListener {
        void onRenderSuccess();

        void onRenderFail(int errorCode, String errorMsg);

        void onAdShow();

        void onAdClick();

        void onAdDismiss();
    }
}
