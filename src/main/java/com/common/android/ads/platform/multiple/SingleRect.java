/*
 * Shows one 300x250 ad inside a RelativeLayout. For vendor code 1 it adds and loads a
 * PublisherAdView; other codes build and load nothing. preload skips overlapping requests using
 * loadingCounter and mReloadTimerOn. A failed load schedules a Timer task that posts to a
 * main-looper Handler, which calls preload again. Ad callbacks go to the AdsListener as banner
 * events and to AdsMsg, and destory stops the timer, handler and ad view.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleRect extends RelativeLayout{
    private static String TAG = "SingleRect";
    protected AdsListener adsListener;
    private DFPAdListener dfpAdListener = new DFPAdListener();
    private PublisherAdView publisherAdView;
    private int mAdVendor;
    private String mAdUnitId;
    /**
     * Counts requests in flight. It goes up before loadAd and down in the loaded or failed
     * callback, or in the catch when loadAd throws. preload refuses while it is above 0.
     */
    protected int loadingCounter = 0;
    private boolean isLoad = false;

    private FrameLayout mAdViewParent;
    private List<SingleRect> mSingleBannerContainer;

    private Context mContext;
    protected Handler mReloadHandler = null;
    /**
     * Delay before the automatic retry: a failure at time t triggers preload at about t + 5000 ms.
     */
    protected int mReloadInterval = 5000;
    protected Timer mTimer = null;
    private int index = -1;
    /**
     * True from scheduling a reload until the timer fires; while set, preload ignores outside
     * requests, so only the scheduled reload runs.
     */
    private boolean mReloadTimerOn = false;

    private MkMultipleRects manager;

    /**
     * Creates the SingleRect at once and sets its fields directly. build returns that same object,
     * so one builder yields one instance however often build is called.
     */
    public static class Builder{
        private SingleRect singleRect;

        public Builder(Context context){
            singleRect = new SingleRect(context);
        }

        public Builder setManager(MkMultipleRects manager){
            singleRect.setManager(manager);
            return this;
        }

        public Builder setAdVendor(int adVendor){
            singleRect.setAdVendor(adVendor);
            return this;
        }

        public Builder setAdUnitId(String adUnitId){
            singleRect.setAdUnitId(adUnitId);
            return this;
        }

        public Builder setAdListener(AdsListener adListener){
            singleRect.setAdsListener(adListener);
            return this;
        }

        public Builder setAdViewParent(FrameLayout adViewParent){
            singleRect.setAdViewParent(adViewParent);
           return this;
        }

        public Builder setContainer(List<SingleRect> container){
            singleRect.setSingleBannerContainer(container);
            return this;
        }

        public Builder setIndex(int index){
            singleRect.setIndex(index);
            return this;
        }

        public SingleRect build(){
            Log.d(TAG,"this ＝ " + singleRect);

            return singleRect;
        }
    }

    /**
     * The reload handler exists from construction, so a timer started by a failed load has
     * somewhere to post until destory clears it.
     */
    protected SingleRect(@NonNull Context context) {
        super(context);
        this.mContext = context;

        initReloadHandler();
    }

    public List<SingleRect> getSingleBannerContainer() {
        return mSingleBannerContainer;
    }

    public void setSingleBannerContainer(List<SingleRect> singleBannerContainer) {
        mSingleBannerContainer = singleBannerContainer;
    }

    //    ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
    //    set/get
    //    ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public int getAdVendor() {
        return mAdVendor;
    }

    public void setAdVendor(int adVendor) {
        mAdVendor = adVendor;
    }

    public FrameLayout getAdViewParent() {
        return mAdViewParent;
    }

    public void setAdViewParent(FrameLayout adViewParent) {
        mAdViewParent = adViewParent;
    }


//    ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
//    bussiness method
//    ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex(){
        return index;
    }

    /**
     * The unit id is copied into the view only here. setAdUnitId must come before the first
     * preload, and later changes don't reach an existing view.
     */
    protected void initDfpBanner(){
        publisherAdView = new PublisherAdView(mContext);
        publisherAdView.setAdSizes(new AdSize(300,250));
        publisherAdView.setAdUnitId(mAdUnitId);
        publisherAdView.setAdListener(dfpAdListener);

        addView(publisherAdView);
    }

    /**
     * Only vendor code 1 gets a view; any other code leaves this layout empty.
     */
    protected void initBanner() {
        switch (getAdVendor()) {
            case 1:
                initDfpBanner();
                break;
            default : break;
        }
    }

    /**
     * Only onAdLoaded assigns this, setting it to true, so it stays true after the first
     * successful load.
     */
    public boolean isLoad(){
        return isLoad;
    }

    /**
     * Refuses while a request is pending or a reload is scheduled; for vendor codes other than 1
     * it sends nothing.
     */
    public synchronized void preload(){
        if(loadingCounter > 0){
            AdsLog.d(mContext,TAG,"Ad is loading,will cancel your request");
            return;
        }

        if(mReloadTimerOn){
            AdsLog.d(mContext,TAG,"Self reload mechanism is on, your request will be ignore,Ad Unit id =" + this.getAdUnitId());
            return;
        }

        AdsLog.d(mContext,TAG,"sending a request to load Ad.....Ad Unit id =" + this.getAdUnitId());

        switch (getAdVendor()){
            case 1 :
                dfpBannerPreload();
                break;
        }
    }

    /**
     * Creates the view lazily, so a preload after destory builds a new one.
     */
    private void dfpBannerPreload(){
        if (publisherAdView == null) {
            initDfpBanner();
        }

        loadingCounter ++;
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()

                .build();

        try {
            publisherAdView.loadAd(adRequest);
            //至此请求完成
            AdsMsg.sendAdsEvent("ads_request",getAdUnitId());
        } catch (Exception e) {
            // No listener callback follows a throw, so the request ends here.
            loadingCounter--;
            if(adsListener != null){
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
        }

    }

    public MkMultipleRects getManager() {
        return manager;
    }

    public void setManager(MkMultipleRects manager) {
        this.manager = manager;
    }

    /**
     * Detaches this layout from the ViewGroup holding it; does nothing when it has no parent.
     */
    public void removeFromParent(){
        if(getParent() != null){
            Log.d(TAG,"Rect parent = " + getParent());

            ((ViewGroup)getParent()).removeView(SingleRect.this);
        }
    }


    /**
     * Cancels the timer first so no reload is posted after teardown. Clearing the handler's
     * messages drops a reload already posted but not yet handled, and the null listener silences
     * later callbacks.
     */
    public synchronized void destory() {
        cancelReloadTimer();

        if (publisherAdView != null) {
            publisherAdView.destroy();
            publisherAdView = null;
        }

        if(this.mReloadHandler != null){
            this.mReloadHandler.removeCallbacksAndMessages(null);
            this.mReloadHandler = null;
        }

        adsListener = null;
    }

    /**
     * Discards any pending reload task; clearing mReloadTimerOn lets preload accept requests
     * again.
     */
    public synchronized void cancelReloadTimer(){
        if(mTimer != null){
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        mReloadTimerOn = false;
    }

    /**
     * Cancelling first keeps at most one pending reload, so repeated failures restart the delay
     * instead of stacking timers.
     */
    protected synchronized void resetReloadTimer(int interval){
        cancelReloadTimer();
        mTimer = new Timer();
        AdsLog.d(mContext,TAG,"rect will be reloading......" + interval + " ms later; Ad unit id=" + this.getAdUnitId());

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared before posting; otherwise preload would reject the scheduled reload too.
                mReloadTimerOn = false;
                if(mReloadHandler != null){
                    mReloadHandler.sendEmptyMessage(60001);
                }

            }
        }, interval);

        mReloadTimerOn = true;
    }


    private void initReloadHandler() {
        if (mReloadHandler == null) {
            // Bound to the main looper, so the reload and the ad view call it makes run on the
            // main thread, not the Timer thread.
            mReloadHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);

                    // Only the code sent by resetReloadTimer's task triggers a reload; other
                    // messages are ignored.
                    if (msg.what == 60001) {
                        SingleRect.this.preload();
                    }
                }

            };
        }
    }

    private class DFPAdListener extends AdListener{
        public DFPAdListener() {
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if(adsListener != null){
                adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
            }
        }

        /**
         * Reports NETWORK_NO_FILL whatever errorCode is, then schedules a retry after
         * mReloadInterval.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);


            loadingCounter --;
            if(loadingCounter < 0){
                loadingCounter = 0;
            }

            AdsLog.d(mContext, TAG, "DFP rect ad failed to load.Ad Unit id = " + SingleRect.this.getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            }

            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            // Reported to AdsMsg as a click event.
            AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdsLog.i(mContext, TAG, "JavaLog rectExpanded. Ad Unit id = " + SingleRect.this.getAdUnitId());
            if(adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // Clamped at 0 so an unmatched callback can't leave it negative. A negative count
            // would let a later in-flight request slip past preload's > 0 check.
            loadingCounter --;
            if(loadingCounter < 0){
                loadingCounter = 0;
            }

            isLoad = true;
            AdsMsg.sendAdsEvent("ads_loaded",getAdUnitId());
            AdsLog.i(mContext,TAG,"JavaLog rectLoaded.Ad Unit id = " + SingleRect.this.getAdUnitId());
            if(adsListener != null){
                adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
            }
        }
    }
}
