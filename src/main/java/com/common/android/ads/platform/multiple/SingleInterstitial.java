/*
 * Wraps one interstitial ad unit served either by PublisherInterstitialAd (vendor 1) or by the
 * com.facebook.ads InterstitialAd (vendor 2), and runs its loading, showing, retrying and release
 * for one Activity context. Callers set it up through the setters or Builder, then call preload,
 * check isLoaded and call show, and call destory when done. preload posts the vendor load to the
 * UI thread once newRequestWillCanceled rules out a duplicate. The vendor listeners update
 * bLoaded, bShowing, mLoadingCount and mValidCounter and pass events on to AdsListener and
 * MkCustomInterstitialListener. Failed or paused requests start a Timer that posts 60002 or 70001
 * to a main-looper Handler, which calls preload again, while show starts a 6-second timeout that
 * gives up on the display and reloads unless an opened or closed callback cancels it.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.view.LockMask;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements AppEventListener so that app events sent by a vendor 1 ad reach onAppEvent.
 */
public class SingleInterstitial implements AppEventListener {
    private static final String TAG = "SingleInterstitial";
    private Context mContext;

    /**
     * Set by either vendor's loaded callback. Cleared on close, on display timeout and when a
     * vendor 2 ad is found expired at show time; isLoaded reads it.
     */
    private boolean bLoaded = false;

    private AdsListener mAdsListener;
    private MkCustomInterstitialListener mkCustomInterstitialListener;

    private AdListener dfpAdsListener;
    private PublisherInterstitialAd dfpInterstitialAd;

    private InterstitialAdListener fanAdListener;
    private InterstitialAd fanInterstitialAd;

    /**
     * Main-looper target for retry messages from mTimer. destory nulls it, after which timer tasks
     * that still fire post nothing.
     */
    protected Handler mReloadHandler = null;
    /**
     * Delay in milliseconds for every scheduled retry or resume check.
     */
    protected int mReloadInterval = 10 * 1000; // 10 seconds
    /**
     * resetReloadTimer cancels and replaces this timer, so at most one retry is pending.
     */
    protected Timer mTimer = null;
    /**
     * Requests in flight: raised just before each loadAd, lowered by a loaded callback, by a throw
     * from loadAd and by the 60002/70001 handler. Any value above 0 makes newRequestWillCanceled
     * refuse new requests.
     */
    protected int mLoadingCount = 0;
    private Timer mShowVideoTimeoutTimer;

    /**
     * Measured in seconds to match mValidCounter: 30 * 60 = 1800.
     */
    private static final long AD_VALID_INTERVAL = 30 * 60; // 30 minutes
    private String mAdID = null;
    /**
     * Selects the branch in every switch: 1 uses PublisherInterstitialAd and 2 uses
     * InterstitialAd. Any other value, including the default -1, makes preload, show and isLoaded
     * do nothing.
     */
    private int mAdVendor = -1;

    /**
     * Set by the opened or displayed callback and cleared on close; while true,
     * newRequestWillCanceled refuses requests.
     */
    private boolean bShowing = false; //if the video is showing

    /**
     * Log position, printed as index + 1, so index 0 appears as Ad_1.
     */
    private int index = -1;

    /**
     * Epoch seconds of the last vendor 2 load, or -1 when no load is current; only vendor 2
     * callbacks set or clear it.
     */
    private long mValidCounter = -1;

    /**
     * Milliseconds allowed between show and the opened callback before the display is given up.
     */
    private int mAdsShowTimeout = 6 * 1000;//after 6s,showing is treated as timed out

    /**
     * Cleared by pause and set by resume. preload and the failure callbacks read it to choose
     * between a real request and a deferred 70001 check.
     */
    private boolean bActive = true;

    /**
     * The reload handler is created here so timer messages have a target until destory.
     */
    public SingleInterstitial(Context context) {
        mContext = context;
        initReloadHandler();
    }

    /**
     * Only sets the flag: a load already in flight continues, and later requests are deferred
     * until resume.
     */
    public void pause() {
        bActive = false;
    }

    public void resume() {
        bActive = true;
    }

    public boolean isActive() {
        return bActive;
    }

    public void setMkCustomInterstitialListener(final MkCustomInterstitialListener listener) {
        mkCustomInterstitialListener = listener;
    }

    public void setAdsListener(final AdsListener listener) {
        mAdsListener = listener;
    }

    public void setAdVendor(int vendor) {
        mAdVendor = vendor;
    }

    /**
     * Both vendor init methods read this when they create a new ad object, so a change takes
     * effect from the next request.
     */
    public void setAdUnitID(final String id) {
        mAdID = id;
    }

    public String getAdUnitId() {
        return mAdID;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getVendor() {
        return mAdVendor;
    }

    // 2.load data
    public synchronized void preload() {
        // Requests need an Activity because the load is posted with runOnUiThread; with any other
        // context this call does nothing and schedules no retry.
        if (mContext != null && mContext instanceof Activity) {
            if (!isActive()) {
                AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " paused,request will be canceled.(id = " + getAdUnitId() + ")");
                // While paused no request is sent. A 70001 check is scheduled instead, and it
                // reschedules itself every mReloadInterval until resume.
                resetReloadTimer(mReloadInterval, 70001);
            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The vendor methods run newRequestWillCanceled themselves, so repeated
                        // preload calls do not start a second load while one is loaded, loading or
                        // showing.
                        if (-1 != getVendor()) {
                            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " send an new request.(id = " + getAdUnitId() + ")");
                        }

                        switch (getVendor()) {
                            case 1:
                                dfpInterstitialPreload();
                                break;
                            case 2:
                                fanInterstitialPreload();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    // 3.show admobs
    // @return:if the ad is loaded and will be shown,return true; else,return false.
    public synchronized boolean show() {
        // True only means the show was posted to the UI thread; the outcome arrives later through
        // the opened callback or the display timeout.
        boolean bRet = false;
        switch (getVendor()) {
            case 1:
                bRet = dfpInterstitialShow();
                break;
            case 2:
                bRet = fanInterstitialShow();
                break;
            default:
                break;
        }
        return bRet;
    }

    public synchronized boolean isShowing() {
        return bShowing;
    }

    // 4.release resouce
    public void destory() {
        // 关掉定时器
        cancelReloadTimer();
        // This also posts closeMask, which removes any lock mask left by a pending show.
        cancelShowVideoTimeoutTimer();
        // 释放广告
        switch (getVendor()) {
            case 1:
                // dfpAdsListener is nulled too, so getDfpAdsListener would build a new listener if
                // this instance loaded again.
                dfpInterstitialAd = null;
                dfpAdsListener = null;
                break;
            case 2:
                // The listener is detached before destroy, so this instance's listener is no
                // longer attached to the destroyed ad.
                if (fanInterstitialAd != null) {
                    fanInterstitialAd.setAdListener(null);
                    fanInterstitialAd.destroy();
                }
                break;
            default:
                break;
        }
        // With pending messages removed and the handler nulled, timer tasks that still fire find
        // no handler and send nothing.
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
    }

    public synchronized boolean isLoaded() {
        // Returns bLoaded only for vendors 1 and 2 and does not check expiry; vendor 2 expiry is
        // checked separately through isAdExpired.
        boolean bRet = false;
        switch (getVendor()) {
            case 1:
                bRet = bLoaded;
                break;
            case 2:
                bRet = bLoaded;
                break;
            default:
                break;
        }
        return bRet;
    }

    //取消展示计时器
    private void cancelShowVideoTimeoutTimer() {
        // When no timer is pending the timer part is skipped, but closeMask is still posted below,
        // so every caller also releases the lock mask.
        if (mShowVideoTimeoutTimer != null) {
            mShowVideoTimeoutTimer.purge();
            mShowVideoTimeoutTimer.cancel();
            mShowVideoTimeoutTimer = null;
        }

        //解锁当前设备
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().closeMask();
                }
            });
        }
    }

    //设置展示计时器
    private void createShowVideoTimeoutTimer() {
        // Only one timeout timer exists at a time; a second show while one is pending keeps the
        // first deadline.
        if (mShowVideoTimeoutTimer == null) {
            mShowVideoTimeoutTimer = new Timer();
            mShowVideoTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. Cancelling here also closes the mask, and clearing
                    // bLoaded lets preload get past the loaded check so a fresh ad is requested.
                    cancelShowVideoTimeoutTimer();

                    bLoaded = false;

                    preload();//开始重新再加载

                    AdsLog.d(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " Ad_" + (getIndex() + 1) + " showing-time-out error occured,ad unit id = " + getAdUnitId());

                    // The custom listener hears of the failed display only after the reload has
                    // been requested.
                    if (mkCustomInterstitialListener != null)
                        mkCustomInterstitialListener.onInterstitialAdOpenedFailed(SingleInterstitial.this);
                }
            }, mAdsShowTimeout);
        }

        // The mask is shown on every call, even when a timeout timer already existed.
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().showMask((Activity) mContext, LockMask.DEFAULT_UI_1, 153);
                }
            });
        }
    }

    /**
     * purge and cancel discard the scheduled retry task; the next resetReloadTimer starts a new
     * Timer.
     */
    public void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Replaces any pending timer with one that posts msg to mReloadHandler after interval
     * milliseconds. 60002 is the retry after a failure and 70001 the paused check; only the log
     * text differs here. For example, an interval of 10000 is logged as 10s.
     */
    protected synchronized void resetReloadTimer(int interval, final int msg) {
        cancelReloadTimer();
        if (msg == 60002) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " will try to load after " + interval / 1000 + "s,(id = " + getAdUnitId() + ")");
        } else {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is waitting for being resumed,check in" + interval / 1000 + "s,(id = " + getAdUnitId() + ")");
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread; the handler moves the preload to the main
                // looper.
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(msg);
                }
            }
        }, interval);
    }

    private void initReloadHandler() {
        if (mReloadHandler == null) {
            // Bound to the main looper, so preload is always called from the main thread whichever
            // Timer thread posted the message.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A failed load never lowers mLoadingCount in the failure callbacks, so the
                    // retry message lowers it here first; otherwise newRequestWillCanceled would
                    // still see a load in flight and drop the retry. A 70001 from a preload made
                    // while paused follows no request, so the count stays at 0.
                    if (msg.what == 60002) {
                        mLoadingCount--;
                        preload();
                    } else if (msg.what == 70001) {
                        // When still paused, the check is rescheduled instead of sending a
                        // request.
                        if (SingleInterstitial.this.isActive()) {
                            if (mLoadingCount > 0)
                                mLoadingCount--;
                            preload();
                        } else {
                            resetReloadTimer(mReloadInterval, 70001);
                        }
                    }

                }

            };
        }
    }

    //这里放在一个方法中，是因为单个的广告展示，在dfp和fan都需要用到：
    private boolean newRequestWillCanceled() {
        // The checks run in order (loaded, loading, showing); the first one that matches logs its
        // reason and cancels the request.
        boolean bCanceled = false;
        // A loaded ad blocks new requests, except a vendor 2 ad whose load time is older than
        // AD_VALID_INTERVAL, which falls through to the loading and showing checks so that one
        // fresh one is fetched.
        if (isLoaded()) {
            // add the condition of whether fan has been valid.
            boolean expired = this.getVendor() == 2 && isAdExpired();
            if (!expired) {
                AdsLog.d(mContext, TAG, "Canceled,since Ad_" + (getIndex() + 1) + " is loaded,new request will be canceled.(id = " + getAdUnitId() + ")");
                bCanceled = true;//这里，已经加载过了，就不用再加载了
            }
        }
        // Example: after a vendor 1 failure mLoadingCount stays at 1 until the 60002 message
        // lowers it to 0, so a direct preload in between is cancelled here.
        if (!bCanceled && mLoadingCount > 0) {
            AdsLog.d(mContext, TAG, "Canceled,since Ad_" + (getIndex() + 1) + " is loading/re-loading,new request will be canceled.(id = " + getAdUnitId() + ")");
            bCanceled = true;
        } else if (!bCanceled && isShowing()) {
            AdsLog.d(mContext, TAG, "Canceled,since Ad_" + (getIndex() + 1) + " is showing,new request will be canceled.(id = " + getAdUnitId() + ")");
            bCanceled = true;
        }
        return bCanceled;
    }

    private void updateAdValidCounter() {
        // Whole seconds since the epoch, the same unit as AD_VALID_INTERVAL.
        mValidCounter = System.currentTimeMillis() / 1000;
    }

    private void resetAdValidCounter() {
        // -1 means no current load, which isAdValid and isAdExpired both treat as not expired.
        mValidCounter = -1;
    }

    /**
     * Valid only while fewer than AD_VALID_INTERVAL seconds have passed. Example: loaded at 1000
     * and checked at 2799 gives 1799, still valid; checked at 2800 gives 1800, invalid. An unset
     * counter returns false.
     */
    private boolean isAdValid() {
        boolean bRet = false;
        long now = System.currentTimeMillis() / 1000;
        if (mValidCounter > 0) {
            if (now - mValidCounter < AD_VALID_INTERVAL)
                bRet = true;
            else
                bRet = false;
        }
        return bRet;
    }

    public boolean isAdExpired() {
        // Vendor 1 ads never expire here. A vendor 2 ad is expired only when a load time is
        // recorded and isAdValid rejects it, so an ad with no load (counter -1) is not expired.
        boolean bRet = false;
        switch (getVendor()) {
            case 1:
                break;
            case 2:
                if ((mValidCounter > 0) && !isAdValid()) {
                    bRet = true;
                } else {
                    bRet = false;
                }
                break;
            default:
                break;
        }
        return bRet;
    }
    //==============================================================================================
    //=============================================DFP==============================================
    //==============================================================================================

    private void initDfpInterstitial() {
        // Each request builds a new PublisherInterstitialAd; the listener object is shared across
        // them.
        dfpInterstitialAd = new PublisherInterstitialAd(mContext);
        dfpInterstitialAd.setAdListener(getDfpAdsListener());
        dfpInterstitialAd.setAdUnitId(getAdUnitId());
    }

    //sub method 2:DFP_INTERSTITIAL
    private void dfpInterstitialPreload() {
        // The duplicate check runs first, so a new ad object never replaces one that is loaded,
        // loading or showing.
        boolean bCanceled = newRequestWillCanceled();
        if (!bCanceled) {
            initDfpInterstitial();
            if (dfpInterstitialAd != null) {
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                builder.addCustomTargeting("openInStore", "_yes");
                // Registers this object so app events from this ad reach onAppEvent.
                dfpInterstitialAd.setAppEventListener(this);
                PublisherAdRequest adRequest = builder.build();
                try {
                    // Raised before loadAd so that the decrement in the loaded callback and the
                    // one in the catch block both balance it.
                    mLoadingCount++;
                    dfpInterstitialAd.loadAd(adRequest);
                    // The request event is sent only when loadAd returns without throwing.
                    AdsMsg.sendAdsEvent("ads_request", getAdUnitId());

                } catch (Exception e) {
                    // No listener callback follows a throw, so the request ends here.
                    mLoadingCount--;
                    if (mAdsListener != null) {
                        // A throw is reported as NETWORK_NO_FILL and no retry is scheduled.
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }
                }
            }
        }
    }

    // sub method 3:DFP_INTERSTITIAL
    private boolean dfpInterstitialShow() {
        boolean bRet = false;
        // Needs an Activity, an ad object and a loaded ad. If any check fails, nothing is shown,
        // no reload starts and false is returned.
        if (mContext != null && mContext instanceof Activity && dfpInterstitialAd != null && isLoaded()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The timeout starts before show, so a display that never opens is given up
                    // after mAdsShowTimeout.
                    createShowVideoTimeoutTimer();
                    dfpInterstitialAd.show();
                }
            });
            bRet = true;
        }
        return bRet;
    }

    private AdListener getDfpAdsListener() {
        // Built once and shared by every PublisherInterstitialAd this instance creates.
        if (dfpAdsListener == null) {
            dfpAdsListener = new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Clearing loaded and showing lets the next preload pass
                    // newRequestWillCanceled; no reload is started here.
                    bLoaded = false;

                    bShowing = false;

                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialDismissed." + "Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    // new Handler() binds to the looper of the thread running this callback, and
                    // the closed notifications reach the listeners 300 ms later.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mkCustomInterstitialListener != null)
                                mkCustomInterstitialListener.onInterstitialAdClosed(SingleInterstitial.this);
                            if (mAdsListener != null)
                                mAdsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
                        }
                    }, 300);

                    //在关闭的时候处理计时器还有对应窗口的锁：
                    cancelShowVideoTimeoutTimer();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialFailed errorCode = " + errorCode + ",Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    // Failure leaves bLoaded and mLoadingCount unchanged. The listeners are told
                    // first, then a retry is scheduled.
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }

                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdFailedToLoad(SingleInterstitial.this, "error code = " + errorCode);
                    }

                    // When active, 60002 retries after mReloadInterval; when paused, 70001 waits
                    // for resume. In both cases the handler lowers mLoadingCount before it calls
                    // preload.
                    if (isActive()) {
                        resetReloadTimer(mReloadInterval, 60002);
                    } else {
                        resetReloadTimer(mReloadInterval, 70001);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // For vendor 1, leaving the application is reported as a click.
                    if (mAdsListener != null) {
                        mAdsListener.onAdsClicked(AdType.AdTypeInterstitialAds);
                    }
                    AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialShown." + "Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    // From here until close, newRequestWillCanceled refuses new requests.
                    bShowing = true;

                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdOpened(SingleInterstitial.this);
                    }

                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
                    }
                    AdsMsg.sendAdsEvent("ads_showed", getAdUnitId());

                    //已经展示，取消展示超时计时器：
                    cancelShowVideoTimeoutTimer();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialLoaded." + "Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    bLoaded = true;

                    if (mAdsListener != null) {
                        mAdsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
                    }

                    AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());

                    // A successful load drops any pending retry and ends the in-flight count for
                    // this request.
                    cancelReloadTimer();
                    mLoadingCount--;
                }


            };
        }
        return dfpAdsListener;
    }

    //==============================================================================================
    //=============================================FAN==============================================
    //==============================================================================================
    private void initFanInterstitial() {
        // The ad it replaces is spent (shown, failed or expired), so it is released first.
        if (fanInterstitialAd != null) {
            fanInterstitialAd.setAdListener(null);
            fanInterstitialAd.destroy();
        }
        // Each request gets a new ad object tied to the current ad unit id and the shared
        // listener.
        fanInterstitialAd = new InterstitialAd(mContext, getAdUnitId());
        fanInterstitialAd.setAdListener(getFanAdListener());
    }

    //sub method 2:FAN_INTERSTITIAL
    private void fanInterstitialPreload() {
        // For vendor 2, a loaded but expired ad passes this check and is then replaced below.
        boolean bCanceled = newRequestWillCanceled();
        if (!bCanceled) {
            // This only logs; the reload then runs the same way as a normal request.
            if (isAdExpired()) {
                AdsLog.e(mContext, TAG, "New request works,since Ad_" + (getIndex() + 1) + " has been expired.(id = " + getAdUnitId() + ")");
            }

            initFanInterstitial();
            if (fanInterstitialAd != null) {
                try {
                    mLoadingCount++;
                    fanInterstitialAd.loadAd();
                    AdsMsg.sendAdsEvent("ads_request", getAdUnitId());
                } catch (Exception e) {
                    // No listener callback follows a throw, so the request ends here.
                    mLoadingCount--;
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }
                }
            }
        }
    }

    // sub method 3:FAN_INTERSTITIAL
    private boolean fanInterstitialShow() {
        boolean bRet = false;
        if (mContext != null && mContext instanceof Activity && fanInterstitialAd != null && isLoaded()) {
            // An ad older than AD_VALID_INTERVAL is not shown: bLoaded is cleared, a new request
            // starts and false is returned, so the caller sees no display.
            if (!isAdExpired()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        createShowVideoTimeoutTimer();
                        fanInterstitialAd.show();
                    }
                });
                bRet = true;
            } else {
                bLoaded = false;
                preload();
            }
        }
        return bRet;
    }

    private InterstitialAdListener getFanAdListener() {
        // Built once and reused by every new InterstitialAd that initFanInterstitial creates.
        if (fanAdListener == null) {
            fanAdListener = new InterstitialAdListener() {

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialShown." + "Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    // Unlike vendor 1, the display timeout is not cancelled here; it is cancelled
                    // only when the ad is dismissed.
                    bShowing = true;

                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdOpened(SingleInterstitial.this);
                    }

                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
                    }
                    AdsMsg.sendAdsEvent("ads_showed", getAdUnitId());
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    bLoaded = false;

                    // Clearing the load time makes isAdExpired return false until the next load.
                    resetAdValidCounter();
                    bShowing = false;

                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialDismissed." + "Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mkCustomInterstitialListener != null)
                                mkCustomInterstitialListener.onInterstitialAdClosed(SingleInterstitial.this);
                            if (mAdsListener != null)
                                mAdsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
                        }
                    }, 300);

                    /*same as the dfp*/
                    cancelShowVideoTimeoutTimer();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Clearing the load time means the failed ad cannot later count as expired.
                    resetAdValidCounter();
                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialFailed error = " + adError.getErrorMessage() + ",Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }

                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdFailedToLoad(SingleInterstitial.this, adError.getErrorMessage());
                    }

                    // The retry choice is the same as in the vendor 1 failure path.
                    if (isActive()) {
                        resetReloadTimer(mReloadInterval, 60002);
                    } else {
                        resetReloadTimer(mReloadInterval, 70001);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdsLog.i(mContext, TAG, "JavaLog onInterstitialLoaded." + "Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

                    bLoaded = true;
                    // Starts the AD_VALID_INTERVAL window used by isAdValid and isAdExpired.
                    updateAdValidCounter();
                    if (mAdsListener != null) {
                        mAdsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
                    }
                    AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());
                    cancelReloadTimer();
                    mLoadingCount--;
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Unlike vendor 1, a click only sends the event and does not call
                    // AdsListener.onAdsClicked.
                    AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
                }

            };
        }
        return fanAdListener;
    }

    @Override
    public void onAppEvent(String name, String info) {
        AdsLog.d(mContext, TAG, "AppEvent name = " + name + ",data = " + info);
        // Only an event named click is handled: info goes to AdsTools.openAppStore and a click
        // event is sent. Empty or other names are only logged.
        if (!TextUtils.isEmpty(name)) {
            if (name.equals("click")) {
                AdsTools.openAppStore(mContext, info);
                AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
            }
        }
    }

    /**
     * Creates the instance in its constructor and forwards each setter to it, so every build call
     * returns that same object.
     */
    public static class Builder {

        private SingleInterstitial singleInterstitial;

        public Builder(final Context context) {
            singleInterstitial = new SingleInterstitial(context);
        }

        public Builder setAdListener(final AdsListener listener) {
            singleInterstitial.setAdsListener(listener);
            return this;
        }

        public Builder setMkCustomInterstitialListener(final MkCustomInterstitialListener listener) {
            singleInterstitial.setMkCustomInterstitialListener(listener);
            return this;
        }

        public Builder setAdVendor(int vendor) {
            singleInterstitial.setAdVendor(vendor);
            return this;
        }

        public Builder setAdID(String id) {
            singleInterstitial.setAdUnitID(id);
            return this;
        }

        public Builder setIndex(int index) {
            singleInterstitial.setIndex(index);
            return this;
        }

        public SingleInterstitial build() {
            Log.d(TAG, "this \uff1d " + singleInterstitial);
            return singleInterstitial;
        }
    }

}
