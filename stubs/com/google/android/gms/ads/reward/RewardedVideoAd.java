// Stand-in for Google Mobile Ads 11.8 (an ad service): a rewarded video. A load fills on the main
// looper when the ad unit id is non-empty; show() opens the video, grants a reward of 1 named by
// the ad unit, and closes it.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final String TAG = "RewardedVideoAd";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private String loadedAdUnitId;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored, and any non-empty ad unit id fills with no network call.
     */
    public void loadAd(final String adUnitId, AdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.i(TAG, "no fill " + adUnitId);
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                    return;
                }
                loadedAdUnitId = adUnitId;
                Log.i(TAG, "loaded " + adUnitId);
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loadedAdUnitId != null;
    }

    /**
     * Runs opened, started, a reward of 1 typed with the ad unit id, then closed, with no video
     * played, while the real ad grants its configured reward only once the video is watched.
     */
    public void show() {
        final String shown = loadedAdUnitId;
        Log.i(TAG, "show " + shown);
        if (shown == null) {
            return;
        }
        loadedAdUnitId = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem(shown, 1));
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        listener = null;
    }

    public void destroy(Context context) {
        destroy();
    }
}
