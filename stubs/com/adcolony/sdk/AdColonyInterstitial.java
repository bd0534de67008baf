// Stand-in for the AdColony SDK (an ad service): a filled video. show() opens it, grants a reward
// of 1 named by its zone and closes it, on the main looper.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdColonyInterstitial {
    private static final String TAG = "AdColonyInterstitial";
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public boolean isExpired() {
        return shown;
    }

    public boolean show() {
        Log.i(TAG, "show " + zoneId);
        if (shown) {
            return false;
        }
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                if (rewardListener != null) {
                    rewardListener.onReward(new AdColonyReward(zoneId, zoneId, 1, true));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }

    /**
     * This only logs, whereas the real AdColony frees the ad.
     */
    public boolean destroy() {
        Log.i(TAG, "destroy " + zoneId);
        return true;
    }
}
