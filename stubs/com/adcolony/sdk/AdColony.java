// Stand-in for the AdColony SDK (an ad service): a request fills on the main looper only for a
// non-empty zone given to configure.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdColony {
    private static final String TAG = "AdColony";
    private static final Set<String> zones = new HashSet<>();
    private static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        Log.i(TAG, "configure app " + appId + " zones " + Arrays.toString(zoneIds));
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean removeRewardListener() {
        rewardListener = null;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        Log.i(TAG, "requestInterstitial " + zoneId);
        // Fills only from zones given to configure, without the network request the real SDK
        // makes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(zoneId) && zones.contains(zoneId)) {
                    Log.i(TAG, "filled " + zoneId);
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
                } else {
                    Log.i(TAG, "not filled " + zoneId);
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
                }
            }
        });
        return true;
    }

    public static String getSDKVersion() {
        // Fixed string here; the real SDK returns its version.
        return "stand-in";
    }
}
