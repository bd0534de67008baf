package com.common.android.ads.platform.multiple;

/**
 * Hears what happens to each SingleReward, by its vendor code, so that MkMultipleRewards can fall
 * back to another vendor.
 */
public interface MkCustomRewardedVideoListener {
    /**
     * Callbacks name the unit only by its int vendor code, never by a SingleReward object.
     */
    void onRewardedVideoAdLoaded(int adVendor);

    void onRewardedVideoAdOpened(int adVendor);

    void onRewardedVideoAdOpenedFailed(int adVendor);

    void onRewardedVideoAdClosed(int adVendor);

    void onRewardedVideoAdLeftApplication(int adVendor);

    void onRewardedVideoAdFailedToLoad(int adVendor, String errMsg);
}
