// Stand-in for Google Mobile Ads 11.8 DFP (an ad service): an ad request with custom targeting.
package com.google.android.gms.ads.doubleclick;

import android.util.Log;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        /**
         * Targeting is logged, not sent.
         */
        public Builder addCustomTargeting(String key, String value) {
            Log.i("PublisherAdRequest", "custom targeting " + key + "=" + value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
