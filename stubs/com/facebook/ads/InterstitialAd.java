// Stand-in for Facebook Audience Network 4.x (an ad service): a full-screen ad; show() displays it
// and then dismisses it, as a viewer would.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private static final String TAG = "InterstitialAd";
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdLoad.answer(this, placementId, listener, new AdLoad.Filled() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    /**
     * Fires onInterstitialDisplayed and onInterstitialDismissed back to back with no screen shown,
     * while the real ad stays open until the user closes it.
     */
    public boolean show() {
        Log.i(TAG, "show " + placementId);
        if (!loaded) {
            return false;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        Log.i(TAG, "destroy " + placementId);
    }
}
