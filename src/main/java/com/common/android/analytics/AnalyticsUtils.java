package com.common.android.analytics;

/**
 * Where the pixel analytics send their requests. The system property cds.test.url, when set, takes
 * the place of the URL the app gives.
 */
public class AnalyticsUtils {
    private static String testUrl;

    public static void setTestUrl(String url) {
        testUrl = url;
    }

    public static String getTestUrl() {
        // The system property wins over setTestUrl. With neither set, this returns null.
        return System.getProperty("cds.test.url", testUrl);
    }
}
