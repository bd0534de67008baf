// Stand-in for Facebook Audience Network 4.x (an ad service): a native ad whose texts come from
// its placement id and whose images are plain solid colours.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private static final String TAG = "NativeAd";
    private final String placementId;
    private AdListener listener;
    private List<View> registeredViews;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdLoad.answer(this, placementId, listener, new AdLoad.Filled() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Texts are made from the placement id, not from served ad content.
     */
    public String getAdTitle() {
        return placementId;
    }

    public String getAdBody() {
        return "Sponsored: " + placementId;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return new Image(Color.rgb(0xFB, 0x8C, 0x00));
    }

    Image getAdCoverImage() {
        return new Image(Color.rgb(0x8E, 0x24, 0xAA));
    }

    /**
     * Paints the image's solid colour at once, with no download as the real SDK makes.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(image.color));
    }

    /**
     * Only wires click listeners, so onLoggingImpression is never sent, while the real SDK reports
     * an impression once the registered ad is seen.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        Log.i(TAG, "registerViewForInteraction " + clickableViews.size() + " views");
        registeredViews = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "clicked " + placementId);
                    if (listener != null) {
                        listener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        if (registeredViews != null) {
            for (View clickable : registeredViews) {
                clickable.setOnClickListener(null);
            }
            registeredViews = null;
        }
    }

    public void destroy() {
        Log.i(TAG, "destroy " + placementId);
        unregisterView();
        listener = null;
    }

    public static class Image {
        final int color;

        Image(int color) {
            this.color = color;
        }
    }
}
