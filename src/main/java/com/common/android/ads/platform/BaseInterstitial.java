package com.common.android.ads.platform;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for full-screen ads (interstitials and rewarded videos); subclasses load and show the ad and
 * use the reload timer to retry a failed load.
 */
public abstract class BaseInterstitial {

	private static final String TAG = "BaseInterstitial";

	protected String adId;
	protected Context context;
	protected boolean isDebug;
	protected boolean isAutoShow;

	protected boolean isLoaded;
	protected boolean isAdsShowing;
	protected boolean bWaittingLoaded;
	protected int mLoadingCount = 0;

	protected AdsAnalyticsListener adsAnalyticsListener;
	protected AdsListener adsListener;

	/**
	 * This stays null unless a subclass sets it. While it is null, the reload timer still fires
	 * but nothing is sent.
	 */
	protected Handler mReloadHandler = null;
	/**
	 * Reload interval in milliseconds: 5000 is five seconds.
	 */
	protected int mReloadInterval = 5 * 1000;
	protected Timer mTimer = null;

	public BaseInterstitial(Context context) {
		this.context = context;
		this.isDebug = false;
	}

	public abstract void initInterstitial();

	public abstract void preload();

	public abstract boolean isPreloaded();

	public abstract boolean show();

	public abstract void setAutoShow(boolean isAutoShow);

	public abstract boolean isAutoShow();

	public abstract void onDestroy();

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public boolean isLoad() {
		return isLoaded;
	}

	public void setAdsListener(AdsListener adsListener) {
		this.adsListener = adsListener;
	}

	public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
		this.adsAnalyticsListener = adsAnalyticsListener;
	}

	/**
	 * Hands the event to the ads analytics listener with the keys Category, Action and Label.
	 */
	protected void adsActionAnalystics(String category, String action, String label) {
		// Events are dropped when no analytics listener is set.
		if (adsAnalyticsListener != null) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("Category", category);
			param.put("Action", action);
			param.put("Label", label);
			adsAnalyticsListener.onAdsAnalytics(param);
		}
	}

	public void cancelReloadTimer() {
		if (mTimer != null) {
			// The pending reload is dropped, and mTimer is nulled so a second call does nothing.
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Any pending reload is cancelled first; one message what reaches mReloadHandler after
	 * interval milliseconds.
	 */
	protected synchronized void resetReloadTimer(int interval, final int what) {
		// Cancelling first keeps at most one reload pending, so repeated calls only push that
		// single reload later.
		cancelReloadTimer();

		// A fresh Timer is needed each time, because a cancelled java.util.Timer cannot schedule
		// again.
		mTimer = new Timer();
		Log.d(TAG, "Create a new timer for Interstitial Ad reloading......<--->");
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's own thread. The handler is read only when the timer
				// fires, and sendEmptyMessage moves the work onto the handler's thread.
				if (mReloadHandler != null) {
					mReloadHandler.sendEmptyMessage(what);
				}
			}
		}, interval);
	}
}
