package com.common.android.ads;

/**
 * The kinds of ads, as reported to AdsListener.
 */
public enum AdType {
    /**
     * Each value names one ad format, passed to every AdsListener callback.
     */
    AdTypeBannerAds,
    AdTypeInterstitialAds,
    AdTypeRectAds,
    AdTypeRewardedAds
}
