/*
 * Keeps one shared manager over an ordered list of interstitial ad units read from the app's
 * manifest metadata, and shows whichever unit comes first in that list and is loaded and
 * unexpired. Loading is organised by vendor. preload requests one unit per vendor. After a unit is
 * shown or fails, the next unloaded or expired unit of the same vendor is requested, while a
 * closed unit requests itself again. The units report back through the
 * MkCustomInterstitialListener callbacks, which keep the inherited isAdsShowing flag up to date.
 * When built from an Activity, the manager also pauses and resumes every unit along with that
 * Activity.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据先后顺序，挨个显示
 *
 */
public class MkMultipleInterstitials extends BaseInterstitial implements MkCustomInterstitialListener, Application.ActivityLifecycleCallbacks {

    /**
     * The single shared instance. onDestroy sets it back to null so that the next getInstance call
     * builds a new manager.
     */
    private static MkMultipleInterstitials instance;
    private static String TAG = "MkMultipleInterstitials";
    /**
     * Parsed entries, one per built unit, kept in the same order as mInterstitialAds.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();

    /**
     * Units in config order. A unit's position here is the value its getIndex returns, and show
     * tries units from lowest position first.
     */
    private List<SingleInterstitial> mInterstitialAds = new ArrayList<SingleInterstitial>();
    /**
     * Guards initIds so the config is parsed only once per instance, however many times preload is
     * called.
     */
    private boolean bInited = false;

    /**
     * Lifecycle callbacks are registered only for an Activity context, and the resume and pause
     * handlers compare against that same object, so a non-Activity context gets no pause or resume
     * forwarding.
     */
    private MkMultipleInterstitials(Context context) {
        super(context);
        if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static MkMultipleInterstitials getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleInterstitials(context);
        }

        return instance;
    }

    /**
     * Units built later take the listener from the inherited adsListener field in initIds, so this
     * only has to push it into units that already exist.
     */
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        if (isInterstitialArrayAvailable()) {
            for (SingleInterstitial si : mInterstitialAds) {
                si.setAdsListener(adsListener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    private int getPriorityIndex() {
        if (isInterstitialArrayAvailable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                SingleInterstitial s = mInterstitialAds.get(i);

                if (s.isLoaded() && !s.isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void initIds() {
        // Tablets and phones read different manifest metadata keys. The value is a comma-separated
        // list of ad unit entries in priority order.
        String baseKey = AdsTools.isTablet(context) ? "Pad Interstitial" : "Phone Interstitial";
        String adids = AdsTools.getMetaData(context, baseKey);
        if (adids != null) {
            String[] tmp = adids.split(",");
            if (tmp != null) {
                for (int i = 0; i < tmp.length; i++) {
                    // Entries are trimmed. Empty entries and repeated ones are skipped; a unit's
                    // index is its position in mInterstitialAds.
                    String adid = tmp[i].trim();
                    AdsLog.d(context, TAG, "adunit [" + i + "] = " + adid);
                    if (!TextUtils.isEmpty(adid) && mAdUnitIDs != null && !isAdUnitContained(adid)) {
                        AdUnitEntry adUnitEntry = new AdUnitEntry(adid);
                        mAdUnitIDs.add(adUnitEntry);
                        // The index given is the list size before adding, so it equals this unit's
                        // position in mInterstitialAds.
                        SingleInterstitial singleInterstitial = new SingleInterstitial.Builder(context)
                                .setAdListener(adsListener)
                                .setMkCustomInterstitialListener(this)
                                .setAdVendor(adUnitEntry.getVendor())
                                .setAdID(adUnitEntry.getAdUnitId())
                                .setIndex(mInterstitialAds.size()).build();
                        mInterstitialAds.add(singleInterstitial);
                    }
                }
            }
        }
    }

    /**
     * An empty id counts as contained, so it is never added. An id also counts as contained when
     * the same unit (vendor and ad unit id) is already listed.
     */
    private boolean isAdUnitContained(String adid) {
        boolean ret = true;
        if (!TextUtils.isEmpty(adid)) {
            if (mAdUnitIDs != null) {
                for (AdUnitEntry adUnitEntry : mAdUnitIDs) {
                    // The incoming entry is compared with each stored unit's vendor key joined to
                    // its unit id, not with the unit id alone.
                    if (adid.equals(AdUnitEntry.getVendorKey(adUnitEntry.getVendor()) + adUnitEntry.getAdUnitId())) {
                        return true;
                    }
                }
            }
            ret = false;
        }
        return ret;
    }

    @Override
    public void initInterstitial() {
        if (!bInited) {
            initIds();
            bInited = true;
        }
    }

    @Override
    public void preload() {
        // Builds the units on first use, so calling preload alone is enough to start loading.
        initInterstitial();
        if (isInterstitialArrayAvailable()) {
            //构建几大平台的容器
            List<Integer> vendors = new ArrayList<Integer>();
            for (SingleInterstitial si : mInterstitialAds) {
                if (!vendors.contains(si.getVendor())) {
                    vendors.add(si.getVendor());
                }
            }

            if (!vendors.isEmpty()) {
                for (Integer vendor : vendors) {
                    // Passing null asks for the lowest-positioned unit of this vendor that is not
                    // loaded or has expired. A vendor whose units are all loaded and fresh gets no
                    // request here, and the other units of a vendor are requested later by show
                    // and by the failure callbacks.
                    SingleInterstitial initedAd = getNextSingleInterstitialByVendor(null, vendor);
                    if (initedAd != null) {
                        AdsLog.d(context, TAG, "initiate request,ad unit id = " + initedAd.getAdUnitId());
                        initedAd.preload();
                    }
                }
            }

        }
    }

    /**
     * Picks the next unit of the given vendor to request and never returns curSingleInterstitial
     * itself. The vendor's units are keyed by list position and scanned from just after the
     * current one, then from the start. Only units that are not loaded or have expired qualify,
     * and null means none do. Example: for the list [X0, Y1, X2, X3] with vendor X and current
     * unit X2, the map is {0, 2, 3} and maxIndex is 3, so it checks X3 and then X0.
     */
    private SingleInterstitial getNextSingleInterstitialByVendor(SingleInterstitial curSingleInterstitial, int vendor) {
        SingleInterstitial ret = null;
        if (!isInterstitialArrayAvailable()) {
            return ret;
        }

        Map<Integer, SingleInterstitial> tmpContainer = new HashMap<Integer, SingleInterstitial>();
        int maxIndex = -1;

        //1、获得相同平台的所有广告。
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            SingleInterstitial tmp = mInterstitialAds.get(i);
            if (tmp != null && tmp.getVendor() == vendor) {
                tmpContainer.put(i, tmp);

                if (i > maxIndex) {
                    maxIndex = i;
                }
            }
        }

        SingleInterstitial selectedSi = null;
        //如果没有相同平台的，直接返回null
        if (tmpContainer.isEmpty()) {

            return selectedSi;
        }

        //如果curSingleInterstitial==null，说明是首次请求。就请求没有预加载的。如果所有的都不可用。就返回null
        if (curSingleInterstitial == null) {
            for (int i = 0; i <= maxIndex; i++) {
                // Positions that belong to other vendors are absent from the map, so get returns
                // null and they are skipped.
                SingleInterstitial tmp = tmpContainer.get(i);
                if (tmp != null && (!tmp.isLoaded() || tmp.isAdExpired())) {
                    //第一次请求，可以请求所有key，没有预加载，就返回，
                    selectedSi = tmp;
                    return selectedSi;
                }
            }
        } else {
            // getIndex() is the current unit's list position, the key of the map.
            int curIndex = curSingleInterstitial.getIndex();
            if (curIndex < maxIndex) {
                //2、从current往右查找，未加载或已过期的就返回
                for (int i = curIndex + 1; i <= maxIndex; i++) {
                    SingleInterstitial tmp = tmpContainer.get(i);
                    if (tmp != null && (tmp.isAdExpired() || !tmp.isLoaded())) {
                        selectedSi = tmp;
                        return selectedSi;
                    }
                }
                //3、如果2没获得，从0开始遍历到current，找到未加载或已过期的就返回
                for (int i = 0; i < curIndex; i++) {
                    SingleInterstitial tmp = tmpContainer.get(i);
                    if (tmp != null && (tmp.isAdExpired() || !tmp.isLoaded())) {
                        selectedSi = tmp;
                        return selectedSi;
                    }
                }
            } else if (curIndex == maxIndex) {
                //数量是1，就返回null
                if (tmpContainer.size() == 1) {
                    return null;
                }

                //curIndex的下标等于该平台id的最大值。循环从下标0到下标maxIndex-1
                for (int i = 0; i < maxIndex; i++) {
                    SingleInterstitial tmp = tmpContainer.get(i);
                    if (tmp != null && (tmp.isAdExpired() || !tmp.isLoaded())) {
                        selectedSi = tmp;
                        break;
                    }
                }
            }
        }
        return selectedSi;
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAvailable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                SingleInterstitial s = mInterstitialAds.get(i);

                if (s.isLoaded() && !s.isAdExpired()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean show() {
        // While an ad is marked as showing, nothing new is shown and true is returned.
        if (!isAdsShowing) {
            if (isInterstitialArrayAvailable()) {
                for (int i = 0; i < mInterstitialAds.size(); i++) {
                    SingleInterstitial s = mInterstitialAds.get(i);
                    if (s != null && s.isLoaded() && !s.isAdExpired()) {
                        // Set before showing. onInterstitialAdOpened then confirms the flag, and
                        // onInterstitialAdOpenedFailed or onInterstitialAdClosed clears it.
                        isAdsShowing = true;
                        boolean result = s.show();//已经显示了，现在就要准备预加载下一个

                        //广告显示后需要做处理，
                        //首先是查询有没有该平台的更高优先级的，有的话就初始化。没有就说明此平台准备加载的广告已经全部都在load或者已经load完成了。不需要处理了
                        SingleInterstitial nextSI = getNextSingleInterstitialByVendor(s, s.getVendor());
                        if (nextSI != null) {
                            AdsLog.i(context, TAG, "Ad_" + (s.getIndex() + 1) + " was called to show,try to request " +
                                    "Ad_" + (nextSI.getIndex() + 1) + "(id = " + nextSI.getAdUnitId() + ")");
                            nextSI.preload();
                        } else {
                            AdsLog.i(context, TAG, "Ad_" + (s.getIndex() + 1) + " was called to show,All this type of ads" +
                                    "(" + AdUnitEntry.getVendorKey(s.getVendor()) + ") are loaded or loading,no need to request here.");
                        }
                        return result;
                    } else {
                        // A unit whose loaded ad has expired is requested again as the scan passes
                        // it, and the scan goes on to the next unit.
                        if (s.isLoaded() && s.isAdExpired()) {
                            s.preload();
                        }
                    }
                }
            }
            // No unit had a loaded, unexpired ad.
            return false;
        }
        return true;
    }

    @Override
    public void setAutoShow(boolean isAuto) {
        isAutoShow = isAuto;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        if (mInterstitialAds != null) {
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                // Each unit is destroyed before the list is cleared. Afterwards the list is empty
                // and bInited stays true, so preload, show and the unit callbacks on this object
                // do nothing.
                singleInterstitial.destory();
            }
            mInterstitialAds.clear();
        }

        if (context != null && context instanceof Activity) {
            //注销生命周期回调
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        // Frees the singleton so that getInstance builds a new manager and parses the config
        // again.
        instance = null;
    }

    @Override
    public void onInterstitialAdLoaded(SingleInterstitial singleInterstitial) {

    }

    @Override
    public void onInterstitialAdOpened(SingleInterstitial singleInterstitial) {
        isAdsShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial) {
        // A failed open clears the flag so that show can try again, then hands the request to the
        // next unit of the same vendor.
        isAdsShowing = false;
        adFailedEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public void onInterstitialAdClosed(SingleInterstitial singleInterstitial) {
        // Clearing the flag lets the next show call go ahead.
        isAdsShowing = false;
        adCloseEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial) {

    }

    @Override
    synchronized public void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg) {
        adFailedEventTriggerNextPriorityLogic(singleInterstitial);
    }


    private void adCloseEventTriggerNextPriorityLogic(SingleInterstitial singleInterstitial) {
        if (!isInterstitialArrayAvailable() || singleInterstitial == null) {
            return;
        }
        //关闭后立即重新请求该广告
        AdsLog.i(context, TAG, "Ad_" + (singleInterstitial.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
        // The closed unit's ad has been used, so that unit reloads itself at once instead of
        // handing off to another unit.
        singleInterstitial.preload();
    }

    private void adFailedEventTriggerNextPriorityLogic(SingleInterstitial singleInterstitial) {
        if (!isInterstitialArrayAvailable() || singleInterstitial == null) {
            return;
        }

        // A failure hands the request to the next unit of the same vendor after this one, wrapping
        // round to the start. A unit that is the only one of its vendor leads to no further
        // request.
        SingleInterstitial nextSingleInterstitial = getNextSingleInterstitialByVendor(singleInterstitial, singleInterstitial.getVendor());
        if (nextSingleInterstitial != null && (!nextSingleInterstitial.isLoaded() || nextSingleInterstitial.isAdExpired())) {
            AdsLog.d(context, TAG, "Ad_" + (singleInterstitial.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (nextSingleInterstitial.getIndex() + 1));
            nextSingleInterstitial.preload();
        }
    }

    private boolean isInterstitialArrayAvailable() {
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the Activity the manager was built with forwards resume and pause to the units.
        if (isInterstitialArrayAvailable() && activity == context) {
            AdsLog.d(context, TAG, "Mainactivity Remued,resume all interstitial ads");
            for (SingleInterstitial si : mInterstitialAds) {
                si.resume();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isInterstitialArrayAvailable() && activity == context) {
            AdsLog.d(context, TAG, "Mainactivity Paused,pause all interstitial ads");
            for (SingleInterstitial si : mInterstitialAds) {
                si.pause();
            }
        }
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
