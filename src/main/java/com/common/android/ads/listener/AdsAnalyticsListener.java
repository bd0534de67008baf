package com.common.android.ads.listener;

import java.util.HashMap;

/**
 * Hears ad analytics events as a map with the keys Category, Action and Label.
 */
public interface AdsAnalyticsListener {
    /**
     * Keys are case-sensitive: exactly Category, Action and Label, as BaseInterstitial puts them.
     */
    void onAdsAnalytics(HashMap<String, Object> param);
}
