/*
 * Fire-and-forget event reporter. doAnalytics appends the URL-encoded event fields, plus the
 * platform and version stored by setup, to AnalyticsUtils.getTestUrl(). It then starts a new
 * thread for each event that makes the GET request and logs the response code. If setup has not
 * run, platform goes out as 0 and version as empty.
 */
package com.common.android.analytics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The pixel analytics: each event is one HTTP GET to the test URL, carrying the event and the
 * platform and version given to setup as query parameters, sent off the main thread.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics instance;

    private int platform;
    private String version;

    private Analytics() {
    }

    public static Analytics getInstance(Context context) {
        if (instance == null) {
            // Not synchronized, and the context argument is never used.
            instance = new Analytics();
        }
        return instance;
    }

    public void setup(int platform, String version) {
        this.platform = platform;
        this.version = version;
        Log.i(TAG, "setup platform = " + platform + ", version = " + version);
    }

    public void doAnalytics(String category, String action, String label, int value) {
        final String url;
        try {
            // Fields are appended straight after the base URL, so it must already end in ? or &; a
            // category of "a b" is sent as category=a+b, and value goes out unencoded as a number.
            url = AnalyticsUtils.getTestUrl() + "category=" + encode(category) + "&action=" + encode(action)
                    + "&label=" + encode(label) + "&value=" + value + "&platform=" + platform
                    + "&version=" + encode(version);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "can not encode the event", e);
            // If encoding fails the event is dropped, not retried.
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds each for connect and read, so a stalled server ends the thread
                    // instead of leaving it blocked forever.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getResponseCode is what actually sends the request; the response body is
                    // never read.
                    Log.i(TAG, "GET " + url + " -> " + connection.getResponseCode());
                } catch (IOException e) {
                    Log.e(TAG, "GET " + url + " failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Null becomes an empty string, so a missing field is still sent as key= with no value.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
