// Stand-in for Facebook Audience Network 4.x (an ad service): the load every ad makes, answered on
// the main looper: it fills when the placement id is non-empty, else it fails with no fill.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

final class AdLoad {
    private AdLoad() {
    }

    interface Filled {
        void run();
    }

    static void answer(final Ad ad, final String placementId, final AdListener listener, final Filled filled) {
        final String tag = ad.getClass().getSimpleName();
        Log.i(tag, "loadAd " + placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Fills on any non-empty id, unlike Audience Network, which asks its server.
                boolean fill = !TextUtils.isEmpty(placementId);
                Log.i(tag, (fill ? "loaded " : "no fill ") + placementId);
                if (fill) {
                    filled.run();
                }
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded(ad);
                } else {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }
}
