// Stand-in for Google Analytics (an analytics service, not served whole): logs every hit it sends.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        Log.i(TAG, "exception reporting " + enable);
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        Log.i(TAG, "advertising id collection " + enable);
    }

    public void enableAutoActivityTracking(boolean enable) {
        Log.i(TAG, "auto activity tracking " + enable);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit with the tracking id and screen name; nothing is sent, unlike the real
     * tracker.
     */
    public void send(Map<String, String> params) {
        Log.i(TAG, "send " + trackingId + " screen=" + screenName + " " + params);
    }
}
