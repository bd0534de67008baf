// Stand-in for Google Mobile Ads 11.8 (an ad service): a full-screen ad. A load fills on the main
// looper when the ad unit id is non-empty; show() opens the ad and then closes it, as a viewer would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String tag = getClass().getSimpleName();
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /**
     * The request is ignored and no network call is made; fill hangs only on whether the ad unit
     * id is empty.
     */
    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        Log.i(tag, "loadAd " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !adUnitId.isEmpty();
                Log.i(tag, (loaded ? "loaded " : "no fill ") + adUnitId);
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Posts onAdOpened and then onAdClosed with no screen shown, while the real ad stays open
     * until the user closes it.
     */
    public void show() {
        Log.i(tag, "show " + adUnitId);
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
