package com.common.android.listener;

import com.common.android.utils.NetworkUtil;

/**
 * Hears analytics events raised by the SDK layers, and with NetworkListener the network checks.
 */
public interface AnalyticsListener {
    void onAnalytics(String eventName, String eventContent);

    void onAnalytics(String category, String action, String label, long value);

    interface NetworkListener {
        void onPreCheck(NetworkUtil networkUtil);

        /**
         * available is the outcome of the finished check; onPreCheck runs before the check starts.
         */
        void onPostCheck(NetworkUtil networkUtil, boolean available);
    }
}
