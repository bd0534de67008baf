// Stand-in for Google Analytics (an analytics service, not served whole): makes trackers.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private GoogleAnalytics() {
    }

    /**
     * Returns a new object on each call, unlike the real singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "newTracker " + trackingId);
        return new Tracker(trackingId);
    }

    public void dispatchLocalHits() {
        Log.i(TAG, "dispatchLocalHits");
    }
}
