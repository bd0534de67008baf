/*
 * Rotates several banner ad units, possibly from different vendors, inside one bottom-centered
 * FrameLayout. On the first preload() it reads a comma-separated list from the "Pad Banner" or
 * "Phone Banner" metadata, builds a SingleBanner for each entry using AdUnitEntry, and preloads
 * them all. show() attaches the shared parent to adViewContainer and starts the turn cycle. In
 * that cycle a one-shot Timer task posts MSG_CHECK_TURN after mTurnInterval seconds, and the
 * main-looper handler shows a ready banner, reloads expired ones and arms the next task. If no
 * banner view is in the parent yet, needAutoShow is set so that handleAutoShow() can restart the
 * cycle later.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MkMultipleBanners extends BaseBanner implements BaseBanner.BannerViewLifecycleCallback {
    /**
     * Created by the first getInstance() call and reset to null in destory(), so the next
     * getInstance() builds a fresh manager.
     */
    private static MkMultipleBanners instance;
    private static String TAG = "MkMultipleBanners";
    /**
     * Banners are kept in metadata order, and each banner's index equals its position here.
     */
    private List<SingleBanner> mContainer = new ArrayList<>();

    private Context mContext;
    private volatile Handler mHandler;
    private Timer mCheckTurnTimer;

    /**
     * Grows by mTurnInterval on each timer tick; 0 also marks that no turn has happened yet.
     */
    private long mTimeCounter = 0;
    private int mTurnInterval = 15;//default 15s for switch multiple banners
    private final int MSG_CHECK_TURN = 0x20000;

    /**
     * -1 means no banner has been shown; startCheckTurns() then shows the first loaded active one
     * directly.
     */
    private int mLastBannerIndex = -1;
    /**
     * Set when the turn cycle could not start because the parent had no banner view.
     */
    private boolean needAutoShow = false;

    private boolean bInited = false;

    private FrameLayout mAdviewsParent;

    protected MkMultipleBanners(Context context) {
        super(context);
        mContext = context;
        initBanner();
        setBannerViewLifecycleCallback(this);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context is passed.
     */
    public static MkMultipleBanners getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleBanners(context);
        }
        return instance;
    }
    private void createAdsViewParent() {
        // Phones use 320x50 dp; tablets take their size from AdsTools, and if that returns null
        // the method returns early and mAdviewsParent stays null, so show() and setLayout() skip
        // it.
        int w = 320;
        int h = 50;
        if (AdsTools.isTablet(context)) {
            int[] adjustSize = AdsTools.getAdjustBannerSize4Tablet(context);
            if (adjustSize != null) {
                w = adjustSize[0];
                h = adjustSize[1];
            }
            else {
                Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                return;
            }
        }
        float width = AdsTools.convertDpToPixel(w);
        float height = AdsTools.convertDpToPixel(h);
        mAdviewsParent = new FrameLayout(context);
        // The params are kept in adViewLayoutParams so that show() can apply them again each time
        // it attaches the parent.
        adViewLayoutParams = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mAdviewsParent.setLayoutParams(adViewLayoutParams);
    }

    private int getAdsCount(){
    	return mContainer.size();
    }

    private void initBannerIds() {
        int count = getAdsCount();
        String baseKey;
        if(AdsTools.isTablet(context)){
            baseKey = "Pad Banner";
        } else {
            baseKey = "Phone Banner";
        }
        // The metadata value is a comma-separated list such as "DFP-a, FAN-b". Each item is
        // trimmed and empty items are skipped; a banner's index is its position in mContainer.
        String adids = AdsTools.getMetaData(context, baseKey);
        if (adids != null) {
            String[] tmp = adids.split(",");
            if (tmp != null) {
                for (int i = 0; i < tmp.length; i++) {
                    String adid = tmp[i].trim();
                    AdsLog.d(mContext, TAG, "adunit [" + i + "] = " + adid);
                    if (!TextUtils.isEmpty(adid)) {
                    	 // An entry with an unrecognized prefix still becomes a SingleBanner, with
                    	 // vendor -1 and a null ad unit id.
                    	 AdUnitEntry adUnitEntry = new AdUnitEntry(adid);
                         // setIndex(mContainer.size()) gives the banner the position it takes when
                         // added below; each banner receives this same list and the shared parent
                         // view.
                         SingleBanner sb = new SingleBanner.Builder((Activity)context)
                                 .setManager(this)
                                 .setAdListener(adsListener)
                                 .setAdVendor(adUnitEntry.getVendor())
                                 .setAdUnitId(adUnitEntry.getAdUnitId())
                                 .setContainer(mContainer)
                                 .setAdViewParent(mAdviewsParent)
                                 .setIndex(mContainer.size())
                                 .build();
                    	 if(mContainer!=null&&!mContainer.contains(sb)){
                    		 mContainer.add(sb);
                    	 }
                    }
                }
            }
        }

    }

    @Override
    public void setAdsListener(AdsListener adListener) {
        super.setAdsListener(adListener);
        // Banners that already exist get the new listener here; banners built later receive
        // adsListener through their builder.
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleBanner sb : mContainer) {
                sb.setAdsListener(adListener);
            }

        }
    }
    @Override
    protected void initBanner() {
        if (mAdviewsParent == null) {
            createAdsViewParent();
        }
        initHandler();
    }

    @Override
    public boolean isLoad() {
        // True as soon as any banner is loaded and not expired; otherwise the base class state
        // decides.
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleBanner sb : mContainer) {
                if (sb.isLoad() && !sb.isAdExpired()) {
                    return true;
                }
            }
            return super.isLoad();
        } else {
            return super.isLoad();
        }

    }

    /**
     * 预加载
     */
    @Override
    public void preload() {
    	// The ids are read lazily on the first preload, so a listener set before then is passed
    	// into every builder.
    	if(!bInited){
    		 //everything should be done in init of this method
            initBannerIds();
            bInited = true;
    	}
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContainer != null && !mContainer.isEmpty()) {
                    for (SingleBanner sb : mContainer) {
                        sb.preload();

                    }
                }

            }
        });

    }

    /**
     * 显示广告
     */
    @Override
    public synchronized void show() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug)
                    Log.i(TAG, "JavaLog show Banner Ads.");
                // On the first show the parent is attached and turns start; if it is already
                // attached, it is only made visible again.
                if (mAdviewsParent != null && mAdviewsParent.getParent() == null && context != null) {
                       ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdviewsParent.setLayoutParams(adViewLayoutParams);
                            mAdviewsParent.setVisibility(View.VISIBLE);
                            adViewContainer.addView(mAdviewsParent);
                            startCheckTurns();
                        }
                    });
                    // Expansion is reported as soon as the parent is attached, even when no banner
                    // has loaded yet.
                    if (adsListener != null)
                        adsListener.onAdsExpanded(AdType.AdTypeBannerAds);

                } else if (mAdviewsParent != null && context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdviewsParent.setVisibility(View.VISIBLE);
                            if (adsListener != null)
                                adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                        }
                    });

                }
            }
        });

    }

    /**
     * 销毁广告
     */
    @Override
    public void destory() {
        // The timer is stopped first so that no tick posts a turn while the banners are being
        // destroyed.
        cancelTurnsTimer();
        this.remove();
        if(mContainer!=null && !mContainer.isEmpty()){
	        for(SingleBanner sb:mContainer){
	        	sb.destory();
	        }
            mContainer.clear();
        }
        if (mHandler != null) {
            // Drops any pending MSG_CHECK_TURN; with the field null, a timer task that is still
            // running skips sending.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        instance = null;
    }

    /**
     * 移除广告View
     */
    @Override
    public void remove() {
        if (isDebug)
            Log.i(TAG, "JavaLog remove Banner Ads.");
        synchronized (this) {
            // Acts only when the parent is attached; the turn timer is cancelled on the UI thread
            // before the parent is detached, and the banners keep their loaded ads.
            if (mAdviewsParent != null && mAdviewsParent.getParent() != null&&context!=null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelTurnsTimer();
                        adViewContainer.removeView(mAdviewsParent);
                        if (adsListener != null)
                            adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
                    }
                });

            }
        }
    }

    /**
     * 设置广告View的布局
     *
     * @param layout
     */
    @Override
    public void setLayout(final FrameLayout.LayoutParams layout) {
        if (context instanceof Activity && layout != null) {
            adViewLayoutParams = layout;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The parent can be null when the tablet size lookup failed.
                    if (mAdviewsParent != null) {
                        mAdviewsParent.setLayoutParams(adViewLayoutParams);
                    }

                }
            });
        }
    }

    @Override
    public View getAdView() {
    		return mAdviewsParent;
    }

    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_CHECK_TURN:
                            // The timer task stores a boxed Long in obj, which this cast unboxes.
                            long index = (long) msg.obj;
                            showAdAtTop(index);
                            // Arms the next turn, so the cycle continues until cancelTurnsTimer()
                            // runs.
                            startCheckTurns();
                            break;
                    }
                }
            };
        }

    }

    /**
     * @param index,current
     *            loop to show
     */
    private void showAdAtTop(long index) {
        // Locks the banner list while it picks, swaps and reloads banners.
        synchronized (mContainer) {
            if (mContainer != null && !mContainer.isEmpty()) {
                SingleBanner nextBanner = getNextBanner(mLastBannerIndex);
                // Nothing changes in this turn if the candidate is missing or inactive.
                if (nextBanner != null && nextBanner.isActive()) {
                    if (mLastBannerIndex > -1) {
                        SingleBanner lastOne = mContainer.get(mLastBannerIndex);
                        if (lastOne != null) {
                            // The previous banner is removed only when a different one is chosen;
                            // if the same banner is picked again it stays in place.
                            if (nextBanner.getIndex() != lastOne.getIndex()) {
                                lastOne.removeFromParent();
                            }
                        }
                    }
                    AdsLog.d(mContext, TAG, "15s-turns to show,ad unit = " + nextBanner.getAdUnitId());
                    nextBanner.showAtTop();
                    mLastBannerIndex = nextBanner.getIndex();
                    // After each turn, banners whose ads expired are reset and reloaded, so they
                    // are ready for a later turn.
                    handleExpiredAds();
                }

            }
        }
    }

    /**
     * Returns the first banner in list order that is loaded, unexpired and active, otherwise the
     * banner at curIndex, and null when curIndex is negative. Example: of three banners, only
     * index 2 is ready, so index 2 is returned whatever curIndex is; because list order wins,
     * lower indexes are preferred.
     */
    private SingleBanner getNextBanner(int curIndex) {
        SingleBanner nextOne = null;
        if (curIndex >= 0) {
            if (mContainer != null && !mContainer.isEmpty()) {
                for (int i = 0; i < mContainer.size(); i++) {
                    nextOne = mContainer.get(i);
                    if (nextOne != null) {
                        if(nextOne.isLoad()) {
                            if(!nextOne.isAdExpired() && nextOne.isActive()) {
                                return nextOne;
                            }
                        }
                    }
                }
                // This fallback banner may not be loaded; showAdAtTop() checks only that it is
                // active.
                nextOne = mContainer.get(curIndex);
            }
        }

        return nextOne;
    }


    private void handleExpiredAds() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0; i < mContainer.size(); i++) {
                SingleBanner nextOne = mContainer.get(i);
                if (nextOne != null) {
                    // Only banners that are loaded, expired and active are reloaded; inactive ones
                    // are left alone.
                    if (nextOne.isLoad() && nextOne.isAdExpired() && nextOne.isActive()) {
                        AdsLog.e(mContext,TAG,"Ad_"+(nextOne.getIndex()+1)+" is expired,reload again...Ad Unit id = "+nextOne.getAdUnitId());
                        nextOne.resetLoadedStatus();
                        nextOne.preload();
                    }
                }
            }

        }
    }

    private synchronized void cancelTurnsTimer() {
        if (mCheckTurnTimer != null) {
            mCheckTurnTimer.purge();
            // The field is nulled so that resetTurnsTimer() creates a new Timer, because a
            // cancelled Timer cannot schedule again.
            mCheckTurnTimer.cancel();
            mCheckTurnTimer = null;
        }
    }

    protected synchronized void resetTurnsTimer(int interval) {
        cancelTurnsTimer();
        // Each reset starts a new Timer thread after the old one is cancelled; the task runs once,
        // after interval milliseconds.
        mCheckTurnTimer = new Timer();
        mCheckTurnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; the result reaches the UI thread only through the
                // handler message.
                mTimeCounter += mTurnInterval;
                Message msg = Message.obtain();
                msg.what = MSG_CHECK_TURN;
                // Example: with a 15 s interval and 3 banners, the counter goes 15, 30, 45, giving
                // turn indexes 1, 2, 0.
                long turnIndex = mTimeCounter / mTurnInterval % getAdsCount();
                msg.obj = turnIndex;
                // Read once, as destory() may clear the field on another thread meanwhile.
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        }, interval);
    }

    private void startCheckTurns() {
        if (mHandler != null && mAdviewsParent != null) {
            // On the first turn, or while nothing has been shown, the first loaded active banner
            // in list order is shown at once.
            if (mTimeCounter == 0 || mLastBannerIndex < 0 ) {
                if (mContainer != null && !mContainer.isEmpty()) {
                    for (SingleBanner sb : mContainer) {
                        if (sb.isLoad() ) {
                       		 if(sb.isActive()){
                       			AdsLog.d(mContext, TAG, "First shown ad's index = " + (sb.getIndex() + 1));
                                sb.showAtTop();
                                mLastBannerIndex = sb.getIndex();
                                break;
                       		 }
                        }
                    }
                }
            }
            // With no banner view in the parent, the timer is not armed and needAutoShow waits for
            // handleAutoShow(); otherwise the next turn fires after mTurnInterval * 1000 ms, 15000
            // by default.
            if (mAdviewsParent.getChildCount() == 0) {
                needAutoShow = true;
            } else{
                resetTurnsTimer(mTurnInterval * 1000);
            }
        }
    }

    /**
     * Runs the restart only once for each time needAutoShow is set, then clears the flag.
     */
    public synchronized void handleAutoShow() {
        if (needAutoShow) {
            AdsLog.d(mContext, TAG, "since banner was loaded after some exceptions,handleAutoShow() was called");
            needAutoShow = false;
            startCheckTurns();
        }
    }

    @Override
    public void onBannerViewPause(Activity activity) {
        if(mContainer != null && !mContainer.isEmpty()) {
            for (SingleBanner s:mContainer) {
                s.pause();
            }
        }
    }

    @Override
    public void onBannerViewResume(Activity activity) {
        if(mContainer != null && !mContainer.isEmpty()) {
            for (SingleBanner s:mContainer) {
                s.resume();
            }
        }
    }

    @Override
    public void onBannerViewDestory(Activity activity) {

    }
}
