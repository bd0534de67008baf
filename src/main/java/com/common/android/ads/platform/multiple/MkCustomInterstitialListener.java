package com.common.android.ads.platform.multiple;

/**
 * Hears what happens to each SingleInterstitial, so that MkMultipleInterstitials can pick the next
 * unit to load.
 */
public interface MkCustomInterstitialListener {
    void onInterstitialAdLoaded(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpened(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial);

    void onInterstitialAdClosed(SingleInterstitial singleInterstitial);

    void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial);

    /**
     * The failing unit itself is passed along with errMsg, so the caller can tell which one failed
     * and pick another.
     */
    void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg);
}
