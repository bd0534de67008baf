/*
 * Loads and shows AdColony rewarded videos through one process-wide instance. The first init
 * configures AdColony with an app id and zone ids read from manifest meta-data and installs a
 * single interstitial listener. preload then requests ads on the UI thread, cycling through the
 * zone list in order, and is guarded by bWaittingLoaded and mLoadingCount. The listener drives the
 * state: a fill marks the ad loaded, a miss arms a reload whose message 60004 re-enters preload,
 * and a close or expiry clears the loaded flag and preloads again. show plays a loaded ad and
 * starts a 3-second timeout that reports a playback failure if the ad never opens.
 */
package com.common.android.ads.platform.adcolony;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.view.LockMask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as AdColony's global reward listener, so onReward receives completions for rewarded
 * ads shown through AdColony.
 */
public class MkRewardedAdcolony extends BaseInterstitial implements AdColonyRewardListener{
	
	private final String TAG = "MkRewardedAdcolony";
	
	private static MkRewardedAdcolony instance;
	protected AdColonyInterstitialListener  listener;
	
	private String appid= null;
	private String zoneid = null;

	private AdColonyInterstitial ad;
	private AdColonyAdOptions ad_options;

	protected int request_times  			= 0;
	protected static final int MAX_REQUEST_TIMES = 3;

	protected boolean bInited = false;
	private Timer mShowVideoTimeoutTimer;
	
	private List<String> mAdZoneIDs = new ArrayList<String>();
	private int mCurAdZoneIdIndex = 0;
	
	protected boolean isSkipped = false;
	
	private MkRewardedAdcolony(Context context)
	{
		super(context);
		initReloadHandler();
	}
	
	/**
	 * get an AdColony rewarded video ads object.
	 * 
	 * @param context
	 * @return
	 */
	public static MkRewardedAdcolony getInstance(Context context) {
		// Only the first caller's context is kept and later ones are ignored. That context is cast
		// to Activity for configuration and UI work.
		if (instance == null) {
			instance = new MkRewardedAdcolony(context);
		}
		return instance;
	}

	@Override
	public void initInterstitial() 
	{
		// bInited makes configuration and reward-listener registration happen once per instance,
		// although preload calls this on every attempt.
		if(!bInited)
		{
			adcolonyConfigure();
			AdColony.setRewardListener(this);
			bInited = true;
		}
	}
	
	private int getZoneIdCount() {
		return mAdZoneIDs.size();
	}
	
	/**
	 * Reads a comma-separated list from meta-data keyed by device class, and returns null when the
	 * key is absent.
	 */
	private String[] getAllZoneIds() {
		String key = "";
		if(AdsTools.isTablet(context)) {
			key = "Tablet_Rewarded_Zoneid";
		} else {
			key = "Phone_Rewarded_Zoneid";
		}
		String adids = AdsTools.getMetaData(context, key);
		return adids!= null ? adids.trim().split(","): null;
	}
	
	/**
	 * Trims each entry and keeps only non-empty, first-seen ids in order. For example, " A, B,A,,"
	 * yields [A, B].
	 */
	private void initIds() {
		String[] tmp = getAllZoneIds();
		if(tmp != null) {
			for (int i = 0; i < tmp.length; i++) {
				String adid = tmp[i].trim();
				AdsLog.d(context, TAG, "adunit [" + i + "] = " + adid);
				if(!TextUtils.isEmpty(adid) && mAdZoneIDs != null && !mAdZoneIDs.contains(adid)) {
					mAdZoneIDs.add(adid);
				}
			}
		}
	}
	/**
	 * <p>preload, start request the ad resource on the UI thread.</p>
	 */
	@Override
	public void preload() {
		AdsLog.i(context, TAG, "JavaLog Rewarded ads preload()");
		// mLoadingCount stays above zero from a request until a fill or the reload handler lowers
		// it, so a call made while a request is pending returns here.
		if(isLoad() || mLoadingCount > 0){
			//has loaded or is loading, so directly return
			return;
		}
		initInterstitial();	
		synchronized (this) {
			if (context instanceof Activity){
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(!bWaittingLoaded){
							// A request is made only when no ad is held or the held one has
							// expired. The index advances after it is read, so with zones [A, B]
							// requests go A, B, A, and so on.
							if(ad==null||ad.isExpired()) {
								bWaittingLoaded = true;
								mLoadingCount++;
								zoneid = getCurrentZoneID();
								mCurAdZoneIdIndex++;
								AdsLog.d(context, TAG, "requestInterstitial zoneid =" + zoneid);
								AdColony.requestInterstitial(zoneid, listener);
								adsActionAnalystics("ads", "request", "rewarded");
							}				
						}
						else{
							Log.e(TAG, "preload is already started,waitting the task done");
						}		
					}
				});	
			}	
		}
	}

	@Override
	public boolean isPreloaded() {
		// Requires both the base loaded flag and a held ad that has not expired.
		return isLoaded && ad != null && !ad.isExpired();
	}
	
	private void cancelShowVideoTimeoutTimer() {
		if(mShowVideoTimeoutTimer != null) {
			mShowVideoTimeoutTimer.purge();
			mShowVideoTimeoutTimer.cancel();
			mShowVideoTimeoutTimer = null;
		}
		if(context != null && context  instanceof Activity){
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LockMask.getInstance().closeMask();
				}
			});
			
		}
		
	}

	/**
	 * Arms one 3000 ms timer, keeping an existing one, and always shows the lock mask; onOpened
	 * cancels both. If the ad has not opened in time, the task closes the mask, drops the ad,
	 * clears isLoaded, starts a new preload and reports VIDEO_PLAYBACK_ERROR.
	 */
	private void createShowVideoTimeoutTimer()
	{
		if(mShowVideoTimeoutTimer == null) {
			mShowVideoTimeoutTimer = new Timer();
			mShowVideoTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					cancelShowVideoTimeoutTimer();
					ad = null;
					isLoaded = false;
					preload();
					if(adsListener != null) {
						adsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.VIDEO_PLAYBACK_ERROR);
					}
				}
			}, 3000);
		}
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				
				LockMask.getInstance().showMask((Activity)context, LockMask.DEFAULT_UI_1, 153);
			}
		});
		
	
	}
	
	@Override
	public boolean show() {
		AdsLog.i(context, TAG, "Javalog show Rewarded ads");
		boolean ret = false;
		// Returns true while an ad is showing or when a preloaded ad is posted to play. With
		// network but no ready ad, it starts a preload and returns false; without network, it
		// returns false and does nothing else.
		if(isAdsShowing){
			ret = true;
		} else {
			if (AdsTools.isNetworkAvailable(context)) {	
				if(isPreloaded() && context != null){
					ret = true;
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(ad!=null){
								ad.show();	
								createShowVideoTimeoutTimer();
							}			
						}
					});	
				}
				else
				{
					preload();
				}
				
			}
		}
		return ret;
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
	
	
	/**
	 * config the Adcolony ads
	 */
	private void adcolonyConfigure() {
		// The listener must exist before any request, and the ids must be loaded before
		// getCurrentZoneID, which returns null for an empty list.
		initListener();
		appid =AdsTools.getMetaData(context, "Rewarded AppID");
		
		initIds();
		zoneid = getCurrentZoneID();

		String adinfo = "Appid:" + appid +";Zoneids:"+Arrays.toString(getAllZoneIds()); 
		AdsLog.d(context, TAG, "adcolony appid&zoneids:" + adinfo);
		setAdId(adinfo);
		
		AdColonyAppOptions appOptions = new AdColonyAppOptions();
		
		// The zones that initIds kept, trimmed and without blanks or repeats, as they are requested.
		AdColony.configure((Activity) context, appOptions, appid, mAdZoneIDs.toArray(new String[mAdZoneIDs.size()]));
		
	}
	
	private String getCurrentZoneID() {
		// The modulo wraps the index; with zero zones there is no zone id.
		if (getZoneIdCount() == 0)
			return null;
		// For example, an index of 5 with 2 zones gives 5 % 2 = 1, which is the second zone.
		return mAdZoneIDs.get(mCurAdZoneIdIndex % getZoneIdCount());
	}
	
	/**
	 * Runs 300 ms later on the main looper. It then clears isAdsShowing, reports the collapse,
	 * clears isLoaded and preloads the next ad.
	 */
	private void notifyRewardCollapse() {
		Handler handler = new Handler(Looper.getMainLooper()); //get the UI thread loops
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AdsLog.i(context, TAG, "JavaLog: rewarded video collposed");
				isAdsShowing = false;
				if(adsListener != null) {			
					adsListener.onAdsCollapsed(AdType.AdTypeRewardedAds);
				}
				adsActionAnalystics("ads", "collapse", "rewarded");
				isLoaded = false;
				preload();
			}
		}, 300);
	}
	
	/**
	 * Called on fill. It clears the waiting flag, cancels a pending reload and lowers
	 * mLoadingCount to match the increment in preload, so later preloads are no longer blocked.
	 * Listeners hear onAdsLoaded before isLoaded is set, so isPreloaded inside that callback still
	 * reports false.
	 */
	private void notifyRewardLoaded() {
		AdsLog.i(context, TAG, "JavaLog onRewardedVideoLoadSuccess.");
		if(adsListener != null) {
			adsListener.onAdsLoaded(AdType.AdTypeRewardedAds);	
		}
		adsActionAnalystics("ads", "load", "rewarded");
		isLoaded = true;
		bWaittingLoaded = false;
		cancelReloadTimer();
		mLoadingCount--;
	}

	@Override
	public void onReward(AdColonyReward adColonyReward) {
		// Only successful rewards are reported, and only to listeners that implement
		// AdsListenerWithRewarded; isSkipped is always false here.
		if(adColonyReward.success()) {
			String name = adColonyReward.getRewardName();
			int amount = adColonyReward.getRewardAmount();
			AdsLog.i(context, TAG, "JavaLog onRewarded."+"Reward name : " + name +";Reward amount :" + amount);
			isSkipped = false;
			if(adsListener != null && adsListener instanceof AdsListenerWithRewarded) {
				((AdsListenerWithRewarded)adsListener).onRewarded(name, amount, isSkipped);
			}
			adsActionAnalystics("ads", "reward", "rewarded");
		}
	}
	
	private void initReloadHandler() {
		if(mReloadHandler == null) {
			mReloadHandler = new Handler(Looper.getMainLooper()){				
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// reload message sent by the reload timer
					if(msg.what == 60004) {
						// The count is lowered before calling preload because preload returns
						// early while mLoadingCount is above zero, and onRequestNotFilled leaves
						// it raised until this message arrives.
						mLoadingCount--;
						preload();
					}
				}
			};
		}
	}
	
	private void initListener() {
		if(listener == null) {
			listener = new AdColonyInterstitialListener() {
				
				@Override
				public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
					ad =adColonyInterstitial;
					notifyRewardLoaded();
				}
				
				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
					// Clears the waiting flag but not mLoadingCount, so preload stays blocked
					// until the 60004 reload message arrives after mReloadInterval.
					isLoaded = false;
					bWaittingLoaded = false;
					AdsLog.i(context, TAG, "JavaLog: rewarded video is not available with an error，will try to reload after 10s.");
					if(adsListener != null) {
						adsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.UNSPECIFIED);	
					}
					resetReloadTimer(mReloadInterval, 60004);
				}
				
				@Override
				public void onOpened(AdColonyInterstitial ad) {
					AdsLog.i(context, TAG, "JavaLog onRewardedVideoExpanded.");
					if(adsListener != null) {
						adsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
					}
					adsActionAnalystics("ads", "impression", "rewarded");
					// Marking the ad as showing and cancelling the timeout here stops the 3-second
					// playback-failure path and closes the lock mask.
					isAdsShowing = true;
					cancelShowVideoTimeoutTimer();
				}
				
				@Override
				public void onClosed(AdColonyInterstitial ad) {
					notifyRewardCollapse();
				}
				
				@Override
				public void onExpiring(AdColonyInterstitial ad) {
					AdsLog.e(context, TAG, "Rewarded video was expired...will request new one!");
					// Clearing both flags lets preload issue a fresh request, since the held ad
					// now reports expired.
					isLoaded = false;
					bWaittingLoaded = false;
					preload();
				}
			};
		}
	}
	

}
