/*
 * Loads and shows AdMob rewarded video ads for the host Activity, rotating through several ad unit
 * ids read from manifest meta-data. The constructor reads the ids and registers for activity
 * lifecycle callbacks. preload, guarded by mLock and mIsRewardedVideoLoading, posts a request to
 * the UI thread and moves to the next id on each call after the first. The RewardedVideoAdListener
 * callbacks set isLoaded and isAdsShowing, report to adsListener, deliver rewards and log
 * analytics. A close leads straight back to preload, and a failed load leads back through the
 * reload handler's message 60004.
 */
package com.common.android.ads.platform.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsTools;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

public class MkRewardedAdmob extends BaseInterstitial implements RewardedVideoAdListener, Application.ActivityLifecycleCallbacks {

    protected boolean isSkipped;
    protected int request_times = 0;
    protected static final int MAX_REQUEST_TIMES = 4;

    private static MkRewardedAdmob instance = null;

    private static String TAG = "MkRewardedAdmob";

    private final Object mLock = new Object();
    private RewardedVideoAd mRewardedVideoAd;

    private boolean mIsRewardedVideoLoading;
    /**
     * Filled once by initIds with one entry per configured ad; changeAdUnitId picks from it by
     * index.
     */
    private List<String> mAdUnitIDs = new ArrayList<String>();
    /**
     * Counts preload runs that reached the UI thread; it is never reset, and the modulo in
     * changeAdUnitId wraps it.
     */
    private int mCurAdUnitIdIndex = 0;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static MkRewardedAdmob getInstance(Context context) {
        if(instance == null){
            instance = new MkRewardedAdmob(context);
        }
        return instance;
    }

    protected MkRewardedAdmob(final Context context) {
        super(context);
        // Registered once per instance and unregistered in onDestroy; the callbacks are used only
        // to resume the ad with the host activity.
        if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        }
        initIds();
        initReloadHandler();
    }

    @Override
    public void initInterstitial() {
        // The SDK's rewarded video instance is fetched once and then reused, but the listener and
        // the first ad unit id are set again on every call.
        if (mRewardedVideoAd == null) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        }
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        changeAdUnitId(0);
    }

    /**
     * Returns the number of rewarded ad units from the "RewardedAdsCount" meta-data, or 2 when the
     * lookup returns null; a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private int getAdsCount(){
        String data = AdsTools.getMetaData(context,"RewardedAdsCount");
        if(data == null){
            return 2;
        }else{
            return  Integer.parseInt(data);
        }
    }

    private void changeAdUnitId(int count){
        if(mAdUnitIDs != null && !mAdUnitIDs.isEmpty()){
            // The index wraps by the ad count: with 2 ads, counts 0, 1, 2 and 3 choose entries 0,
            // 1, 0 and 1.
            int curCount = count % getAdsCount();
            adId = mAdUnitIDs.get(curCount);
            Log.d(TAG,"Ad Unit id = " + adId);
            setAdId(adId);
        }
    }

    private void initIds() {
        int count = getAdsCount();
        // With a count of 3 on a phone the keys are "Phone Rewarded", "Phone Rewarded1" and "Phone
        // Rewarded2", and each looked-up value is added in that order, whatever it is.
        String baseKey = "Phone Rewarded";
        if (AdsTools.isTablet(context)) {
            baseKey = "Pad Rewarded";
        }
        for(int i=0;i<count;i++){
            String key = baseKey;
            if(i>0){
                key = baseKey + i;
            }
            String id = AdsTools.getMetaData(context, key);
            mAdUnitIDs.add(id);
        }
    }
    
    @Override
    public void preload() {
        // The lock guards the loading check and the post; the flag is set here, before the post, so
        // a second quick call finds the first one pending.
        synchronized (mLock) {
            if (isDebug) {
                Log.i(TAG, "JavaLog preload Rewarded ads.");
            }
            if (!mIsRewardedVideoLoading) {
                // With a null context the flag stays false, so a later call can still try.
                if(context != null){
                    mIsRewardedVideoLoading = true;
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mRewardedVideoAd == null){
                                initInterstitial();
                            }
                            // The first run keeps the id that initInterstitial chose, and each
                            // later run moves one step, so with 2 ads successive preloads use ids
                            // 0, 1 and 0.
                            if(mCurAdUnitIdIndex>0){
                                changeAdUnitId(mCurAdUnitIdIndex);
                            }
                            // Advances even when the ad is already loaded and no request is made.
                            mCurAdUnitIdIndex++;
                            // An ad that is already loaded is not requested again and stays
                            // loaded.
                            if(!mRewardedVideoAd.isLoaded()){
                                mIsRewardedVideoLoading = true;
                                AdRequest adRequest = new AdRequest.Builder().build();
                                mRewardedVideoAd.loadAd(adId, adRequest);
                                adsActionAnalystics("ads", "request", "rewarded");
                                // isLoaded turns true again only in onRewardedVideoAdLoaded.
                                isLoaded = false;
                            } else {
                                // No request was made, so no callback will clear the flag; it is
                                // cleared here so the next preload is not blocked.
                                mIsRewardedVideoLoading = false;
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean isPreloaded() {
        // Reads the flag set by the load and open callbacks rather than asking the SDK.
        return isLoaded;
    }

    @Override
    public boolean show() {
        if (isDebug) {
            Log.i(TAG, "Javalog show Rewarded ads");
        }
        // An ad that is already showing counts as success, so repeated calls do not start a
        // preload.
        if (isAdsShowing){
            return true;
        }
        if(isLoaded && context != null){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread; if the SDK reports no loaded ad, nothing plays,
                    // although true has already been returned.
                    if(mRewardedVideoAd.isLoaded()){
                        mRewardedVideoAd.show();
                    }
                }
            });
            return true;
        }else{
            // Without a loaded ad this starts a preload and returns false.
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

    /**
     * Releases the ad and the host activity: a later preload builds a fresh ad, and a later
     * getInstance a fresh instance.
     */
    @Override
    public void onDestroy() {
        if (context instanceof Activity) {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        if(mRewardedVideoAd != null){

            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
        instance = null;
    }

    @Override
    public void onRewardedVideoAdLoaded() {

        if (isDebug) {
            Log.i(TAG, "JavaLog onRewardedVideoLoadSuccess.");
        }
        if (adsListener != null) {
            adsListener.onAdsLoaded(AdType.AdTypeRewardedAds);
        }
        adsActionAnalystics("ads", "load", "rewarded");
        // Clearing the loading flag lets a later preload run; because the ad is loaded, that
        // preload then skips the request.
        isLoaded = true;
        mIsRewardedVideoLoading = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        if (isDebug) {
            Log.i(TAG, "JavaLog onRewardedVideoExpanded.");
        }
        if (adsListener != null) {
            adsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
        }
        adsActionAnalystics("ads", "impression", "rewarded");
        isLoaded = true;
        isAdsShowing = true;
    }

    @Override
    public void onRewardedVideoStarted() {
        if (isDebug) {
            Log.i(TAG, "JavaLog onRewardedVideoClosed.");
        }

    }

    @Override
    public void onRewardedVideoAdClosed() {

        if (isDebug) {
            Log.i(TAG, "JavaLog onRewardedVideoClosed.");
        }
        // Bound to the main looper, so the delayed work runs on the main thread whatever thread
        // delivers the callback.
        Handler handler = new Handler(Looper.getMainLooper());
        // isAdsShowing stays true for 300 ms after closing, so show returns true in that window;
        // after the delay the listener hears of the collapse and a new ad is preloaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAdsShowing = false;
                if (adsListener != null) {
                    adsListener.onAdsCollapsed(AdType.AdTypeRewardedAds);
                }
                preload();
            }
        },300);
        adsActionAnalystics("ads", "collapse", "rewarded");
        // Both flags are cleared at once, before the delayed preload, so that preload is not
        // blocked by the loading flag and the spent ad no longer counts as loaded.
        isLoaded = false;
        mIsRewardedVideoLoading = false;

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (isDebug) {
            Log.i(TAG, "JavaLog onRewarded.");
            Log.i(TAG,"JavaLog Reward name : " + rewardItem.getType());
            Log.i(TAG,"JavaLog Reward amount : " + rewardItem.getAmount());
        }
        // Always false on this path; the reward reaches only listeners that implement
        // AdsListenerWithRewarded, and other listeners get no reward event.
        isSkipped = false;
        if (adsListener != null && adsListener instanceof AdsListenerWithRewarded) {
            ((AdsListenerWithRewarded)adsListener).onRewarded(rewardItem.getType(),rewardItem.getAmount(),isSkipped);
        }
        adsActionAnalystics("ads", "reward", "rewarded");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        if (isDebug) {
            Log.i(TAG, "JavaLog onRewardedVideoAdLeftApplication.");
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (isDebug) {
            Log.i(TAG, "JavaLog onRewardedVideoAdFailedToLoad.");
        }
        isLoaded = false;
        // Clearing the loading flag lets the retry's preload make a new request.
        mIsRewardedVideoLoading = false;

        //当调用Load加载视频失败时的回调
        if (isDebug) {
            Log.i(TAG, "JavaLog: rewarded video is not available with an error");
        }
        if (adsListener != null) {
            adsListener.onAdsFailed(AdType.AdTypeRewardedAds,AdsErrorCode.UNSPECIFIED);
        }
        // 60004 is the message code that the reload handler answers with preload.
        resetReloadTimer(mReloadInterval, 60004);
    }

    private void initReloadHandler() {
        if (mReloadHandler == null) {
            // Bound to the main looper and created only when no handler exists yet, so retries run
            // preload on the main thread.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60004:
                            preload();
                            break;
                    }
                }
            };
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mRewardedVideoAd == null) {
            return;
        }

        // Only the host Activity given at construction resumes the ad; resumes of other activities
        // are ignored.
        if (activity == context) {
            mRewardedVideoAd.resume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
