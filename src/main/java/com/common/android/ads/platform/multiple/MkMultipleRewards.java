/*
 * Loads and shows rewarded video ads from several vendors and chooses between them by vendor code.
 * On first init or preload it reads comma-separated ad unit ids and app ids from the app's
 * metadata. It builds one SingleReward per vendor code in mContainer, merging ids that share a
 * code. preload and show prefer vendor code 1 and fall back to code 3, and a load failure reported
 * for code 1 starts preloading code 3. The MkCustomRewardedVideoListener callbacks keep
 * isAdsShowing current, and lifecycle callbacks for the owning Activity pause and resume every
 * entry.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;

import java.util.ArrayList;
import java.util.List;

public class MkMultipleRewards extends BaseInterstitial implements MkCustomRewardedVideoListener, Application.ActivityLifecycleCallbacks{

    private static final String TAG = "MkMultipleRewards";

    /**
     * Singleton: getInstance creates it with the first caller's context, and later calls ignore
     * their context argument. onDestroy clears it, so the next call builds a fresh one.
     */
    private static MkMultipleRewards instance;

    /**
     * Lifecycle callbacks are registered only when the context is an Activity, and pause/resume
     * later act only for that same Activity.
     */
    protected MkMultipleRewards(Context context) {
        super(context);
        if(context instanceof Activity){
            ((Activity)context).getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    public static MkMultipleRewards getInstance(Context context){
        if(instance == null){
            instance = new MkMultipleRewards(context);
        }

        return instance;
    }

    /**
     * Guards initIds, so the initInterstitial call at the start of every preload doesn't re-read
     * metadata and re-add ids to existing entries.
     */
    private boolean bInited = false;
    /**
     * Builds one reward object per vendor from the configured ad unit ids, only once.
     */
    @Override
    public void initInterstitial() {

        if(!bInited) {
            initIds();
            bInited = true;
        }

    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        // Pushes the new listener to entries already built; entries built later receive it through
        // the builder in initIds.
        super.setAdsListener(adsListener);

        if(mContainer != null && !mContainer.isEmpty()){
            for(SingleReward sr : mContainer){
                sr.setAdsListener(adsListener);
            }
        }
    }

    // 返回target vendor的返回信息
    private SingleReward getExistedSingleReward(String adunitId) {
       // Matches on the vendor code parsed from the id, so any ad id of the same vendor finds the
       // same entry.
       return getExistedSingleReward(AdUnitEntry.paraseVendorCode(adunitId));
    }

    /**
     * Returns the first entry whose vendor equals target, or null for an empty container. Entries
     * reporting -1 are skipped, so a lookup for -1 always returns null.
     */
    private SingleReward getExistedSingleReward(int target){
        if(mContainer == null || mContainer.isEmpty()){
            return null;
        }
        for(SingleReward item : mContainer){
            if(item.getVendor() == -1){
                continue;
            }
            if(item.getVendor() == target){
                return item;
            }
        }

        return null;
    }

    private boolean isAdVendorExists(String adunitId) {
        return getExistedSingleReward(adunitId) != null;
    }

    /**
     * One SingleReward per vendor code, in build order; each entry's index is its position here
     * when it was built.
     */
    private List<SingleReward> mContainer = new ArrayList<SingleReward>();


    /**
     * Picks the tablet or phone key, trims each comma-separated piece and drops blanks, so " a, ,b
     * " yields [a, b]. Returns null, not an empty array, when the key is missing or nothing is
     * left.
     */
    private String[] getAllAdIds(){
        String key;
        if(AdsTools.isTablet(context)){
            key = "Tablet_Rewarded_Zoneid";
        } else {
            key = "Phone_Rewarded_Zoneid";
        }
        String adids = AdsTools.getMetaData(context, key);
        if(adids != null){
            String[] tmp = adids.trim().split(",");
            if(tmp != null){
                List<String> list = new ArrayList<String>();
                for(String tmpValue : tmp){
                    if(!TextUtils.isEmpty(tmpValue.trim())){
                        list.add(tmpValue.trim());
                    }
                }
                if(!list.isEmpty()){
                    return list.toArray(new String[list.size()]);
                }
            }
        }

        return null;
    }

    private String[] getAllAppIds(){
        String appids = AdsTools.getMetaData(context, "Rewarded AppID");
        if(appids != null){
            String[] tmp = appids.trim().split(",");
            if(tmp != null){
                List<String> list = new ArrayList<String>();
                for(String tmpValue : tmp){
                    if(!TextUtils.isEmpty(tmpValue.trim())){
                        list.add(tmpValue.trim());
                    }
                }

                if(!list.isEmpty()){
                    return list.toArray(new String[list.size()]);
                }
            }
        }

        return null;
    }

    /**
     * Returns the first app id whose parsed vendor code equals vendor_code, skipping ids that
     * parse to -1, or null when none match.
     */
    private String getAppIdByVendorCode(String[] appids,int vendor_code){
        if(appids != null && appids.length > 0){
            for(String id : appids){
                int tmpCode = AdUnitEntry.paraseVendorCode(id);
                if(tmpCode == -1){
                    continue;
                }

                if(tmpCode == vendor_code){
                    return id;
                }
            }
        }

        return null;
    }

    /**
     * Ad ids parsing to codes 1, 1 and 3 give two entries: index 0 holding both code-1 ids and
     * index 1 holding the code-3 id. Each entry gets the app id of its own vendor code.
     */
    private void initIds(){
        String[] adids = getAllAdIds();
        String[] appids = getAllAppIds();
        if(adids != null && adids.length > 0){
            for(int i=0;i< adids.length;i++){
                String tmpAdid = adids[i];
                String appid = null;
                if(appids != null){
                    appid = getAppIdByVendorCode(appids,AdUnitEntry.paraseVendorCode(tmpAdid));
                }

                if(!isAdVendorExists(tmpAdid)){
                    SingleReward singleReward = new SingleReward.Builder(context)
                            .setIndex(mContainer.size())
                            .addAdID(tmpAdid)
                            .setAppID(appid)
                            .setAdListener(adsListener)
                            .setMkCustomRewardedVideoListener(this)
                            .build();
                    mContainer.add(singleReward);
                } else {
                    // appid depends only on the vendor code, so re-setting it here passes the same
                    // value the entry was built with.
                    SingleReward singleReward = getExistedSingleReward(tmpAdid);
                    if(singleReward != null){
                        singleReward.addAdID(tmpAdid);
                        singleReward.setAppID(appid);
                    }
                }
            }

            Log.d(TAG, "Rewards objects count = " + mContainer.size());
        }

    }

    @Override
    public void preload() {
        // Builds the entries if needed, so preload works without a prior initInterstitial call.
        initInterstitial();

        // Code 1 wins whenever its entry exists, even if already loaded; code 3 is otherwise
        // preloaded only from onRewardedVideoAdFailedToLoad.
        SingleReward dfpReward = getExistedSingleReward(1);
        if(dfpReward != null){
            if(!dfpReward.isPreloaded()){
                dfpReward.preload();
            }

            return;
        }

        SingleReward adcReward = getExistedSingleReward(3);
        if(adcReward != null){
            if(!adcReward.isPreloaded()){
                adcReward.preload();
            }
        }
    }

    @Override
    public boolean isPreloaded() {
        // Checks every entry whatever its vendor code, whereas show only tries codes 1 and 3.
        if(mContainer != null){
            for(SingleReward singleReward : mContainer){
                if(singleReward.isPreloaded()){
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean show() {
        // While an ad is open, reports success without starting another. The opened,
        // failed-to-open and closed callbacks set and clear isAdsShowing.
        if(isAdsShowing)
            return true;

        boolean ret = false;

        // Shows a loaded code-1 ad and returns its result; otherwise shows a loaded code-3 ad;
        // returns false when neither is loaded.
        SingleReward dfpReward = getExistedSingleReward(1);
        if(dfpReward != null && dfpReward.isPreloaded()){
            return dfpReward.show();
        }

        SingleReward adcReward = getExistedSingleReward(3);
        if(adcReward != null){
            if(adcReward.isPreloaded()){
                ret = adcReward.show();
            }
        }

        return ret;
    }

    /**
     * Auto show is not supported; this does nothing.
     */
    @Override
    public void setAutoShow(boolean isAuto) {

    }

    @Override
    public boolean isAutoShow() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Destroys every entry, unregisters the lifecycle callbacks and clears the singleton, so
        // getInstance afterwards builds a new manager.
        if(mContainer != null && !mContainer.isEmpty()){
            for(SingleReward sr : mContainer){
                sr.destroy();
            }
        }

        if(context instanceof Activity){
            ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        instance = null;
    }

    @Override
    public void onRewardedVideoAdLoaded(int adVendor) {

    }

    @Override
    public void onRewardedVideoAdOpened(int adVendor) {
        isAdsShowing = true;
    }

    @Override
    public void onRewardedVideoAdOpenedFailed(int adVendor) {
        isAdsShowing = false;
    }

    @Override
    public void onRewardedVideoAdClosed(int adVendor) {
       isAdsShowing = false;
    }

    @Override
    public void onRewardedVideoAdLeftApplication(int adVendor) {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int adVendor, String errMsg) {
        // Failures for a code with no entry are ignored. Only a code-1 failure moves on to
        // preloading code 3.
        SingleReward singleReward = getExistedSingleReward(adVendor);
        if(singleReward == null){
            return;
        }
        // now find the next singleReward to preload

        if(adVendor == 1){
            SingleReward adcReward = getExistedSingleReward(3);
            if(adcReward != null && !adcReward.isPreloaded()){
                adcReward.preload();
            }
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
        // Only the Activity this manager was built with pauses or resumes the entries.
        // onActivityPaused below applies the same check.
        if(mContainer != null && activity == this.context){
            AdsLog.d(context,TAG,"Mainactivity Remued,resume all rewarded ads");
            for(SingleReward singleReward : mContainer){
                    singleReward.resume();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(mContainer != null && activity == this.context){
            AdsLog.d(context,TAG,"Mainactivity Remued,pause\u0192 all rewarded ads");
            for(SingleReward singleReward : mContainer){
                    singleReward.pause();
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
