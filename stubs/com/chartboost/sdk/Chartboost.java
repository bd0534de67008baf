// Stand-in for the Chartboost SDK (an ad service): only its version is asked for.
package com.chartboost.sdk;

public final class Chartboost {
    private Chartboost() {
    }

    /**
     * Returns fixed text here, unlike Chartboost, which returns its SDK version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }
}
