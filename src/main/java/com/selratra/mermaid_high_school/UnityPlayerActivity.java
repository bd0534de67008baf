/*
 * Hosts the Unity player as the app's whole content view and bridges it to the common SDK.
 * onCreate builds the player and registers a listener that forwards SDK messages into Unity. It
 * then sets up billing, ads and analytics, lowers the player's surface in z-order and turns off
 * the rate-us dialog. Debug mode and platform code come from application meta-data and steer
 * logging, event reporting and the billing key. Lifecycle, memory, configuration, focus and input
 * events are passed to the player.
 */
package com.selratra.mermaid_high_school;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.Window;

import com.common.android.InternalInterfaceManager;
import com.common.android.LaunchActivity;
import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.iap.IapResult;
import com.common.android.iap.OnSetupListener;
import com.common.android.utils.CustomActivityManager;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends LaunchActivity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before content is added, so this
		// precedes setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		initMessageListener(); // Set unity message listener
		initSDK();
		changeSurfaceViewZOrder();

		// Common Rate us
		InternalInterfaceManager.getInstance(this).setNeedRateUsDlg(false);
	}

	@Override
	public boolean getDebugMode()
	{
		// Stays true if the package lookup fails; a missing DebugMode key reads as false because
		// Bundle.getBoolean defaults to false.
		boolean enableDebug = true;
		try
		{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			enableDebug = appInfo.metaData.getBoolean("DebugMode");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return enableDebug;
	}

	@Override
	public boolean enableEvent()
	{
		// Events are reported only outside debug mode, so a failed package lookup (debug true)
		// turns them off.
		return !getDebugMode();
	}

	private void initIAP()
	{
		// The public key is set only for platform code 32, which is also the value getPlatformCode
		// falls back to.
		if (getPlatformCode() == 32)
		{
			mIAPHelper.setPublicKey("YOUR_LICENSE_PUBLIC_KEY");
		}
		// Registered before onStartSetupBilling so the setup result reaches this listener.
		mIAPHelper.setSetupBillingListener(new OnSetupListener()
		{
			@Override
			public void onIabSetupFinished(IapResult result)
			{
				// Always logged; the success and failure lines below appear only in debug mode.
				Log.i("SSCIAPHelper", "----------------SSCIAPHelper" + result.toString());
				if (result.isSuccess())
				{
					if (getDebugMode())
						Log.i("", "=======Billing support======");
				}
				else
				{
					if (getDebugMode())
						Log.i("SSCIAPHelper", "=======Billing unsupported======");
				}
			}
		});// Set setup billing listener
		mIAPHelper.onStartSetupBilling();
	}

	private void initAds()
	{
		// The three ad types are combined into one bit mask.
		AdsManager.getInstance(this).setup(AdsManager.BANNER | AdsManager.INTERSTITIAL | AdsManager.REWARDED, getDebugMode());
	}

	private void initAnalytics()
	{
		// Set debug mode for Analytics
		AnalyticsCenter.getInstace().setDebugMode(getDebugMode());

		// *****Please set correct platform!*****
		AnalyticsCenter.getInstace().setPlateform(getPlatformCode());

		// Start session
		AnalyticsCenter.getInstace().startSession(this, AnalyticsCenter.FLURRY | AnalyticsCenter.GOOGLE | AnalyticsCenter.FIREBASE);
	}

	private void initMessageListener()
	{
		UnityMessageListener internalUnityMessageListener = new UnityMessageListener()
		{
			@Override
			public void sendMessage(String gameObj, String callback, String msg)
			{
				// Locking on the player serializes messages arriving from different threads.
				synchronized (mUnityPlayer)
				{
					// A null object or callback name is logged instead of being sent; a null msg
					// is still forwarded.
					if (gameObj != null && callback != null)
					{
						UnityPlayer.UnitySendMessage(gameObj, callback, msg);
					}
					else
					{
						Log.e("LaunchActivity", "Unity message was sended with errors");
					}
				}
			}
		};

		// Inherited setter, called from onCreate before initSDK so the listener is in place before
		// the SDKs start.
		setUnityMessageListener(internalUnityMessageListener);
	}

	private void initSDK()
	{
		// Set Platform to Unity
		AppPlateform.setPlateform(4);

		// Initialize SDK
		initIAP();
		initAds();
		initAnalytics();

		// IMPORTANT: please call this function if you use at least one common
		// interface.
		// e.g.: IAP/Advertisement/Analytics.
		setupNativeEnvironment();
	}

	private void changeSurfaceViewZOrder()
	{
		// Only the first SurfaceView child is changed; setZOrderOnTop(false) keeps it behind the
		// window so other views can draw over the game.
		for (int i = 0; i < mUnityPlayer.getChildCount(); i++)
		{
			if (mUnityPlayer.getChildAt(i) instanceof SurfaceView)
			{
				SurfaceView surface = (SurfaceView) mUnityPlayer.getChildAt(i);
				surface.setZOrderOnTop(false);
				break;
			}
		}
	}

	@Override
	public int getPlatformCode()
	{
		// Used if the package lookup fails; a missing PlatformCode key yields 0 through
		// Bundle.getInt instead.
		int iPlateform = 32;
		try
		{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

			iPlateform = appInfo.metaData.getInt("PlatformCode");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return iPlateform;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Keep the latest intent available to getIntent()
		setIntent(intent);
	}

	// Quit Unity
	@Override
	protected void onDestroy()
	{
		// Unity is shut down before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	@Override
	protected void onPause()
	{
		// The base activity pauses before the player, and onResume restores them in the reverse
		// order.
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();

		// A return from an in-app activity is not reported to Unity as entering the foreground.
		if (!CustomActivityManager.getInstance().resumeFromInAppActivity(this))
		{
			UnityPlayer.UnitySendMessage("[GlobalManager]", "OnApplicationWillEnterForeground", "");
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the running-critical level is forwarded; milder trim levels do not reach the
		// player.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			mUnityPlayer.lowMemory();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE goes straight to the player; other keys take normal dispatch, which
		// reaches onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	public void quitGame()
	{
		// Ends the session through the inherited endSession before closing the activity.
		endSession();
		finish();
	}
}
