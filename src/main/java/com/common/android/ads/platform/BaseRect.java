/*
 * Abstract base for rectangle ad units: it holds the ad id, context, flags and listener slots that
 * subclasses fill in, and declares the load, remove, destroy, layout and view operations they
 * implement. When constructed with an Activity, it registers for that application's activity
 * lifecycle callbacks and forwards resume and pause to an optional BannerViewLifecycleCallback. A
 * one-shot reload timer posts message 60001 to mReloadHandler, which a subclass must supply for
 * the reload to reach anything.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.BannerAdsListener;
import com.common.android.ads.listener.NativeAdsListener;
import com.common.android.ads.listener.RectAdsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseRect implements Application.ActivityLifecycleCallbacks {
	
	/**
	 * Public key strings for tablet and phone rect ads; nothing in this class reads them.
	 */
	public static final String TABLET_RECT_KEY = "Pad Rect";
	public static final String PHONE_RECT_KEY  = "Phone Rect";	

	private static final String TAG = "BaseRect";
	
	protected String adId;
 	protected Context context;
	protected boolean isDebug;
	protected boolean isAutoShow;
	
	protected boolean bNeedShow 				= false;
	protected FrameLayout.LayoutParams adViewLayoutParams;

	protected AdsAnalyticsListener adsAnalyticsListener;
	protected AdsListener adsListener;
	protected BannerAdsListener bannerAdsListener;
	protected NativeAdsListener nativeAdsListener;
	protected RectAdsListener rectAdsListener;
	
	protected boolean bVisible;
	protected boolean isLoad;
	protected int loadingCounter            	= 0; 

	private static Map<Activity, ViewGroup> adViewContainerMap = new HashMap<Activity, ViewGroup>();
	
	protected BannerViewLifecycleCallback mBannerViewLifecycleCallback;
	
	protected Handler mReloadHandler = null;
	/**
	 * Intervals in milliseconds: 60 * 1000 is 60000 (one minute) and 5 * 1000 is 5000. Neither is
	 * read in this class, where resetReloadTimer takes its delay as an argument.
	 */
	protected int mRefreshInterval  = 60 * 1000;
	protected int mReloadInterval   =  5 * 1000;
	protected Timer mTimer          = null;
	
	/**
	 * Registration is made on the Application, so callbacks arrive for every activity of the app,
	 * not only this one. A non-Activity context registers nothing, and lifecycle forwarding then
	 * never happens.
	 */
	public BaseRect(Context context){
		this.context = context;
		this.isDebug = false;
		if (context instanceof Activity) {
			((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
		}
	}
	
	protected abstract void initBanner();
	
	public String getAdId() {
		return adId;
	}


	public void setAdId(String adId) {
		this.adId = adId;
	}

	public boolean isLoad()
	{
		return isLoad;
	}
	


	public boolean isDebug() {
		return isDebug;
	}


	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}


	public boolean isAutoShow() {
		return isAutoShow;
	}


	public void setAutoShow(boolean isAutoShow) {
		this.isAutoShow = isAutoShow;
	}

	/**
	 * set or get the implement value of ads analytics listener, and cancel the setting as set it null 
	 */
	public AdsAnalyticsListener getAdsAnalyticsListener() {
		return adsAnalyticsListener;
	}


	public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
		this.adsAnalyticsListener = adsAnalyticsListener;
	}


	/**
	 * set or get the implement value of ads listener, and cancel the setting as set it null 
	 */
	public AdsListener getAdsListener() {
		return adsListener;
	}


	public void setAdsListener(AdsListener adsListener) {
		this.adsListener = adsListener;
	}

	/**
	 * <p>preload, request ad from the server</p>
	 */
	public abstract void preload();

	
	/**
	 * <p>remove, detach the ad blank from the UI</p>
	 */
	public abstract void remove();

	
	/**
	 * <p>destory, release the resource, banner view</p>
	 */
	public abstract void destory();
	
	
	public abstract void setLayout(FrameLayout.LayoutParams rParams); 
	
	public abstract View getAdView();
	
	protected void adsActionAnalystics(String category, String action, String label) {
		
	}
	
	/**
	 * Purges and cancels the pending timer so a task not yet run never fires. Calling it with no
	 * timer does nothing.
	 */
	public void cancelReloadTimer() {
		if(mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Replaces any existing timer with a fresh one that fires once after interval milliseconds and
	 * sends 60001 only if mReloadHandler is set; otherwise it only logs. For example, a call with
	 * 5000 at t=0 and another at t=2000 leaves a single fire at t=7000.
	 */
	protected synchronized void resetReloadTimer(int interval) {
		cancelReloadTimer();
		
		mTimer = new Timer();
		Log.d(TAG, "Create a new timer for Rect Ad reloading......<--->");
		TimerTask task = new TimerTask()   {
			@Override
			public void run() {			
				if (mReloadHandler != null) {
					// reload message
					mReloadHandler.sendEmptyMessage(60001);
				}
				Log.d(TAG, "Send a msg for Rect Ad reloading......<--->");
			}	
		};
		mTimer.schedule(task,interval);
	} 

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG, this + " ==>onActivityCreated->" + activity); 
	}

	public void onActivityStarted(Activity activity) {
	}

	/**
	 * Fires for the resume of any activity in the app, not only the one holding the ad; the
	 * activity is passed through to the callback.
	 */
	public void onActivityResumed(Activity activity) {
		if(mBannerViewLifecycleCallback != null) {
			mBannerViewLifecycleCallback.onBannerViewResume(activity);
		}
	}

	public void onActivityPaused(Activity activity) {
		if(mBannerViewLifecycleCallback != null) {
			mBannerViewLifecycleCallback.onBannerViewPause(activity);
		}
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
	
	/**
	 * Hooks a subclass can set in mBannerViewLifecycleCallback. Only resume and pause are
	 * forwarded here; onBannerViewDestory is never called because onActivityDestroyed is empty.
	 */
	public interface BannerViewLifecycleCallback {
		public void onBannerViewResume(Activity activity);
		public void onBannerViewPause(Activity activity);
		public void onBannerViewDestory(Activity activity);
	}
	

}
