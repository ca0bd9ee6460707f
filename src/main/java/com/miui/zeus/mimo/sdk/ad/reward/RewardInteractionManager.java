/*
 * Shares rewarded-video listeners through one process-wide map keyed by ad key. The code that
 * starts playback stores a listener with setListener, and RewardVideoAdActivity fetches it in
 * onCreate, so the listener does not go through the intent.
 */
package com.miui.zeus.mimo.sdk.ad.reward;

import com.miui.zeus.mimo.sdk.RewardVideoAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a rewarded video's interaction listener, by ad key, to the activity that shows it.
 */
public class RewardInteractionManager {
    private static final RewardInteractionManager INSTANCE = new RewardInteractionManager();

    /**
     * ConcurrentHashMap rejects null keys and values, so setListener with a null ad key or a null
     * listener throws.
     */
    public Map<String, RewardVideoAd.RewardVideoInteractionListener> listeners = new ConcurrentHashMap<>();

    public static RewardInteractionManager getInstance() {
        return INSTANCE;
    }

    public RewardVideoAd.RewardVideoInteractionListener getListener(String adKey) {
        return listeners.get(adKey);
    }

    public void setListener(String adKey, RewardVideoAd.RewardVideoInteractionListener listener) {
        listeners.put(adKey, listener);
    }

    /**
     * Drops every stored listener, not only one ad's.
     */
    public void clear() {
        listeners.clear();
    }
}
