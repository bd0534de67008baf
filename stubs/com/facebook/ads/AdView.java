// Stand-in for Facebook Audience Network 4.x (an ad service): a banner view that shows a solid
// colour once filled.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private AdListener listener;

    /**
     * adSize is ignored here, unlike the real banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdLoad.answer(this, placementId, listener, new AdLoad.Filled() {
            @Override
            public void run() {
                setBackgroundColor(Color.rgb(0x43, 0xA0, 0x47));
            }
        });
    }

    public void destroy() {
        Log.i("AdView", "destroy " + placementId);
        listener = null;
    }
}
