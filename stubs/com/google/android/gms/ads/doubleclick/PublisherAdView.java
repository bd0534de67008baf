// Stand-in for Google Mobile Ads 11.8 DFP (an ad service): a banner view. A load fills on the main
// looper when the ad unit id is non-empty, and the filled view shows a solid colour.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends FrameLayout {
    private static final String TAG = "PublisherAdView";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * Sizes are only logged and do not size the view, unlike the real ad view.
     */
    public void setAdSizes(AdSize... sizes) {
        Log.i(TAG, "ad sizes " + Arrays.toString(sizes));
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The listener is dropped, so no app event ever reaches it, unlike the real view.
     */
    public void setAppEventListener(AppEventListener listener) {
    }

    /**
     * Custom targeting in the request is ignored; only an empty ad unit id gives no fill.
     */
    public void loadAd(PublisherAdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        Log.i(TAG, "loadAd " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean filled = !adUnitId.isEmpty();
                Log.i(TAG, (filled ? "loaded " : "no fill ") + adUnitId);
                if (filled) {
                    setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
                }
                if (adListener == null) {
                    return;
                }
                if (filled) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        Log.i(TAG, "destroy " + adUnitId);
        adListener = null;
    }
}
