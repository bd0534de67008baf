package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * Hears the state of each kind of ad.
 */
public interface AdsListener {
    void onAdsLoaded(AdType adType);

    /**
     * errorCode is one AdsErrorCode value naming why this ad type failed.
     */
    void onAdsFailed(AdType adType, AdsErrorCode errorCode);

    void onAdsExpanded(AdType adType);

    void onAdsCollapsed(AdType adType);

    void onAdsClicked(AdType adType);
}
