/*
 * Keeps one shared manager over rectangle ad units read from manifest metadata and rotates among
 * them. getAdView returns the next loaded unit after the one returned last, wrapping round, and
 * falls back to that last unit when no other unit is loaded. preload builds the units once and
 * asks every unit to load. Each returned unit is first detached from its parent so the caller can
 * place it in a new layout. destory detaches all views, destroys the units and frees the
 * singleton.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 *
 * 该类根据先后顺序显示矩形广告。
 */
public class MkMultipleRects extends BaseRect {

    private static MkMultipleRects instance;
    private static String TAG = "MkMultipleRects";

    private List<SingleRect> mContainer = new ArrayList<SingleRect>();

    private long mTimeCounter = 0;
    private Timer mCheckTurnTimer;
    private Handler mHandler;
    private Context mContext;
    private int mTurnInterval = 15;
    private boolean needAutoShow = false;

    protected MkMultipleRects(Context context) {
        super(context);
        // The application context is kept for metadata and logging, while preload casts the
        // inherited context field to Activity to reach the UI thread.
        mContext = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance
     * unchanged.
     */
    public static MkMultipleRects getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleRects(context);
        }

        return instance;
    }

    private int getAdsCount() {
        return mContainer.size();
    }

    //需要初始化，comma分隔，
    private void initBannerIds() {
        // Tablets and phones read different metadata keys, each holding a comma-separated list of
        // units. Entries are trimmed, and blank ones are skipped.
        String baseKey = AdsTools.isTablet(mContext) ? "Pad Rect" : "Phone Rect";
        String adids = AdsTools.getMetaData(mContext, baseKey);
        if (adids != null) {
            String[] tmp = adids.split(",");
            if (tmp != null) {
                for (int i = 0; i < tmp.length; i++) {
                    String adid = tmp[i].trim();
                    AdsLog.d(mContext, TAG, "adunit [" + i + "] = " + adid);
                    if (!TextUtils.isEmpty(adid)) {
                        AdUnitEntry adUnitEntry = new AdUnitEntry(adid);
                        // Each unit gets the shared list and its expected position as its index.
                        // It is added only if the list does not already hold an equal unit, as
                        // judged by SingleRect's equals.
                        SingleRect sb = new SingleRect.Builder(mContext).setManager(this).setAdListener(adsListener)
                                .setAdVendor(adUnitEntry.getVendor()).setAdUnitId(adUnitEntry.getAdUnitId()).setContainer(mContainer).setIndex(mContainer.size()).build();

                        if (mContainer != null && !mContainer.contains(sb)) {
                            mContainer.add(sb);
                        }
                    }
                }
            }
        }
    }

    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleRect sr : mContainer) {
                sr.setAdsListener(adsListener);
            }
        }
    }

    private boolean bInited = false;
    protected void initBanner() {
        if (!bInited) {
            initBannerIds();
            bInited = true;
        }
    }

    @Override
    public void preload() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initBanner();
                //预加载所有的广告
                if (mContainer != null && !mContainer.isEmpty()) {
                    for (SingleRect sb : mContainer) {
                        sb.preload();
                    }
                }
            }
        });
    }

    @Override
    public void destory() {
        // Views are detached before their units are destroyed.
        remove();
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleRect sb : mContainer) {
                sb.destory();
            }
            mContainer.clear();
        }

        // Frees the singleton so that the next getInstance call builds a new manager.
        instance = null;
    }

    public void remove() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleRect rect : mContainer) {
                if (rect != null) {
                    rect.removeFromParent();
                }
            }
        }
    }

    public void setLayout(FrameLayout.LayoutParams layout) {
    }

    /**
     * Position of the rect returned last. It stays -1 until a loaded rect has been found.
     */
    private int mLastBannerIndex = -1;

    public View getAdView() {
        // The first call starts from the first loaded unit. If none is loaded, the index stays -1
        // and null is returned, so a later call tries again.
        if (mLastBannerIndex < 0) {
            mLastBannerIndex = getInitIndex();
        }

        return getNextRect(mLastBannerIndex);

    }

    /**
     * Tries the other units in turn, wrapping past the end of the list and skipping curIndex, and
     * returns the first loaded one. The chosen position is stored in mLastBannerIndex so that the
     * next call starts after it.
     */
    private SingleRect getNextRect(int curIndex) {
        SingleRect ret = null;
        if (curIndex < 0) {
            return ret;
        }
        if (mContainer != null && !mContainer.isEmpty()) {

            int index = curIndex;
            for (int i = 0; i < mContainer.size(); i++) {
                if (index == mContainer.size() - 1) {
                    index = 0;
                } else {
                    // Example: with three units and curIndex 1, the loop produces 1 (skipped), 2
                    // and then 0.
                    index = (curIndex + i) % mContainer.size();
                }

                //跳过当前的广告
                if (index != curIndex) {
                    ret = mContainer.get(index);
                    if (ret != null && ret.isLoad()) {
                        // Detached from any earlier parent so the caller can add the view to a new
                        // one.
                        ret.removeFromParent();

                        mLastBannerIndex = ret.getIndex();
                        AdsLog.d(mContext, TAG, "Rect_" + (ret.getIndex() + 1) + " Available,id = " + ret.getAdUnitId());
                        return ret;
                    }
                }
            }

            // No other unit was loaded, so the current unit is returned again without checking
            // whether it is loaded itself.
            ret = mContainer.get(curIndex);

            //如果到这边都没获得过，说明其他广告都不可用，直接返回curIndex的广告。
            if (ret != null) {
                ret.removeFromParent();
                mLastBannerIndex = ret.getIndex();
                AdsLog.d(mContext, TAG, "Rect_" + (ret.getIndex() + 1) + " Available,id = " + ret.getAdUnitId());
                return ret;
            }
        }
        return ret;
    }

    private int getInitIndex() {
        int ret = -1;
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleRect sb : mContainer) {
                if (sb.isLoad()) {
                    ret = sb.getIndex();
                    break;
                }
            }
        }

        return ret;
    }

    private final int MSG_CHECK_TURN = 0x00020000;

    public boolean isLoad() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleRect sr : mContainer) {
                if (sr.isLoad()) {
                    return true;
                }
            }
        }
        // When no unit is loaded, the result comes from the base class.
        return super.isLoad();
    }
}
