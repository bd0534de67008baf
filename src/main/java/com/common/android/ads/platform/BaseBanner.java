/*
 * Abstract base for a banner slot bound to one context. When that context is an Activity, the
 * constructor finds or makes one full-size FrameLayout for that activity and registers for
 * lifecycle events of every activity in the app. Only events of its own activity reach the
 * optional callback. Subclasses do the loading, showing and layout.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for banner slots. Each activity gets one FrameLayout laid over its content, into which
 * show() adds the banners; resume, pause and destroy of the banner's activity reach its
 * BannerViewLifecycleCallback.
 */
public abstract class BaseBanner implements Application.ActivityLifecycleCallbacks {

	protected Context context;
	protected boolean isDebug;
	/**
	 * Set only by subclasses; isLoad() just reports it.
	 */
	protected boolean isLoad;

	protected FrameLayout.LayoutParams adViewLayoutParams;
	protected ViewGroup adViewContainer;

	protected AdsAnalyticsListener adsAnalyticsListener;
	protected AdsListener adsListener;

	protected BannerViewLifecycleCallback mBannerViewLifecycleCallback;

	/**
	 * Static, so banners of every subclass on the same activity share one container; entries leave
	 * only in onActivityDestroyed.
	 */
	private static Map<Activity, ViewGroup> adViewContainerMap = new HashMap<Activity, ViewGroup>();

	public BaseBanner(Context context) {
		this.context = context;
		this.isDebug = false;
		// For a non-activity context no container is made and no callbacks are registered, so
		// adViewContainer stays null and the lifecycle hooks never fire.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			adViewContainer = getAdViewContainer(activity);
			// Registered on the application, so this object hears every activity and each hook
			// must check against context.
			activity.getApplication().registerActivityLifecycleCallbacks(this);
		}
	}

	private static ViewGroup getAdViewContainer(Activity activity) {
		ViewGroup container = adViewContainerMap.get(activity);
		if (container == null) {
			container = new FrameLayout(activity);
			// addContentView places the container over the activity's existing content instead of
			// replacing it.
			activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			adViewContainerMap.put(activity, container);
		}
		return container;
	}

	protected abstract void initBanner();

	public abstract void preload();

	public abstract void show();

	public abstract void destory();

	public abstract void remove();

	public abstract void setLayout(FrameLayout.LayoutParams layoutParams);

	public abstract View getAdView();

	public boolean isLoad() {
		return isLoad;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setAdsListener(AdsListener adsListener) {
		this.adsListener = adsListener;
	}

	public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
		this.adsAnalyticsListener = adsAnalyticsListener;
	}

	public void setBannerViewLifecycleCallback(BannerViewLifecycleCallback callback) {
		mBannerViewLifecycleCallback = callback;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Reference comparison: events from other activities are ignored even though this object
		// hears them all.
		if (activity == context && mBannerViewLifecycleCallback != null) {
			mBannerViewLifecycleCallback.onBannerViewResume(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (activity == context && mBannerViewLifecycleCallback != null) {
			mBannerViewLifecycleCallback.onBannerViewPause(activity);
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
		// Removed for any destroyed activity, not just this banner's, so a banner later built on a
		// new activity gets a fresh container.
		adViewContainerMap.remove(activity);
		if (activity == context) {
			// After this the application no longer holds a reference to this banner.
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
			if (mBannerViewLifecycleCallback != null) {
				mBannerViewLifecycleCallback.onBannerViewDestory(activity);
			}
		}
	}

	public interface BannerViewLifecycleCallback {
		public void onBannerViewResume(Activity activity);
		public void onBannerViewPause(Activity activity);
		public void onBannerViewDestory(Activity activity);
	}
}
