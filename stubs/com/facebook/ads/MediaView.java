// Stand-in for Facebook Audience Network 4.x (an ad service): shows a native ad's cover image.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaView extends ImageView {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // A solid colour here, not the cover image or video.
        setImageDrawable(new ColorDrawable(nativeAd.getAdCoverImage().color));
    }
}
