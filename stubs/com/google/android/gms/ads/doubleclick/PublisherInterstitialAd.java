// Stand-in for Google Mobile Ads 11.8 DFP (an ad service): a full-screen DFP ad, loaded and shown
// as the GMA interstitial stand-in is.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class PublisherInterstitialAd extends InterstitialAd {
    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void setAppEventListener(AppEventListener listener) {
    }

    /**
     * Request targeting is dropped.
     */
    public void loadAd(PublisherAdRequest request) {
        loadAd(new AdRequest.Builder().build());
    }
}
