// Stand-in for the Chartboost mediation adapter of Google Mobile Ads (an ad service): its extras.
package com.google.ads.mediation.chartboost;

import android.os.Bundle;

public final class ChartboostAdapter {
    private ChartboostAdapter() {
    }

    public static final class ChartboostExtrasBundleBuilder {
        public Bundle build() {
            return new Bundle();
        }
    }
}
