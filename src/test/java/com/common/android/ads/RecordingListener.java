/*
 * Keeps each ad callback as one string in arrival order, such as "loaded AdTypeBannerAds", so that
 * tests can compare or search the events list directly.
 */
package com.common.android.ads;

import com.common.android.ads.listener.AdsListenerWithRewarded;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what an ad reports, one line an event.
 */
public class RecordingListener implements AdsListenerWithRewarded {
    public final List<String> events = new ArrayList<>();

    @Override
    public void onAdsLoaded(AdType adType) {
        events.add("loaded " + adType);
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode errorCode) {
        events.add("failed " + adType + " " + errorCode);
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        events.add("expanded " + adType);
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        events.add("collapsed " + adType);
    }

    @Override
    public void onAdsClicked(AdType adType) {
        events.add("clicked " + adType);
    }

    @Override
    public void onRewarded(String name, int amount, boolean skipped) {
        // The reward line has the form "rewarded <name> <amount> <skipped>", for example "rewarded
        // zone_a 1 false".
        events.add("rewarded " + name + " " + amount + " " + skipped);
    }
}
