// Stand-in for Google Mobile Ads 11.8 (an ad service): an ad request and its builder.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.util.Log;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Extras are logged and dropped, not sent.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            Log.i("AdRequest", "network extras for " + adapterClass.getSimpleName() + ": " + networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
