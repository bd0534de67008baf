package com.common.android.ads.platform;

import com.common.android.analyticscenter.AnalyticsCenter;

/**
 * Hands the single ad units' events (request, load, show, click) on to analytics.
 */
public class AdsMsg {
    /**
     * This is a static pass-through that holds no state; adId names the unit the event belongs to.
     */
    public static void sendAdsEvent(String event, String adId) {
        AnalyticsCenter.getInstace().sendAdsEvents(event, adId);
    }
}
