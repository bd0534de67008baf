/*
 * Shows one 300x250 rectangle ad through the Google Mobile Ads PublisherAdView and reports its
 * lifecycle to the adsListener inherited from BaseRect. The constructor builds the view, picks the
 * ad unit from the "Pad Rect" or "Phone Rect" metadata by device type, and sets up a main-thread
 * handler that calls preload() when message 60001 arrives. preload() starts a request on the UI
 * thread only while loadingCounter is zero or less. The inner listener decrements that counter
 * when a load succeeds or fails, sets isLoad on success and schedules a reload after
 * mReloadInterval on failure. remove() and destory() detach and release the view, and destory()
 * also runs when the activity held as context is destroyed.
 */
package com.common.android.ads.platform.dfp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.tools.AdsTools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class MkRectDfp extends BaseRect {
    private static String TAG = "MkRectDfp";
    private PublisherAdView adView;
    /**
     * One listener instance, attached to each PublisherAdView that initBanner() builds, so a
     * rebuilt view reports through the same callbacks.
     */
    private MyAdListener myAdListener;

    public MkRectDfp(Context context) {
        super(context);
        myAdListener = new MyAdListener();
        initBanner();
        initReloadHandler();
    }

    @Override
    protected void initBanner() {
        // The unit id is stored with setAdId() and also set on the view; the size is fixed at
        // 300x250 dp for both phones and tablets.
        adView = new PublisherAdView(context);
        String adid;
        if(AdsTools.isTablet(context)){
            adid = AdsTools.getMetaData(context, "Pad Rect");
        } else {
            adid = AdsTools.getMetaData(context, "Phone Rect");
        }
        setAdId(adid);
        adView.setAdSizes(new AdSize(300, 250));
        adView.setAdUnitId(adid);
        adView.setAdListener(myAdListener);
    }

    /**
     * 预加载
     */
    @Override
    public void preload() {
        // loadingCounter acts as an in-flight guard: it rises on the UI thread when a request
        // starts and falls in onAdLoaded, onAdFailedToLoad or the catch below, so a second
        // preload() during a pending request does nothing.
        if (loadingCounter <= 0) {
            if (isDebug)
                Log.i(TAG, "JavaLog banner DFP preload()");
            cancelReloadTimer();
            synchronized (this) {
                // If context is not an Activity, nothing is requested and the counter is left
                // unchanged.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is rebuilt only when missing, so repeated preloads reuse
                            // the same view and listener.
                            if (adView == null) {
                                initBanner();
                            }
                            // isLoad is cleared first so that the previous ad is not reported as
                            // loaded while the new request is pending.
                            isLoad = false;
                            loadingCounter++;
                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                            try {
                                adView.loadAd(adRequest);
                            }
                            catch (Exception e) {
                                // No listener callback follows a throw, so the request ends here
                                // and a reload is scheduled as after a failed load.
                                loadingCounter--;
                                if (adsListener != null)
                                    adsListener.onAdsFailed(AdType.AdTypeRectAds, AdsErrorCode.NETWORK_INVALID_STATE);
                                resetReloadTimer(mReloadInterval);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 销毁广告
     */
    public void destory() {
        // remove() runs while context is still set, because it needs a non-null context to post
        // the detach; once context is null, preload() and setLayout() fail their instanceof check
        // and do nothing.
        this.remove();
        context = null;
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * 移除广告View
     */
    @Override
    public void remove() {
        // bNeedShow is cleared even when the view is not attached, so the flag drops on every
        // call.
        bNeedShow = false;
        if (isDebug)
            Log.i(TAG, "JavaLog remove Rect Ads.");
        synchronized (this) {
            if (adView != null && adView.getParent() != null && context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                });

                // The collapse is reported on the calling thread, which can be before the posted
                // removal has run on the UI thread.
                if (adsListener != null)
                    adsListener.onAdsCollapsed(AdType.AdTypeRectAds);
            }
        }

    }

    /**
     * 设置广告View的布局
     * @param layout
     */
    @Override
    public void setLayout(final FrameLayout.LayoutParams layout) {
        // The params are stored only when non-null, then applied on the UI thread because views
        // must be changed there.
        if (context instanceof Activity && layout != null) {
            adViewLayoutParams = layout;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setLayoutParams(adViewLayoutParams);
                }
            });
        }
    }

    @Override
    public View getAdView() {
        return adView;
    }

    private void initReloadHandler() {
        // The handler is created once and bound to the main looper; message 60001 triggers
        // preload().
        if(mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60001:
                            preload();
                            break;

                    }
                }
            };
        }
    }
    @Override
    public void onActivityDestroyed(final Activity activity) {
        super.onActivityDestroyed(activity);
        // Only the activity this ad was built with triggers cleanup; other activities only reach
        // the base class.
        if (activity == context) {
            destory();
        }
    }

    private class MyAdListener extends AdListener {
        public MyAdListener() {
            super();
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
            super.onAdClosed();
            if (isDebug)
                Log.i(TAG, "JavaLog onBannerCollapsed.");
            if (adsListener != null)
                adsListener.onAdsCollapsed(AdType.AdTypeRectAds);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
            super.onAdFailedToLoad(errorCode);
            // Releasing the guard lets the scheduled reload start a new request.
            loadingCounter--;
            if (isDebug)
                Log.i(TAG, "JavaLog onBannerFailed errorCode = "+ errorCode);
            if (adsListener != null) {
                Log.d(TAG, "Banner ad failed to load.");
                // Every load failure is reported as NETWORK_NO_FILL, whatever errorCode the SDK
                // gave.
                adsListener.onAdsFailed(AdType.AdTypeRectAds, AdsErrorCode.NETWORK_NO_FILL);
            }
            // Retries after mReloadInterval, matching the path taken when loadAd() throws.
            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.
            super.onAdOpened();
            if (isDebug)
                Log.i(TAG, "JavaLog onBannerExpanded.");
            if (adsListener != null)
                adsListener.onAdsExpanded(AdType.AdTypeRectAds);
        }

        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            super.onAdLoaded();
            // A success ends the request without scheduling a reload; isAutoShow is only logged
            // here, and showing is left to the caller.
            loadingCounter--;
            isLoad = true;
            if (isDebug)
                Log.i(TAG, "JavaLog  onBannerLoaded. auto show : " + isAutoShow);
            if (adsListener != null)
                adsListener.onAdsLoaded(AdType.AdTypeRectAds);
        }
    }
}
