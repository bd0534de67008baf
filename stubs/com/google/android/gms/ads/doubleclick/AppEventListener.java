// Stand-in for Google Mobile Ads 11.8 DFP (an ad service): app events raised by an ad.
package com.google.android.gms.ads.doubleclick;

public interface AppEventListener {
    void onAppEvent(String name, String info);
}
