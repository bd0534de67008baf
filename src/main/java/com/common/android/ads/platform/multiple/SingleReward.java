/*
 * Drives one rewarded-video slot that loads and shows ads from either the Google Mobile Ads
 * rewarded API (vendor 1) or AdColony (vendor 3), depending on the vendor of its
 * RewardAdUnitEntry. preload and show dispatch on that vendor, and each new request rotates to the
 * next of the slot's ad unit IDs. SDK callbacks update the bLoaded and bWaittingLoaded flags and
 * pass events on to an AdsListener and a MkCustomRewardedVideoListener. A failed load schedules a
 * retry through a Timer that posts to a main-looper Handler, and a paused slot keeps polling until
 * it is resumed. Each show arms a 6-second watchdog and a lock mask that the open callback clears,
 * and closing the ad starts the next preload.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.view.LockMask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instances are normally built through the nested Builder, which sets the app ID, listeners, ad
 * IDs and index. The Context must be an Activity for anything to load or show, because every SDK
 * call is posted with runOnUiThread on it.
 */
public class SingleReward {
    private static final String TAG = "SingleReward";

    private AdsListener mAdsListener;
    private MkCustomRewardedVideoListener mkCustomRewardedVideoListener;
    private Context mContext;

    private RewardAdUnitEntry mAdUnitInfo;
    /**
     * True once the SDK reports a filled ad that has not been opened yet. isPreloaded reads this
     * flag.
     */
    private boolean bLoaded = false;
    /**
     * True while a load request is outstanding. dfpPreload and the AdColony UI-thread step send no
     * new request while it is set.
     */
    private boolean bWaittingLoaded = false;
    /**
     * Both reward callbacks set this to false just before passing it on, so receivers of
     * onRewarded always get false.
     */
    private boolean isSkipped = false;
    /**
     * The show watchdog. It is non-null only between a show and the open callback, the timeout or
     * a cancel.
     */
    private Timer mShowVideoTimeoutTimer;

    //广告的重新加载机制
    protected Handler mReloadHandler = null;
    /**
     * Delay in milliseconds before a retry or a resume check. The value 10000 appears as 10s in
     * the resetReloadTimer log.
     */
    protected int mReloadInterval = 10000;
    /**
     * The pending reload timer. resetReloadTimer replaces it, so at most one reload timer is
     * pending at a time.
     */
    protected Timer mTimer = null;
    /**
     * Counts requests in flight. It goes up when a request is sent and down on success in
     * notifyRewardLoaded, or on failure in the handler just before it retries. adcolonyPreload
     * starts no request while it is above 0.
     */
    protected int mLoadingCount = 0;
    /**
     * Goes up by one on each changeAdId call that finds units. It is taken modulo the unit count
     * to pick the next ID.
     */
    private int mAdIdIndexCounter = 0;
    /**
     * ID of the most recent request, used in logs and in event payloads.
     */
    private String mCurrentAdID = null;

    /**
     * Created lazily by getDfpRewardedVideoAdListener and reused for the lifetime of the slot.
     */
    private RewardedVideoAdListener dfpRewardedVideoAdListener;
    private RewardedVideoAd dfpRewardedVideoAd;

    /**
     * Set once the chosen vendor's SDK has been set up. Both vendor paths share this flag, and
     * destroy checks it before removing the AdColony reward listener.
     */
    private boolean bAdVendorSDKInited = false;
    /**
     * Position of this slot. Logs print it as index + 1, so the default -1 shows as Ad_0.
     */
    private int index = -1;
    /**
     * pause clears this and resume sets it. preload and the retry handler check it before loading.
     */
    private boolean bActive = true;

    /**
     * Starts with an empty RewardAdUnitEntry, so the vendor, app ID and ad units come from later
     * setters. The handler is created here so that timers always have somewhere to post.
     */
    public SingleReward(Context context) {
        this.mContext = context;
        mAdUnitInfo = new RewardAdUnitEntry();
        initReloadHandler();
    }

    /**
     * Only blocks new requests. A load already in flight still completes, and preload then polls
     * every mReloadInterval until resume.
     */
    public void pause() {
        bActive = false;
    }

    /**
     * Sends no request by itself. The next 70001 check or the next preload call picks up the
     * change.
     */
    public void resume() {
        bActive = true;
    }

    public boolean isActive() {
        return bActive;
    }

    public void setMkCustomRewardedVideoListener(MkCustomRewardedVideoListener mkCustomRewardedVideoListener){
        this.mkCustomRewardedVideoListener = mkCustomRewardedVideoListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.mAdsListener = adsListener;
    }

    public void setAppID(String appid) {
        if (mAdUnitInfo != null) {
            mAdUnitInfo.setAppId(appid);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * changeAdId cycles through the added IDs by list position. AdColony registers all of them as
     * zones at configure time.
     */
    public void addAdID(String adid) {
        if (mAdUnitInfo != null) {
            mAdUnitInfo.addAdUnits(adid);
        }
    }

    /**
     * Vendor 1 relies on bLoaded alone. Vendor 3 also needs a held ad that has not expired. Any
     * other vendor reports false.
     */
    public boolean isPreloaded() {
        boolean bRet = false;
        int vendor = getVendor();
        switch (vendor) {
            case 1:
                bRet = bLoaded;
                break;
            case 3:
                bRet = (bLoaded && adColonyRewardedVideoAd != null && !adColonyRewardedVideoAd.isExpired());
                break;
            default:
                break;
        }

        return bRet;
    }

    /**
     * While paused, sends no request and schedules a 70001 check instead. The handler keeps
     * rescheduling that check until resume, then preloads. Unknown vendors do nothing.
     */
    public synchronized void preload() {
        if(!isActive()){
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " paused,request will be canceled." + "(id = " + mCurrentAdID + ")");
            resetReloadTimer(mReloadInterval, 70001);
        }else {
            int vendor = getVendor();
            switch (vendor) {
                case 1:
                    dfpPreload();
                    break;
                case 3:
                    adcolonyPreload();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True means a show was posted to the UI thread, not that the ad played. The posted step
     * checks the ad again, and the watchdog reports a failure if the ad never opens.
     */
    public synchronized boolean show() {
        boolean bRet = false;
        int vendor = getVendor();
        switch (vendor) {
            case 1:
                bRet = dfpShow();
                break;
            case 3:
                bRet = adcolonyShow();
                break;
            default:
                break;
        }

        return bRet;
    }

    /**
     * Returns -1 only when mAdUnitInfo is null. That value falls to the default branches, so
     * nothing loads or shows.
     */
    public int getVendor() {
        return mAdUnitInfo != null ? mAdUnitInfo.getVendor() : -1;
    }

    public String getAdAppID() {
        return mAdUnitInfo != null ? mAdUnitInfo.getAppId() : null;
    }

    /**
     * Picks ad unit IDs round-robin. With three units, counter values 0, 1, 2 and 3 give positions
     * 0, 1, 2 and 0. With no units it returns null and the counter does not move.
     */
    public String changeAdId() {
        String adid = null;
        if (mAdUnitInfo != null && !mAdUnitInfo.getAdUnits().isEmpty()) {
            int tmpIndex = mAdIdIndexCounter % mAdUnitInfo.getAdUnits().size();
            mAdIdIndexCounter++;
            adid = mAdUnitInfo.getAdUnits().get(tmpIndex).getAdUnitId();
        }

        return adid;
    }

    /**
     * The handler is bound to the main looper, so retries reach preload on the main thread even
     * though the Timer fires on its own thread.
     */
    private void initReloadHandler() {
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60004 is a plain retry after a load failure. 70001 is a retry that waits for
                    // resume. Each one decrements mLoadingCount before preload increments it
                    // again, which keeps the count balanced across retries. A 70001 from a
                    // preload made while paused follows no request, so the count stays at 0.
                    if (msg.what == 60004) {
                        mLoadingCount--;
                        preload();
                    }else if(msg.what == 70001){
                         if(isActive()){
                             if (mLoadingCount > 0)
                                 mLoadingCount--;
                             preload();
                         }else{
                             resetReloadTimer(mReloadInterval, 70001);
                         }
                    }
                }
            };
        }
    }

    /**
     * Stops a scheduled retry that has not fired yet. A message the timer has already posted to
     * the handler is still delivered.
     */
    public void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Cancels any earlier timer first, so a new failure replaces a pending retry instead of adding
     * a second one. Each call starts a fresh Timer, whose task posts msg to mReloadHandler after
     * interval milliseconds. The null check stops it from posting once destroy has cleared the
     * handler.
     */
    protected synchronized void resetReloadTimer(final int interval,final int msg) {

        cancelReloadTimer();

        // Uses integer division for the seconds shown in the log, so 10000 logs as 10.
        if(msg == 60004)
            AdsLog.d(mContext, TAG,
                    "Ad_" + (getIndex() + 1) + " will try to load after " + interval / 1000 + "s,(id = " + mCurrentAdID + ")");
        else
            AdsLog.d(mContext, TAG,
                    "Ad_" + (getIndex() + 1) + " is waitting for being resumed,check in" + interval / 1000 + "s,(id = " + mCurrentAdID + ")");


        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(msg);
                }
            }
        }, interval);
    }

    /**
     * Waits 300 ms on the main thread, then reports the close to both listeners and starts loading
     * the next ad. A closed slot therefore refills on its own.
     */
    private void notifyRewardCollapse() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + "  rewarded video collposed,adid = " + mCurrentAdID);

                if (mAdsListener != null) {
                    mAdsListener.onAdsCollapsed(AdType.AdTypeRewardedAds);
                }

                if(mkCustomRewardedVideoListener != null){
                    mkCustomRewardedVideoListener.onRewardedVideoAdClosed(getVendor());
                }

                preload();

            }
        }, 300);
    }

    /**
     * Marks the slot as neither loaded nor loading. Called when an ad opens, when a load fails and
     * when the watchdog fires.
     */
    private void resetAdsLoadedStatus() {
        bLoaded = false;
        bWaittingLoaded = false;
    }

    /**
     * Shared success path for both vendors. Listeners are told first, then the flags flip, then
     * any pending retry is cancelled and the in-flight count drops by one. For example, one
     * request sent raises mLoadingCount to 1, and this brings it back to 0.
     */
    private void notifyRewardLoaded() {
        AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " onRewardedVideoLoadSuccess,adid = " + mCurrentAdID);

        if (mAdsListener != null) {
            mAdsListener.onAdsLoaded(AdType.AdTypeRewardedAds);
        }

        if(mkCustomRewardedVideoListener != null){
            mkCustomRewardedVideoListener.onRewardedVideoAdLoaded(getVendor());
        }

        bLoaded = true;
        bWaittingLoaded = false;

        cancelReloadTimer();
        mLoadingCount--;
    }

    /**
     * Also closes the lock mask on the UI thread when the context is an Activity. Every path that
     * ends a show, including timeout and destroy, therefore removes the mask.
     */
    private void cancelShowVideoTimeoutTimer() {
        if (mShowVideoTimeoutTimer != null) {
            mShowVideoTimeoutTimer.purge();
            mShowVideoTimeoutTimer.cancel();
            mShowVideoTimeoutTimer = null;
        }

        if(mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().closeMask();
                }
            });
        }
    }

    /**
     * Arms the 6-second watchdog only if none is pending, but shows the lock mask on every call.
     */
    private void createShowVideoTimeoutTimer() {
        if (mShowVideoTimeoutTimer == null) {
            mShowVideoTimeoutTimer = new Timer();
            // Runs on the Timer's thread if no open callback cancels it within 6000 ms. It clears
            // the mask, drops a held AdColony ad so it cannot be shown again, reports
            // VIDEO_PLAYBACK_ERROR and an open failure, then resets the flags and preloads.
            mShowVideoTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelShowVideoTimeoutTimer();

                    int vendor = getVendor();
                    switch (vendor) {
                        case 3:
                            adColonyRewardedVideoAd = null;
                            break;
                        default:
                            break;
                    }

                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.VIDEO_PLAYBACK_ERROR);
                    }

                    if (mkCustomRewardedVideoListener != null) {
                        mkCustomRewardedVideoListener.onRewardedVideoAdOpenedFailed(getVendor());
                    }

                    resetAdsLoadedStatus();
                    preload();
                }
            }, 6000);
        }

        if(mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().showMask((Activity) mContext, LockMask.DEFAULT_UI_1, 153);
                }
            });
        }
    }

    /**
     * Fetches the SDK's rewarded instance and attaches the shared listener, once per slot. The
     * flag set here is the same one that the AdColony setup checks.
     */
    private void initDfpReward() {
        if(!bAdVendorSDKInited) {
            dfpRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
            dfpRewardedVideoAd.setRewardedVideoAdListener(getDfpRewardedVideoAdListener());
            bAdVendorSDKInited = true;
        }
    }

    /**
     * Returns early if a request is outstanding or there is no Activity. On the UI thread it
     * rotates to the next ad ID on every call, but sends a request and counts it in mLoadingCount
     * only when the SDK holds no loaded ad.
     */
    private void dfpPreload() {

        if (bWaittingLoaded || mContext == null || !(mContext instanceof Activity)) {
            return;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dfpRewardedVideoAd == null) {
                    initDfpReward();
                }

                mCurrentAdID = changeAdId();

                if (dfpRewardedVideoAd != null && !dfpRewardedVideoAd.isLoaded()) {
                    bWaittingLoaded = true;
                    mLoadingCount++;

                    AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + "  preload Rewarded ads,adid = " + mCurrentAdID);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    dfpRewardedVideoAd.loadAd(mCurrentAdID, adRequest);
                    AdsMsg.sendAdsEvent("ads_request", mCurrentAdID);
                }

                // This runs after the request is sent, so the slot counts as unloaded until
                // onRewardedVideoAdLoaded sets bLoaded again. An ad that is still loaded, for
                // example after the show watchdog, is ready again.
                bLoaded = dfpRewardedVideoAd != null && dfpRewardedVideoAd.isLoaded();
            }
        });
    }

    /**
     * Requires network access, a preloaded ad and an Activity. The returned true only means the
     * show step was posted.
     */
    private boolean dfpShow() {
        boolean bRet = false;
        if (AdsTools.isNetworkAvailable(mContext) && isPreloaded()) {
            if(mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here because the state can change between the isPreloaded
                        // check and this posted step.
                        if (dfpRewardedVideoAd.isLoaded()) {
                            AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + "  Rewarded ads show,adid = " + mCurrentAdID);
                            // The watchdog is armed before show, so a show that never opens is
                            // still reported and reloaded.
                            createShowVideoTimeoutTimer();
                            dfpRewardedVideoAd.show();

                            if (mkCustomRewardedVideoListener != null) {
                                mkCustomRewardedVideoListener.onRewardedVideoAdOpened(getVendor());
                            }
                        }
                    }
                });

                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Built once and reused, so the SDK instance and later calls share one listener.
     */
    public RewardedVideoAdListener getDfpRewardedVideoAdListener() {

        if (dfpRewardedVideoAdListener == null) {
            dfpRewardedVideoAdListener = new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    notifyRewardLoaded();
                    bLoaded = true;
                    bWaittingLoaded = false;

                    AdsMsg.sendAdsEvent("ads_loaded", mCurrentAdID);
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " onRewardedVideoExpanded,adid = " + mCurrentAdID);
                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
                    }

                    if(mkCustomRewardedVideoListener != null){
                        mkCustomRewardedVideoListener.onRewardedVideoAdOpened(getVendor());
                    }

                    AdsMsg.sendAdsEvent("ads_showed", mCurrentAdID);
                    cancelShowVideoTimeoutTimer();
                    resetAdsLoadedStatus();
                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    notifyRewardCollapse();
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    String rewardName = rewardItem.getType();
                    int rewardAmount = rewardItem.getAmount();

                    AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " onRewarded,adid = " + mCurrentAdID + ",Reward name : " + rewardName + ";Reward amount :" + rewardAmount);

                    isSkipped = false;

                    if (mAdsListener != null && (mAdsListener instanceof AdsListenerWithRewarded)) {
                        ((AdsListenerWithRewarded) mAdsListener).onRewarded(rewardName, rewardAmount, isSkipped);
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    if(mkCustomRewardedVideoListener != null){
                        mkCustomRewardedVideoListener.onRewardedVideoAdLeftApplication(getVendor());
                    }

                    AdsMsg.sendAdsEvent("ads_clicked", mCurrentAdID);
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    resetAdsLoadedStatus();

                    AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " rewarded video is not available with an error = " + errorCode + ",adid = " + mCurrentAdID + "，will try to reload after " + mReloadInterval + "ms");
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.UNSPECIFIED);
                    }

                    if(mkCustomRewardedVideoListener != null){
                        mkCustomRewardedVideoListener.onRewardedVideoAdFailedToLoad(getVendor(),errorCode + "");
                    }

                    if(isActive()) {
                        resetReloadTimer(mReloadInterval, 60004);
                    }else{
                        resetReloadTimer(mReloadInterval, 70001);
                    }
                }
            };
        }

        return dfpRewardedVideoAdListener;
    }

    /**
     * Configures AdColony once with the app ID and every zone, then installs the global reward
     * listener.
     */
    private void initAdcolonyReward() {

        if(!bAdVendorSDKInited) {
            AdColonyAppOptions appOptions = new AdColonyAppOptions();

            // With no zone IDs, or without an Activity to configure with, AdColony is not
            // configured and the flag stays false. Each later preload then tries again.
            if (mAdUnitInfo == null || mAdUnitInfo.getAdUnits().isEmpty() || !(mContext instanceof Activity)) {
                return;
            }

            List<String> zoneids = new ArrayList<>();
            for (AdUnitEntry adUnit : mAdUnitInfo.getAdUnits()) {
                zoneids.add(adUnit.getAdUnitId());
            }

            // Every zone is registered at configure time, because a zone requested later must be
            // one of these.
            AdColony.configure((Activity) mContext, appOptions, getAdAppID(), zoneids.toArray(new String[zoneids.size()]));

            AdColony.setRewardListener(getAdColonyRewardListener());
            bAdVendorSDKInited = true;
        }
    }

    /**
     * Returns early while an unexpired ad is held or any request is in flight. A 60004 retry gets
     * past this check only because the handler has already lowered the count. The request step is
     * posted only for an Activity context.
     */
    private void adcolonyPreload() {

        if(isPreloaded() || mLoadingCount > 0){
            return;
        }

        initAdcolonyReward();

        synchronized (this) {
            if(mContext instanceof Activity)
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sends a request only when none is pending and there is no usable ad. If an
                    // unexpired ad is already held, nothing changes.
                    if (!bWaittingLoaded) {
                        if (adColonyRewardedVideoAd == null || adColonyRewardedVideoAd.isExpired()) {
                            bWaittingLoaded = true;
                            mLoadingCount++;
                            mCurrentAdID = changeAdId();
                            AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " Rewarded ads preload()");
                            AdsLog.d(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " request adid =" + mCurrentAdID);
                            AdsMsg.sendAdsEvent("ads_request", getAdAppID() + "," + mCurrentAdID);
                            AdColony.requestInterstitial(mCurrentAdID, getAdColonyInterstitialListener());
                        }
                    } else {
                        Log.e(TAG, AdUnitEntry.getVendorKey(getVendor()) + " preload is already started,waitting the task done");
                    }
                }
            });
        }
    }

    /**
     * Works like dfpShow: true only means the show was posted to the UI thread.
     */
    public boolean adcolonyShow() {
        boolean bRet = false;

        if (AdsTools.isNetworkAvailable(mContext) && isPreloaded()) {
            if(mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked for null because the watchdog or destroy can clear the ad after
                        // isPreloaded was read.
                        if (adColonyRewardedVideoAd != null) {
                            AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " Rewarded ads show,adid = " + mCurrentAdID);
                            createShowVideoTimeoutTimer();
                            adColonyRewardedVideoAd.show();

                            if (mkCustomRewardedVideoListener != null) {
                                mkCustomRewardedVideoListener.onRewardedVideoAdOpened(getVendor());
                            }
                        }
                    }
                });

                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Created lazily by its getter and reused for every requestInterstitial call.
     */
    private AdColonyInterstitialListener adColonyInterstitialListener;

    public AdColonyInterstitialListener getAdColonyInterstitialListener() {

        if (adColonyInterstitialListener == null) {
            adColonyInterstitialListener = new AdColonyInterstitialListener() {

                @Override
                public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                    adColonyRewardedVideoAd = adColonyInterstitial;
                    notifyRewardLoaded();

                    AdsMsg.sendAdsEvent("ads_loaded", getAdAppID() + "," + mCurrentAdID);
                }

                @Override
                public void onRequestNotFilled(AdColonyZone adColonyZone) {
                    resetAdsLoadedStatus();
                    AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " rewarded video is not available with an error,adid = " + mCurrentAdID + "，will try to reload after " + mReloadInterval + "ms");

                    if(mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.UNSPECIFIED);
                    }

                    if(mkCustomRewardedVideoListener != null){
                        mkCustomRewardedVideoListener.onRewardedVideoAdFailedToLoad(getVendor(), AdsErrorCode.UNSPECIFIED.toString());
                    }

                    if(isActive()) {
                        resetReloadTimer(mReloadInterval, 60004);
                    }else{
                        resetReloadTimer(mReloadInterval, 70001);
                    }
                }

                @Override
                public void onOpened(AdColonyInterstitial ad) {
                    AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " onRewardedVideoExpanded. adid = " + mCurrentAdID);

                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
                    }

                    if(mkCustomRewardedVideoListener != null){
                        mkCustomRewardedVideoListener.onRewardedVideoAdOpened(getVendor());
                    }

                    AdsMsg.sendAdsEvent("ads_showed", getAdAppID() + "," + mCurrentAdID);
                    cancelShowVideoTimeoutTimer();
                    resetAdsLoadedStatus();
                }

                @Override
                public void onClosed(AdColonyInterstitial ad) {
                    notifyRewardCollapse();
                }

                @Override
                public void onExpiring(AdColonyInterstitial ad) {
                    AdsLog.e(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " Rewarded video was expired...will request new one!");
                    bLoaded = false;
                    bWaittingLoaded = false;

                    adcolonyPreload();
                }

                @Override
                public void onClicked(AdColonyInterstitial ad) {
                    AdsMsg.sendAdsEvent("ads_clicked", getAdAppID() + "," + mCurrentAdID);
                }
            };
        }

        return adColonyInterstitialListener;
    }

    private AdColonyRewardListener adColonyRewardListener;

    /**
     * AdColony calls this listener globally after initAdcolonyReward registers it. Only successful
     * rewards are passed on. The log shows the zone from the reward rather than mCurrentAdID.
     */
    public AdColonyRewardListener getAdColonyRewardListener() {

        if (adColonyRewardListener == null) {
            adColonyRewardListener = new AdColonyRewardListener() {
                @Override
                public void onReward(AdColonyReward adColonyReward) {

                    if (adColonyReward.success()) {
                        String rewardName = adColonyReward.getRewardName();
                        int rewardAmount = adColonyReward.getRewardAmount();

                        AdsLog.i(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " onRewarded.adid = " + adColonyReward.getZoneID() + ",Reward name : " + rewardName + ";Reward amount :" + rewardAmount);

                        isSkipped = false;

                        if (mAdsListener != null && (mAdsListener instanceof AdsListenerWithRewarded)) {
                            ((AdsListenerWithRewarded) mAdsListener).onRewarded(rewardName, rewardAmount, isSkipped);
                        }
                    }

                }
            };
        }

        return adColonyRewardListener;
    }

    /**
     * Cancels the retry timer and the watchdog, which also closes the mask. It then releases each
     * vendor's ad and drops the handler after removing any queued messages.
     */
    public void destroy(){
        cancelReloadTimer();
        cancelShowVideoTimeoutTimer();

        if(dfpRewardedVideoAd != null){
            dfpRewardedVideoAd.destroy(mContext);
            dfpRewardedVideoAd = null;
        }

        // The global AdColony reward listener is removed whenever this slot registered it.
        if (getVendor() == 3 && bAdVendorSDKInited) {
            AdColony.removeRewardListener();
        }
        if(adColonyRewardedVideoAd != null){
            adColonyRewardedVideoAd.destroy();
            adColonyRewardedVideoAd = null;
        }

        if(mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
    }

    /**
     * Set by onRequestFilled and cleared by the watchdog and by destroy. isPreloaded also checks
     * whether it has expired.
     */
    private AdColonyInterstitial adColonyRewardedVideoAd;

    /**
     * Creates the SingleReward up front and forwards each setter to it, so every build call
     * returns that same instance.
     */
    public static class Builder {
        private SingleReward singleReward;

        public Builder(Context context) {
            singleReward = new SingleReward(context);
        }

        public Builder setAppID(String appID) {
            singleReward.setAppID(appID);
            return this;
        }

        public Builder setAdListener(AdsListener listener) {
            singleReward.setAdsListener(listener);
            return this;
        }

        public Builder setMkCustomRewardedVideoListener(MkCustomRewardedVideoListener listener) {
            singleReward.setMkCustomRewardedVideoListener(listener);
            return this;
        }

        public Builder addAdID(String unitid) {
            singleReward.addAdID(unitid);
            return this;
        }

        public Builder setIndex(int index){
            singleReward.setIndex(index);
            return this;
        }

        /**
         * Logs the instance before returning it, so separate slots can be told apart in the log.
         */
        public SingleReward build() {
            Log.d(TAG,"this ＝ " + singleReward);
            return singleReward;
        }
    }
}
