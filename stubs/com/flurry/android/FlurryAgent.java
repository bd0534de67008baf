// Stand-in for the Flurry analytics SDK (an analytics service; the served one lacks onPageView):
// logs the session and every event it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters + (timed ? " timed" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }

    /**
     * Gives a fixed text, not the SDK's release version.
     */
    public static String getReleaseVersion() {
        return "stand-in";
    }

    public static class Builder {
        private boolean logEnabled;
        private int logLevel;
        private boolean pulseEnabled;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            pulseEnabled = enabled;
            return this;
        }

        /**
         * Only logs the settings and key, while the real build starts the agent and its session.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started with key " + apiKey + " (log " + logEnabled + ", level " + logLevel
                    + ", pulse " + pulseEnabled + ")");
        }
    }
}
