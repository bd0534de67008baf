/*
 * Manages one banner slot backed by one of three ad sources, chosen by the vendor code: 1 is a DFP
 * PublisherAdView, 2 is a FAN AdView banner, and 4 is a FAN NativeAd drawn into an inflated
 * layout. preload() checks the loaded, in-flight, reload-timer and paused states, then starts that
 * vendor's request on the UI thread. The vendor listener callbacks lower loadingCounter, set
 * isLoad, report to the AdsListener and ask the MkMultipleBanners manager to handleAutoShow().
 * Failures, and each showAtTop() of a loaded ad, arm a java.util.Timer whose task posts
 * MSG_RELOAD_AD to a main-looper Handler, which calls preload() again, so the slot keeps
 * refreshing until destory(). FAN ads also store their load time in seconds and count as expired
 * after AD_VALID_INTERVAL, and native ads run a looping slide animation that pause() stops and
 * resume() restarts.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.R;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 单个banner广告：负责加载、显示、过期判定以及失败/显示后的自动重新加载
 */
public class SingleBanner implements AppEventListener {

    private static String TAG = "SingleBanner";
    /**
     * Compared against whole seconds, because mValidCounter stores System.currentTimeMillis() /
     * 1000; only vendor codes 2 and 4 are checked against it in isAdExpired().
     */
    private static final long AD_VALID_INTERVAL = 1800;// 30 min

    protected AdsListener adsListener;
    /**
     * A single listener instance is shared by every DFP load; it is attached to publisherAdView in
     * initDfpBanner(), and its callbacks adjust loadingCounter and isLoad of this banner.
     */
    private DFPAdListener dfpAdListener = new DFPAdListener();
    /**
     * Selects the code path throughout: 1 uses publisherAdView, 2 uses fanAdView, 4 uses
     * fanNativeAd drawn into fanNativeAdLayout; with any other value preload() starts nothing and
     * getAdView() returns null.
     */
    private int mAdVendor;
    private String mAdUnitId;
    /**
     * Host for the ad view; show() throws if it is null, and initFanNativeAdLayout() inflates
     * against it to obtain layout params before sizing them.
     */
    private FrameLayout mAdViewParent;

    private Activity mContext;
    // Ad vendor specific views
    private PublisherAdView publisherAdView;
    /**
     * Created lazily on the first vendor-2 preload and reused for later loads; destory() releases
     * it.
     */
    private AdView fanAdView;
    /**
     * Replaced with a new object on each vendor-4 request; the native listener compares each
     * callback's Ad against this field so that only the current object's load is shown.
     */
    private NativeAd fanNativeAd;
    /**
     * Inflated once and reused as the visible view for vendor 4; each successful native load
     * refills its children in inflateAd().
     */
    private LinearLayout fanNativeAdLayout;

    public List<SingleBanner> getSingleBannerContainer() {
        return mSingleBannerContainer;
    }

    public void setSingleBannerContainer(List<SingleBanner> singleBannerContainer) {
        mSingleBannerContainer = singleBannerContainer;
    }


    private List<SingleBanner> mSingleBannerContainer;

    /**
     * Notified through handleAutoShow() after every successful load from any vendor; when it is
     * null the call is skipped.
     */
    private MkMultipleBanners manager;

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

    /**
     * Zero-based position; log labels print index + 1, so a banner whose index was never set logs
     * as Ad_0.
     */
    private int index = -1;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Creator 用以完成SingleBanner的初始化
     */
    public static class Builder {

        private SingleBanner singleBanner;

        /**
         * The banner is created at once, so each setter below writes straight into it and build()
         * returns that same instance; calling build() twice yields one object, not two.
         */
        public Builder(Activity context) {
            super();
            singleBanner = new SingleBanner(context);
        }

        public Builder setManager(MkMultipleBanners manager) {
            singleBanner.setManager(manager);
            return this;
        }

        public Builder setAdVendor(int adVendor) {
            singleBanner.setAdVendor(adVendor);
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            singleBanner.setAdUnitId(adUnitId);
            return this;
        }

        public Builder setAdListener(AdsListener adListener) {
            singleBanner.setAdsListener(adListener);
            return this;
        }

        public Builder setAdViewParent(FrameLayout adViewParent) {
            singleBanner.setAdViewParent(adViewParent);
            return this;
        }

        public Builder setContainer(List<SingleBanner> container) {
            singleBanner.setSingleBannerContainer(container);
            return this;
        }

        public Builder setIndex(int index) {
            singleBanner.setIndex(index);
            return this;
        }

        public SingleBanner build() {
            Log.d(TAG, "this ＝ " + singleBanner);
            return singleBanner;
        }
    }

    // 是否处于活动状态（resume为true，pause为false）
    private boolean bActive = true;


    /**
     * Only an Activity is accepted because preload() posts the request through runOnUiThread; the
     * reload handler is created here, once, bound to the main looper.
     */
    protected SingleBanner(@NonNull Activity context) {
        mContext = context;
        initReloadHandler();
    }

    /**
     * Sets the active flag before preload() so its paused check passes; an expired FAN ad has its
     * loaded flag and timestamp cleared first, otherwise preload() would stop at its isLoad()
     * check.
     */
    public void resume() {
        bActive = true;
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " <-resume->");

        // 未加载或已过期时重新请求
        if (!isLoad() || isAdExpired()) {
            if (isAdExpired()) {
                resetLoadedStatus();
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " is expired,reload again..."
                        + "Ad Unit id = " + getAdUnitId());
            }
            preload();
        }
        // 对于fan native ad，resume时重新开启animation
        if (getAdVendor() == 4
                && getAdView().getVisibility() == View.VISIBLE && fanNativeAnimationIndex == 0) {
            // The restart goes through the handler one second later instead of running here,
            // giving the native view time to finish rendering; the handler checks isActive()
            // again, so a pause within that second cancels it. An index of 0 means no loop is
            // running.
            mReloadHandler.sendEmptyMessageDelayed(MSG_REFRESH_FAN_NATIVE_ANIMATION, 1000);
        }
    }

    /**
     * Clearing the flag makes any later preload(), including the one posted by a pending reload
     * timer, return without a request.
     */
    public void pause() {
        bActive = false;
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " <-pause->");
        // 对于fan native ad，pause时先停止animation
        if (fanNativeAnimationIndex > 0) {
            // Resetting the index to 0 ends the loop, because the animation end callback only
            // schedules the next step while the index is above 0.
            fanNativeAnimationIndex = 0;
            AdsLog.d(mContext, TAG, "stop fan native ad's animation");
            if (fanNativeAdTextInfoLayout != null) {
                fanNativeAdTextInfoLayout.clearAnimation();
            }
            if (fanNativeMediaView != null) {
                fanNativeMediaView.clearAnimation();
                // Hidden while paused; updateFanNativeAdAnimation() sets it back to VISIBLE when
                // the loop restarts.
                fanNativeMediaView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isActive() {
        return bActive;
    }

    // dfp 标准banner的初始化
    protected void initDfpBanner() {
        // Called lazily from dfpBannerPreload() on the UI thread the first time vendor 1 loads.
        publisherAdView = new PublisherAdView(mContext);
        final List<AdSize> sizes;
        // 平板处理
        if (AdsTools.isTablet(mContext)) {
            // Tablets take a width and height from AdsTools; a null result falls back to 320x50.
            int[] bannerSize = AdsTools.getAdjustBannerSize4Tablet(mContext);
            if (bannerSize == null) {
                Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                // The phone size is used instead, so the view still gets its ad unit and listener.
                bannerSize = new int[]{320, 50};
            }
            Log.d(TAG, "Get banner size for tablet: width = " + bannerSize[0] + ",height = " + bannerSize[1]);
            sizes = Arrays.asList(new AdSize(bannerSize[0], bannerSize[1]));
            publisherAdView.setAdSizes(sizes.toArray(new AdSize[sizes.size()]));
        } else {
            // Phones always request the 320x50 size.
            sizes = Arrays.asList(new AdSize(320, 50));
        }
        if (sizes != null && !sizes.isEmpty()) {
            publisherAdView.setAdSizes(sizes.toArray(new AdSize[sizes.size()]));
        } else {
            Log.e(TAG, "Banner sizes is null");
        }

        // The unit id and listener are bound when the view is created; later DFP loads reuse this
        // view without setting them again.
        publisherAdView.setAdUnitId(mAdUnitId);
        publisherAdView.setAdListener(dfpAdListener);
    }

    // fan 标准banner的初始化
    protected void initFanBanner() {
        // Tablets get the 90-high FAN banner size, phones the 50-high one.
        com.facebook.ads.AdSize fanAdSize;
        if (AdsTools.isTablet(mContext)) {
            fanAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
        } else {
            fanAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        }
        // Like the DFP view, the FAN AdView is built once, taking the unit id at this moment and a
        // fresh FANAdListener.
        fanAdView = new AdView(mContext, getAdUnitId(), fanAdSize);
        fanAdView.setAdListener(new FANAdListener());
    }


    // 广告加载成功为true，此时与pause无关，仅仅是表示广告网络已经返回广告加载成功，至于后续是否重新加载，不再我们的控制范围，所以要和loading区分
    private boolean isLoad = false;

    // 正在进行中的请求数
    protected int loadingCounter = 0;

    public boolean isLoad() {
        return isLoad;
    }

    /**
     * Clearing the timestamp as well means isAdExpired() reports false until the next load stores
     * a new one, because it requires mValidCounter > 0.
     */
    public void resetLoadedStatus() {
        isLoad = false;
        resetAdValidCounter();
    }

    /**
     * 发起当前广告的加载；已加载、加载中、重载计时中或处于pause状态时不发起请求
     */
    public synchronized void preload() {
        // 广告已经加载成功
        if (isLoad()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " already loaded,will cancel new request."
                    + "Ad Unit id =" + getAdUnitId());
            return;
        }
        // 广告正在请求中
        if (loadingCounter > 0) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is loading,will cancel new request."
                    + "Ad Unit id =" + getAdUnitId());
            return;
        }

        // 处理reload的情况
        if (mReloadTimerOn) {
            AdsLog.d(
                    mContext,
                    TAG,
                    "Ad_" + (getIndex() + 1)
                            + "'s self-reload mechanism is running, will cancel new request,Ad Unit id ="
                            + getAdUnitId());
            return;
        }

        // 处于pause状态时不发起请求
        if (!isActive()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is paused, will cancel new request,"
                    + "Ad Unit id =" + getAdUnitId());
            return;
        }
        // All four guards have passed; the in-flight counter is raised inside each vendor method
        // on the UI thread, not here.
        AdsLog.d(mContext, TAG, "sending a request to load Ad.....Ad Unit id =" + getAdUnitId());
        /**
         * 发送广告请求事件
         */
        AdsMsg.sendAdsEvent("ads_request", getAdUnitId());
        /**
         * 按广告平台在UI线程发起请求
         */
        if (mContext instanceof Activity) {
            // The vendor code is read when the runnable runs, not when preload() was called; codes
            // other than 1, 2 and 4 start no request.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (getAdVendor()) {
                        case 1: {
                            dfpBannerPreload();
                        }
                        break;
                        case 2: {
                            fanBannerPreload();
                        }
                        break;
                        case 4: {
                            fanNativePreload();
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * isLoad is cleared and the counter raised before loadAd(), so preload() refuses a second
     * request until a DFPAdListener callback or the catch block lowers the counter again.
     */
    private void dfpBannerPreload() {
        if (publisherAdView == null) {
            initDfpBanner();
        }

        isLoad = false;
        ++loadingCounter;

        PublisherAdRequest.Builder adRequest = new PublisherAdRequest.Builder();

        adRequest.addCustomTargeting("openInStore", "_yes");

        // Registering this class as the app-event listener routes events sent by the creative to
        // onAppEvent(), where a "click" event opens the app store with the event data.
        publisherAdView.setAppEventListener(this);
        try {
            publisherAdView.loadAd(adRequest.build());
        } catch (Exception e) {
            // No listener callback follows a throw, so the request ends here and a reload is
            // scheduled as after a failed load.
            --loadingCounter;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            resetReloadTimer(mReloadInterval);
        }
    }

    /**
     * Same counting and failure handling as dfpBannerPreload(), with the FAN AdView built on first
     * use.
     */
    private void fanBannerPreload() {
        if (fanAdView == null) {
            initFanBanner();
        }

        isLoad = false;
        ++loadingCounter;

        try {
            fanAdView.loadAd();
        } catch (Exception e) {
            --loadingCounter;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            resetReloadTimer(mReloadInterval);
        }
    }

    /**
     * Sizing happens only when the layout is first inflated; later native loads reuse the sized
     * layout.
     */
    private void initFanNativeAdLayout() {
        if (fanNativeAdLayout == null) {
            // Inflating with mAdViewParent as root but attachToRoot false gives the layout its
            // parent's FrameLayout params without adding it, and the width and height assignments
            // below write into those params.
            fanNativeAdLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_fan_native_ad_diy,
                    mAdViewParent, false);
            // 平板处理
            int height;
            int width;
            if (AdsTools.isTablet(mContext)) {
                int[] bannerSize = AdsTools.getAdjustBannerSize4Tablet(mContext);
                if (bannerSize == null) {
                    Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                    // On a null tablet size the method returns with the layout inflated but still
                    // at its XML size; because the layout is then non-null, this branch is not
                    // reached again.
                    return;
                }
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerSize[1], mContext
                        .getResources().getDisplayMetrics());
                width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerSize[0], mContext
                        .getResources().getDisplayMetrics());
            } else {
                // Converts dp to pixels for the screen density; for example at density 2.0, 50 dp
                // gives 100 px and 320 dp gives 640 px.
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources()
                        .getDisplayMetrics());
                width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources()
                        .getDisplayMetrics());
            }
            fanNativeAdLayout.getLayoutParams().width = width;
            fanNativeAdLayout.getLayoutParams().height = height;
        }
    }

    private void fanNativePreload() {
        // The layout must exist before the listener's inflateAd() fills it, so it is prepared
        // before the request.
        initFanNativeAdLayout();

        // A new NativeAd is made on every request. The one it replaces is not destroyed here; only
        // destory() releases fanNativeAd. The request is counted, as the other vendors' are.
        ++loadingCounter;
        fanNativeAd = new NativeAd(mContext, getAdUnitId());
        // Each NativeAd gets its own listener, and onAdLoaded() ignores a result whose Ad is not
        // the current fanNativeAd.
        fanNativeAd.setAdListener(new FANNativeAdListener());
        // Initiate a request to load an ad.
        fanNativeAd.loadAd();
    }

    /**
     * Attaches the view if it has no parent and hands over to showAtTop(), which makes it visible.
     * Before the first preload of vendor 1, 2 or 4, getAdView() is null and nothing is attached or
     * shown.
     */
    public synchronized void show( ) {
        if (mAdViewParent == null) {
            throw new RuntimeExecutionException(new Throwable("AdViewParent should not be null!"));
        }
        if (getAdView() != null && getAdView().getParent() == null) {
            mAdViewParent.addView(getAdView());
        }

        showAtTop();
    }

    public MkMultipleBanners getManager() {
        return manager;
    }

    public void setManager(MkMultipleBanners manager) {
        this.manager = manager;
    }

    /**
     * Returns null for unknown vendor codes and for any vendor whose view has not yet been created
     * by its first preload.
     */
    private View getAdView() {
        View ad = null;
        switch (getAdVendor()) {
            case 1:
                ad = publisherAdView;
                break;
            case 2:
                ad = fanAdView;
                break;
            case 4:
                ad = fanNativeAdLayout;
                break;
            default:
                break;
        }
        return ad;
    }

    /**
     * Only acts when the view is attached to mAdViewParent; the view stays attached but becomes
     * INVISIBLE, and a new request is attempted, which preload()'s guards may still refuse, for
     * example while a reload timer is running.
     */
    public synchronized void removeFromParent() {
        if (getAdView() != null && getAdView() != null && getAdView().getParent() != null
                && getAdView().getParent() == mAdViewParent) {
            getAdView().setVisibility(View.INVISIBLE);
            AdsLog.d(mContext, TAG,
                    "Ad_" + (getIndex() + 1) + " was removed," + "will send a new request, with ad unit = "
                            + getAdUnitId());
            preload();
        }
    }

    /**
     * Attaches the view if needed, makes it visible and reports a show event. Only a loaded ad
     * arms the reload timer; otherwise the view keeps what it last displayed. Either way the
     * loaded flag is cleared at the end, so the next preload() passes its isLoad() check.
     */
    public synchronized void showAtTop() {
        if (getAdView() != null) {
            if (getAdView().getParent() == null || getAdView().getParent() != mAdViewParent) {
                mAdViewParent.addView(getAdView());
            }
            getAdView().setVisibility(View.VISIBLE);
            /**
             * 发送广告展示事件
             */
            AdsMsg.sendAdsEvent("ads_showed", getAdUnitId());
            // The 12000 ms timer armed here differs from mReloadInterval, so resetReloadTimer()
            // logs it as a warning; it also replaces any pending 5-second retry, so the next
            // request starts about 12 s after the ad is shown.
            if (isLoad()) {
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " show at top with unit id = " + getAdUnitId());
                /**
                 * 重新开始计时，到时后重新加载
                 */
                resetReloadTimer(12000);
                // 对于fan native ad，开始animation
                if (getAdVendor() == 4 && isActive() && fanNativeAnimationIndex == 0) {
                    // Starts the first step of the slide loop; later steps chain from the
                    // animation end callback.
                    updateFanNativeAdAnimation();

                }
            } else {
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1)
                        + " keep showing at top( Since other ads are all failed ) with unit id = " + getAdUnitId());
            }
            // Clearing the timestamp here means a shown FAN ad never counts as expired; expiry
            // only applies to ads that are loaded but not yet shown.
            resetLoadedStatus();
        }
    }

    /**
     * Cancels the reload timer before releasing the vendor objects and drops the handler last; a
     * reload task that has already started finds mReloadHandler null and posts nothing. The
     * handler is created only in the constructor, so no automatic reload follows this call.
     */
    public synchronized void destory() {
        cancelReloadTimer();
        if (publisherAdView != null) {
            publisherAdView.destroy();
            publisherAdView = null;
        }
        if (fanAdView != null) {
            fanAdView.destroy();
            fanAdView = null;
        }

        if (fanNativeAd != null) {
            fanNativeAd.destroy();
            fanNativeAd = null;
        }

        if (mReloadHandler != null) {
            // Removes pending reload and animation messages so that none of them reaches preload()
            // or the animation after release.
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
    }

    public View getPublisherAdView() {
        return publisherAdView;
    }

    /**
     * Called by the DFP view for app events from the creative; only the name "click" acts, opening
     * the app store with the event data and reporting a click, while other names are only logged.
     */
    @Override
    public void onAppEvent(String name, String data) {

        AdsLog.d(mContext, TAG, "AppEvent name = " + name + ",data = " + data);
        if (!TextUtils.isEmpty(name) && name.equals("click")) {
            AdsTools.openAppStore(mContext, data);
            AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
        }
    }


    // 内联private 类，对于FAN的相关监听器
    private class FANNativeAdListener implements AdListener {

        /**
         * A failure lowers the in-flight count and arms the 5-second retry timer; the timer, not
         * this callback, starts the next request through preload().
         */
        @Override
        public void onError(Ad ad, AdError error) {
            // Ad error callback

            --loadingCounter;
            // The clamp keeps the counter from going negative here.
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            AdsLog.d(mContext, TAG, "FAN Banner ad failed to load." + "Ad Unit id = " + getAdUnitId() + "\n "
                    + error.getErrorMessage());
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            }
            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLoaded(Ad ad) {

            // The clamp keeps the counter at 0 rather than negative.
            --loadingCounter;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            // Callbacks from a NativeAd that a newer request has replaced fail this check and are
            // dropped, after the counter has already been lowered.
            if (fanNativeAd != null && fanNativeAd == ad) {
                // Ad loaded callback
                // Race condition, load() called again before last ad was displayed
                fanNativeAd.unregisterView();
                inflateAd(fanNativeAd, fanNativeAdLayout, mContext);
                isLoad = true;
                // Records the load time in seconds; isAdExpired() compares against it until
                // showAtTop() clears it.
                updateAdValidCounter();

                AdsLog.i(mContext, TAG, "JavaLog  onBannerLoaded." + "Ad Unit id = " + getAdUnitId());
                if (adsListener != null) {
                    adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
                }
                /**
                 * 发送广告加载成功事件
                 */
                AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());
                /**
                 * 通知manager ad已经有结果返回，以便决策是否显隐自成员banner
                 */
                if (getManager() != null) {
                    getManager().handleAutoShow();
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            /**
             * 发送广告点击事件
             */
            AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
        }
    }

    /**
     * Mirrors FANNativeAdListener for the FAN AdView banner, except that every load result is
     * accepted, because the banner view is created once and not replaced.
     */
    private class FANAdListener implements AdListener {

        @Override
        public void onError(Ad ad, AdError error) {
            // Ad error callback

            --loadingCounter;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            AdsLog.d(mContext, TAG, "FAN Banner ad failed to load." + "Ad Unit id = " + getAdUnitId() + "\n "
                    + error.getErrorMessage());
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            }
            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Ad loaded callback
            --loadingCounter;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }
            isLoad = true;
            // Stamped so that an unshown FAN banner older than AD_VALID_INTERVAL is reloaded on
            // resume().
            updateAdValidCounter();
            AdsLog.i(mContext, TAG, "JavaLog  onBannerLoaded." + "Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
            }

            /**
             * 发送广告加载成功事件
             */
            AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());
            /**
             * 通知manager ad已经有结果返回，以便决策是否显隐自成员banner
             */
            if (getManager() != null) {
                getManager().handleAutoShow();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            /**
             * 发送广告点击事件
             */
            AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
            AdsLog.i(mContext, TAG, "FAN  onLoggingImpression");
        }
    }

    /**
     * One instance per banner, shared across all DFP loads.
     */
    private class DFPAdListener extends com.google.android.gms.ads.AdListener {

        public DFPAdListener() {
            super();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (adsListener != null) {
                // Closing the opened ad is reported as a collapse, pairing with onAdsExpanded() in
                // onAdOpened().
                adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            --loadingCounter;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            AdsLog.d(mContext, TAG, "DFP Banner ad failed to load." + "Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            }
            // Same 5-second retry as the FAN listeners.
            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLeftApplication() {
            /**
             * treated as a click
             */
            super.onAdLeftApplication();
            AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdsLog.i(mContext, TAG, "JavaLog onBannerExpanded. " + "Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            --loadingCounter;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }
            // No load time is stored for DFP, which matches isAdExpired() never treating vendor 1
            // as expired.
            isLoad = true;
            AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());

            AdsLog.i(mContext, TAG, "JavaLog  onBannerLoaded." + "Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
            }
            /**
             * 通知manager ad已经有结果返回，以便决策是否显隐自成员banner
             */
            if (getManager() != null) {
                getManager().handleAutoShow();
            }
        }
    }

    // 对于native ad 专用
    private void inflateAd(NativeAd nativeAd, View adView, Context context) {

        // Set the icon size.
        ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);

        // The icon is a square whose minimum side matches the banner height, 90 dp on tablets and
        // 50 dp on phones.
        int height;
        if (AdsTools.isTablet(mContext)) {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, mContext.getResources()
                    .getDisplayMetrics());
        } else {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources()
                    .getDisplayMetrics());
        }
        nativeAdIcon.setMinimumHeight(height);
        nativeAdIcon.setMinimumWidth(height);


        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);

        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);

        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setBackgroundColor(0xFF00FF00);
        // Kept for the animation loop, which swaps this text block with the media view.
        fanNativeAdTextInfoLayout = adView.findViewById(R.id.native_ad_text_info);
        if (AdsTools.isTablet(context)) {
            nativeAdCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            nativeAdCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }

        // 设置调用动作按钮
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);

        if (AdsTools.isTablet(context)) {
            nativeAdTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            nativeAdBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            nativeAdTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            nativeAdBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        // Download and display the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Add the AdChoices icon
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        // AdChoices views from an earlier load are removed, so each refresh shows exactly one.
        if (adChoicesContainer.getChildCount() > 0) {
            adChoicesContainer.removeAllViews();
        }
        // Alpha 100 of 255 gives a translucent dark background behind the AdChoices icon.
        adChoicesContainer.setBackgroundColor(Color.argb(100, 0, 0, 1));
        adChoicesContainer.addView(adChoicesView);
        // Also kept for the animation loop; updateFanNativeAdAnimation() does nothing until both
        // this view and the text layout have been set here.
        fanNativeMediaView = adView.findViewById(R.id.native_ad_media);
        fanNativeMediaView.setNativeAd(nativeAd);


        // Register the views that listen for clicks.
        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(nativeAdCallToAction);
        clickableViews.add(nativeAdIcon);
        clickableViews.add(nativeAdBody);
        clickableViews.add(nativeAdTitle);
        // Only the call-to-action, icon, body and title are registered for clicks; the media view
        // is not in the list.
        nativeAd.registerViewForInteraction(adView, clickableViews);
    }

    /**
     * fan native ad 的动画相关
     */
    private MediaView fanNativeMediaView;
    private LinearLayout fanNativeAdTextInfoLayout;
    /**
     * Built once and shared by both views; which view gets which animation alternates with each
     * step.
     */
    private Animation fanNativeAdAnimationIn, fanNativeAdAnimationOut;
    /**
     * 0 means the loop is stopped; the value grows by one each step, its parity picks which view
     * slides which way, and it wraps from 1000 back to 2, so it stays even at the wrap and never
     * returns to 0 on its own.
     */
    private int fanNativeAnimationIndex = 0;

    /**
     * Only the animation created with (0, 1) has an end listener, and each step starts it on
     * exactly one view, so each step schedules exactly one next step.
     */
    private void initNativeAdAnimation() {
        if (fanNativeAdAnimationOut == null) {
            fanNativeAdAnimationOut = createAnimation(-1, 0);
        }

        if (fanNativeAdAnimationIn == null) {
            fanNativeAdAnimationIn = createAnimation(0, 1);
            fanNativeAdAnimationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A pause sets the index to 0 during the step, so the chain ends here instead
                    // of scheduling another step.
                    if (fanNativeAnimationIndex > 0) {
                        updateFanNativeAdAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Each call starts one four-second step: a 3 s start offset, then 1 s of movement. On even
     * indexes the text layout moves from its place to one height below while the media view moves
     * from one height above into place, and the text layout is raised to the front; odd indexes
     * swap the roles.
     */
    private void updateFanNativeAdAnimation() {
        initNativeAdAnimation();
        if (fanNativeAdTextInfoLayout != null && fanNativeMediaView != null) {
            if (fanNativeMediaView != null && fanNativeMediaView.getVisibility() == View.INVISIBLE) {
                fanNativeMediaView.setVisibility(View.VISIBLE);
            }
            // The cast requires the text block's parent in the inflated layout to be a
            // FrameLayout, where bringChildToFront() decides which child draws on top.
            FrameLayout parent = (FrameLayout) fanNativeAdTextInfoLayout.getParent();
            if (fanNativeAnimationIndex % 2 == 0) {
                fanNativeAdTextInfoLayout.startAnimation(fanNativeAdAnimationIn);
                fanNativeMediaView.startAnimation(fanNativeAdAnimationOut);
                parent.bringChildToFront(fanNativeAdTextInfoLayout);
            } else {
                fanNativeAdTextInfoLayout.startAnimation(fanNativeAdAnimationOut);
                fanNativeMediaView.startAnimation(fanNativeAdAnimationIn);
                parent.bringChildToFront(fanNativeMediaView);
            }
            fanNativeAnimationIndex++;
            // For example, the step that takes the index from 999 to 1000 resets it to 2, so the
            // next step takes the even branch as 1000 would have, and the value never becomes 0,
            // which would stop the loop.
            if (fanNativeAnimationIndex == 1000) {
                fanNativeAnimationIndex = 2;
            }


        }
    }

    private Animation createAnimation(float startPt, float endPt) {
        // Only the Y offset moves, as a fraction of the view's own height. createAnimation(-1, 0)
        // slides from one height above into place, and createAnimation(0, 1) slides from place to
        // one height below.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, startPt, Animation.RELATIVE_TO_SELF, endPt);
        // Each step waits 3 s, then moves for 1 s; the decelerate interpolator makes the slide
        // slow down as it settles.
        animation.setDuration(1000);
        animation.setStartOffset(3000);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * Load time in seconds since the epoch, or -1 when no loaded ad is waiting; its initial value
     * 0 is treated like -1 by isAdValid().
     */
    private long mValidCounter;

    private void updateAdValidCounter() {
        // 毫秒转为秒
        mValidCounter = System.currentTimeMillis() / 1000;
    }

    private void resetAdValidCounter() {
        mValidCounter = -1L;
    }

    /**
     * For example, with a load stamped at 10000 s the ad is valid at 11799 (age 1799 < 1800) and
     * invalid at 11800; a counter of 0 or -1 always gives false.
     */
    private boolean isAdValid() {
        // 广告是否过期，较高频率的广告，在需要持久的状态下，依然有一个过期机制
        boolean bRet = false;
        long now = System.currentTimeMillis() / 1000;
        if (mValidCounter > 0) {
            if (now - mValidCounter < AD_VALID_INTERVAL) {
                bRet = true;
            } else {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * True only for vendors 2 and 4 with a stored load time at least AD_VALID_INTERVAL old;
     * without a stored time the ad counts as fresh, and every other vendor always gets false.
     */
    public boolean isAdExpired() {
        boolean bRet = false;
        switch (getAdVendor()) {
            // 仅fan广告判定过期，其他广告恒认定为新鲜
            case 2:
            case 4:
                if (mValidCounter > 0 && !isAdValid()) {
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


    /**
     * Bound to the main looper, so reload requests posted from the Timer thread run preload() on
     * the main thread; it is null after destory().
     */
    protected Handler mReloadHandler = null;
    private final int MSG_RE_CREATE_TIMER = 60005;
    /**
     * Posted by the reload TimerTask and handled by calling preload().
     */
    private final static int MSG_RELOAD_AD = 60001;
    /**
     * Posted with a one-second delay from resume() to restart the native animation loop.
     */
    private final static int MSG_REFRESH_FAN_NATIVE_ANIMATION = 10001;
    /**
     * 用以判定当前timer是否已经工作，一般用以判断是否可以预发下队，false： 允许下队 true：不允许下队
     */
    private boolean mReloadTimerOn = false;
    /**
     * Define reload interval
     */
    protected int mRefreshInterval = 15 * 1000;
    /**
     * Define fast interval
     */
    protected int mReloadInterval = 5 * 1000;

    /**
     * Define timer
     */
    protected Timer mTimer = null;

    /**
     * Cancels any pending reload task and clears the timer flag, so preload() is no longer blocked
     * by its self-reload guard.
     */
    public synchronized void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        mReloadTimerOn = false;
    }

    /**
     * Replaces any pending timer with a new one-shot task; while it waits, mReloadTimerOn makes
     * preload() refuse outside requests. When it fires on the Timer's own thread it clears the
     * flag before posting MSG_RELOAD_AD, so the preload() that follows on the main thread is not
     * refused by its own guard. For example, a failed load passes 5000, so the retry starts about
     * 5 s later.
     */
    protected synchronized void resetReloadTimer(int interval) {

        cancelReloadTimer();
        mTimer = new Timer();

        if (interval != mReloadInterval) {
            AdsLog.w(mContext, TAG, "banner will be reloading......" + interval + " ms later; Ad unit id="
                    + getAdUnitId());
        } else {
            AdsLog.d(mContext, TAG, "banner will be reloading......" + interval + " ms later; Ad unit id="
                    + getAdUnitId());
        }

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mReloadTimerOn = false;
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(MSG_RELOAD_AD);
                }
            }
        }, interval);
        mReloadTimerOn = true;
    }

    /**
     * Guarded so that repeated calls keep a single handler; it is called only from the
     * constructor.
     */
    private void initReloadHandler() {
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_RELOAD_AD) {
                        preload();
                    } else if (msg.what == MSG_REFRESH_FAN_NATIVE_ANIMATION) {
                        // 对于fan native ad, resume 之后，渲染未结束，一旦渲染结束需要开启动画
                        if (isActive()) {
                            AdsLog.d(mContext, TAG, "restart fan native ad's animation");
                            updateFanNativeAdAnimation();
                        }
                    }
                }
            };
        }
    }

}
