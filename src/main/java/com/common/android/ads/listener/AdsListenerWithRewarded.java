package com.common.android.ads.listener;

/**
 * An AdsListener that also hears the reward of a rewarded video.
 */
public interface AdsListenerWithRewarded extends AdsListener {
    /**
     * This carries the reward's name and amount, together with whether the video was skipped.
     */
    void onRewarded(String name, int amount, boolean skipped);
}
