/*
 * Loads and shows a single AdMob interstitial for the host Activity passed to the first
 * getInstance call, with Chartboost mediation extras added to each request. preload clears the
 * loaded flag and posts the request to the UI thread. The AdmobAdListener callbacks then set
 * isLoaded and isAdsShowing, forward events to adsListener and log analytics. show plays the ad
 * only when it is preloaded, and otherwise starts a preload. A failed load asks the base class's
 * reload timer for message 60002, which the main-looper handler turns back into preload, while a
 * closed ad starts the next preload at once.
 */
package com.common.android.ads.platform.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsTools;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MkInterstitialAdmob extends BaseInterstitial{

    private static String TAG = "MkInterstitialAdmob";

    /**
     * Created lazily by getInstance and never reset in this class, since onDestroy is empty, so
     * the first context stays in use.
     */
    private static MkInterstitialAdmob instance = null;

    private InterstitialAd admobInterstitial;
    private AdmobAdListener admobAdListener = new AdmobAdListener();

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static MkInterstitialAdmob getInstance(final Context context){
        if(instance == null){
            instance = new MkInterstitialAdmob(context);
        }
        return instance;
    }

    private MkInterstitialAdmob(final Context context) {
        super(context);
        initReloadHandler();
    }

    @Override
    public void initInterstitial() {
        // Called lazily from preload's UI-thread runnable when no ad exists yet; the listener is
        // attached before any load is requested.
        admobInterstitial = new InterstitialAd(context);
        admobInterstitial.setAdListener(admobAdListener);
        String currentAdId = null;
        // Tablets read the "Pad Interstitial" meta-data key and other devices read "Phone
        // Interstitial"; the id is always stored through setAdId, but it is given to the ad only
        // when non-empty.
        if (AdsTools.isTablet(context)) {
            currentAdId = AdsTools.getMetaData(context, "Pad Interstitial");
        } else {
            currentAdId = AdsTools.getMetaData(context, "Phone Interstitial");
        }
        setAdId(currentAdId);
        if(!TextUtils.isEmpty(currentAdId)){
            admobInterstitial.setAdUnitId(currentAdId);
        }
    }

    @Override
    public void preload() {
        if (isDebug) {
            Log.i(TAG, "JavaLog preload Interstitial ads.");
        }
        // Cleared before the request is posted, so isLoaded reads false until onAdLoaded sets it
        // again.
        isLoaded = false;
        // context is cast to Activity for runOnUiThread, so it must be an Activity; with a null
        // context nothing is requested and no analytics event is sent.
        if(context != null){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(admobInterstitial == null){
                        initInterstitial();
                    }
                    Bundle extras = new ChartboostAdapter.ChartboostExtrasBundleBuilder()
                            .build();
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(ChartboostAdapter.class, extras)
                            .build();
                    try{
                        admobInterstitial.loadAd(adRequest);
                    }catch (Exception e){
                        if (adsListener != null) {
                            adsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                        }
                    }

                }
            });
            // Logged as soon as the request is posted, before the runnable has run.
            adsActionAnalystics("ads", "request", "interstitial");
        }
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    @Override
    public boolean show() {
        if (isDebug) {
            Log.i(TAG, "JavaLog show Interstitial ads.");
        }
        // An ad that is already showing counts as success, so a second call does not start a
        // preload.
        if (isAdsShowing){
            return true;
        }
        if(admobInterstitial != null && context != null && isPreloaded()){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread; if the SDK no longer reports the ad as loaded,
                    // nothing is shown, although true has already been returned.
                    if(admobInterstitial.isLoaded()){
                        admobInterstitial.show();
                    }
                }
            });
            return true;
         }else {
            // Without a loaded ad the call starts a preload and returns false, so the caller must
            // call show again after loading.
            preload();
        }
        return false;
    }

    @Override
    public void setAutoShow(boolean isAutoShow) {
        this.isAutoShow = isAutoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {

    }

    private class AdmobAdListener extends AdListener{
        @Override
        public void onAdClosed() {
            super.onAdClosed();

            // A closed ad is spent, so it no longer counts as loaded.
            isLoaded = false;

            if (isDebug) {
                Log.i(TAG, "JavaLog onInterstitialDismissed.");
            }
            Handler handler = new Handler();
            // isAdsShowing stays true for 300 ms after closing, so show calls in that window
            // return true without showing anything; the collapse callback arrives after the same
            // delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAdsShowing = false;
                    if (adsListener != null) {
                        adsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
                    }
                }
            },300);
            adsActionAnalystics("ads", "collapse", "interstitial");
            // Runs at once rather than after the 300 ms delay, so the next ad starts loading while
            // the collapse notice is still pending.
            preload();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (isDebug) {
                Log.i(TAG, "JavaLog onInterstitialFailed errorCode = " + errorCode + ",will try again 10 later");
            }
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeInterstitialAds,AdsErrorCode.NETWORK_NO_FILL );
            }
            // 60002 is the message code that the reload handler answers with preload.
            resetReloadTimer(mReloadInterval, 60002);

        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            if (isDebug) {
                Log.i(TAG, "JavaLog onInterstitialShown.");
            }
            // Set here rather than in show, so show's early return applies only once the SDK
            // reports the ad as open.
            isAdsShowing = true;

            if (adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
            }
            adsActionAnalystics("ads", "impression", "interstitial");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (isDebug) {
                Log.i(TAG, "JavaLog onInterstitialLoaded.");
            }
            isLoaded = true;

            if (adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
            }
            adsActionAnalystics("ads", "load", "interstitial");
            // Stops any retry still pending from an earlier failed load.
            cancelReloadTimer();
        }
    }


    private void initReloadHandler() {
        if (mReloadHandler == null) {
            // Bound to the main looper, so retries run preload on the main thread; the handler is
            // created only when none exists yet.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60002:
                            preload();
                            break;
                    }
                }
            };
        }
    }
}
