package com.common.android.ads;

import android.content.Context;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.ads.platform.multiple.MkMultipleRewards;

/**
 * Sets up the ad types the app asks for, each through its MkMultiple* class.
 */
public class AdsManager {
    /**
     * These are bit flags, each a distinct power of two, so they can be OR-ed: BANNER |
     * INTERSTITIAL is 5. The value 8 is skipped.
     */
    public static final int BANNER = 1;
    public static final int RECT = 2;
    public static final int INTERSTITIAL = 4;
    public static final int REWARDED = 16;

    private static AdsManager instance;
    private Context context;

    private AdsManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first call is kept.
     */
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * types is a bit set of BANNER, RECT, INTERSTITIAL and REWARDED; each chosen type gets the debug
     * flag, the context as ads analytics listener when it is one, and its first load.
     */
    public void setup(int types, boolean debug) {
        // This is null when the context does not implement AdsAnalyticsListener, and each type
        // then gets null as its listener.
        AdsAnalyticsListener analyticsListener = context instanceof AdsAnalyticsListener
                ? (AdsAnalyticsListener) context : null;
        // Each test stands alone, so any mix of flags sets up several types. A types of 0 sets up
        // none, and other bits are ignored.
        if ((types & BANNER) == BANNER) {
            MkMultipleBanners banners = MkMultipleBanners.getInstance(context);
            banners.setDebug(debug);
            banners.setAdsAnalyticsListener(analyticsListener);
            // preload comes after the debug flag and listener are set, so the first load already
            // uses them.
            banners.preload();
        }
        if ((types & RECT) == RECT) {
            MkMultipleRects rects = MkMultipleRects.getInstance(context);
            rects.setDebug(debug);
            rects.setAdsAnalyticsListener(analyticsListener);
            rects.preload();
        }
        if ((types & INTERSTITIAL) == INTERSTITIAL) {
            MkMultipleInterstitials interstitials = MkMultipleInterstitials.getInstance(context);
            interstitials.setDebug(debug);
            interstitials.setAdsAnalyticsListener(analyticsListener);
            interstitials.preload();
        }
        if ((types & REWARDED) == REWARDED) {
            MkMultipleRewards rewards = MkMultipleRewards.getInstance(context);
            rewards.setDebug(debug);
            rewards.setAdsAnalyticsListener(analyticsListener);
            rewards.preload();
        }
    }
}
