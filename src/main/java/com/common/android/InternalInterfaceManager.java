/*
 * Gives the host app one process-wide object that forwards calls to the shared system, network,
 * share and more-games helpers, and routes results back to a Unity game object. getInstance
 * creates the single instance with the first Context it receives, and the network and share
 * methods cast that context to Activity. Most SystemFunction wrappers check for its instance first
 * and, when it is absent, either do nothing or return a fixed fallback. Share results and network
 * readiness reach the game only after a message listener and game object name have been set, and
 * destroy tears down the helpers and clears the instance.
 */
package com.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.listener.InternalUnityMsgListener;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;
import com.common.android.newsblast.NewsBlast;
import com.common.android.system.Share;
import com.common.android.system.SystemFunction;
import com.common.android.utils.NetworkUtil;
import com.common.android.view.LockMask;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalInterfaceManager
{
	private static final String Tag = "UnityInternalManager";

	// Start: For Net Work Check Service
	public interface NetworkCheckLister
	{
		public void onNetworkIsReady();
	}

	// End: For Net Work Check Service

	private static final String SDK_VERSION = "internal_sdk-android-lib-v1.0.8";

	/**
	 * Shared instance; it stays null until the first getInstance call and again after destroy.
	 */
	private static InternalInterfaceManager instance;

	/**
	 * Context kept from the first getInstance call; network and share calls cast it to Activity.
	 */
	private Context context;

	/**
	 * Channel for messages to the game; while it is null, share results and platform-4 network
	 * notices are not sent.
	 */
	private UnityMessageListener unityMessageListener;

	/**
	 * Target object name for messages sent through unityMessageListener.
	 */
	private String gameObjectName;

	private NetworkCheckLister networkCheckLister;
	
	private InternalUnityMsgListener internalUnityMsgListener;

	private InternalInterfaceManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Builds the instance on the first call only, so any later context argument is ignored until
	 * destroy clears the instance.
	 */
	public static InternalInterfaceManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new InternalInterfaceManager(context);
		}
		return instance;
	}

	// Start: For Unity Message Sending
	public UnityMessageListener getUnityMessageListener()
	{
		return unityMessageListener;
	}

	public void setUnityMessageListener(UnityMessageListener messageListener)
	{
		this.unityMessageListener = messageListener;
	}

	public void setGameObjectName(String name)
	{
		gameObjectName = name;
	}

	public String getGameObjectName()
	{
		return gameObjectName;
	}

	// End: For Unity Message Sending

	// Start: For Net Work Service
	public NetworkCheckLister getNetworkCheckLister()
	{
		return networkCheckLister;
	}

	public void setNetworkCheckLister(NetworkCheckLister lister)
	{
		this.networkCheckLister = lister;
	}

	public boolean isAllowedToCheckNetwork()
	{
		// Throws ClassCastException if the stored context is not an Activity.
		return NetworkUtil.getInstance((Activity) context).isAllowedToCheckNetwork();
	}

	public void setAllowedToCheckNetwork(boolean bAllowedToCheckNetwork)
	{
		NetworkUtil.getInstance((Activity) context).setAllowedToCheckNetwork(bAllowedToCheckNetwork);
	}

	// End: For Net Work Service

	// Start: SystemFunction

	public void doNewsBlast()
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().newsBlast();
		}
	}

	public void rateUs()
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().rateUs();
		}
	}

	public void dissmissRateUs()
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().dismissRateUs();
		}
	}

	public boolean isRated()
	{
		// Stays false when SystemFunction has no instance, so a missing helper reads as not rated.
		boolean bRet = false;

		if (SystemFunction.getInstance() != null)
			bRet = SystemFunction.getInstance().isRate();

		return bRet;
	}

	public void openUrl(String url)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().openUrl(url);
		}
	}

	public void sendMailByIntent(String sSub, String sMsg)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().sendMailByIntent(sSub, sMsg);
		}

	}

	public void popAlertDialog(String msg)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().popAlertDialog(msg);
		}
	}

	public void makeToast(String msg)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().makeToast(msg);
		}
	}

	/**
	 * Returns null when SystemFunction has no instance.
	 */
	public String getSdCardPath()
	{
		String sdCardPath = null;

		if (SystemFunction.getInstance() != null)
		{
			sdCardPath = SystemFunction.getInstance().getSdCardPath();
		}

		return sdCardPath;
	}

	public void go2MarketDetail(String packagename)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().go2MarketDetail(packagename);
		}
	}

	public void sendEmailAndAssetPic(String sub, String msg, String uri)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().sendEmailAndAssetPic(sub, msg, uri);
		}
	}

	public void sendEmailAndFilePic(String sub, String msg, String path)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().sendEmailAndFilePic(sub, msg, path);
		}
	}

	/**
	 * Reports no network when SystemFunction has no instance, whatever the real connection state.
	 */
	public boolean checkNetworkAvailable()
	{
		if (SystemFunction.getInstance() != null)
			return SystemFunction.getInstance().checkNetworkAvailable();
		else
			return false;
	}

	public boolean isTablet()
	{
		if (SystemFunction.getInstance() != null)
			return SystemFunction.getInstance().isTablet();
		else
			return false;
	}

	/**
	 * Returns 0.0f rather than a real scale when SystemFunction has no instance.
	 */
	public float densityScale()
	{
		if (SystemFunction.getInstance() != null)
			return SystemFunction.getInstance().densityScale();
		else
			return 0.0f;
	}

	public void endSession()
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().endSession();
		}
	}

	public void refreshDCIM(String file)
	{
		if (SystemFunction.getInstance() != null)
		{
			SystemFunction.getInstance().refreshDCIM(file);
		}
	}

	/**
	 * Returns -1 when SystemFunction has no instance; otherwise the helper's own result is passed
	 * through.
	 */
	public int listAssetFiles(String path)
	{
		if (SystemFunction.getInstance() != null)
			return SystemFunction.getInstance().listAssetFiles(path);
		else
			return -1;
	}

	// End: SystemFunction

	// Start: MoreGame
	
	public void showMoreGame()
	{
		// Both the stored context and its MoreGames instance must be non-null; the bounce
		// animation is passed as its enum ordinal, so reordering MoreGameAnimation would change
		// which animation is shown.
		if (context != null && MoreGames.getInstance(context) != null)
		{
			MoreGames.getInstance(context).show(MoreGameAnimation.MGAT_BOUNCE.ordinal(), null);
		}
	}
	
	/**
	 * Acts only on request code 161 and only when a listener and game object name are set;
	 * resultCode and data are not examined, so the game gets OnShareSuccessed with share_type "0"
	 * for any result of that request.
	 */
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// 161: result of the share activity
		if (requestCode == 161 && unityMessageListener != null && gameObjectName != null)
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("share_type", String.valueOf(0));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			String msg = jsonObject.toString();
			unityMessageListener.sendMessage(gameObjectName, "OnShareSuccessed", msg);
		}
	}

	public void shareImageTo(int iShareTo, byte[] context, String shareText, String path)
	{
		// The byte[] parameter named context shadows the field, so this.context is needed to reach
		// the stored Activity.
		Share.getInstance((Activity) this.context).shareImageTo(iShareTo, context, shareText, path);
	}

	public void shareVideoTo(int iShareTo, byte[] context, String shareText, String path)
	{
		Share.getInstance((Activity) this.context).shareVideoTo(iShareTo, context, shareText, path);
	}

	// End: MoreGame
	
	// Start: Rate us
	
	public void setNeedRateUsDlg(boolean bNeed)
	{
		// UnityPlayerActivity calls this with false in onCreate.
		if(SystemFunction.getInstance() != null)
			SystemFunction.getInstance().setNeedRateUsDlg(bNeed);
	}
	
	public void showNetworkAlertDlg()
	{
		if(SystemFunction.getInstance() != null){
			SystemFunction.getInstance().showNetworkAlertDialog();
		}
	}
	
	public void setNetworkIsReady(boolean b)
	{
		if(SystemFunction.getInstance() != null){
			SystemFunction.getInstance().setNetworkIsReady(b);
		}
	}
	
	/**
	 * Returns false when SystemFunction has no instance.
	 */
	public boolean isNetworkIsReady()
	{
		if(SystemFunction.getInstance() != null)
			return SystemFunction.getInstance().isNetworkIsReady();
		else
			return false;
	}
	
	public boolean isResumedFromInAppActivity()
	{
		if(SystemFunction.getInstance() != null)
			return SystemFunction.getInstance().isResumedFromInAppActivity();
		else
			return false;
	}
	
	public void showLoadingView()
	{
		if(SystemFunction.getInstance() != null)
			SystemFunction.getInstance().showLoadingView();
	}
	
	public void closeLoadingView()
	{		
		if(SystemFunction.getInstance() != null)
			SystemFunction.getInstance().closeLoadingView();
	}
	
	public void notifyNetworkStatus(boolean bAvailable)
	{
		// A false argument is dropped on every platform. Code 1 calls the NetworkCheckLister, code
		// 2 goes through SystemFunction, and code 4 (the value UnityPlayerActivity sets) sends
		// OnNetworkIsReady with an empty message to the named game object; any other code does
		// nothing.
		switch(AppPlateform.getPlateform())
		{
			case 1:
				if (bAvailable)
				{
					if (getNetworkCheckLister() != null)
						getNetworkCheckLister().onNetworkIsReady();
				}
				break;
			case 2:
				if (bAvailable)
				{
					if (SystemFunction.getInstance() != null)
						SystemFunction.getInstance().notifyNetworkIsReady();
				}
				break;
			case 4:
				if (bAvailable)
				{
					if (getUnityMessageListener() != null)
						getUnityMessageListener().sendMessage(getGameObjectName(), "OnNetworkIsReady", "");
				}
				break;
			default:
				break;
		}		
	}
	
	// End: Rate us

	public static void destroy()
	{
		// Each helper is torn down only if it currently has an instance; LockMask is destroyed
		// unconditionally.
		if (SystemFunction.getInstance() != null)
			SystemFunction.getInstance().destroy();
		if (MoreGames.getInstance() != null)
			MoreGames.getInstance().destroy();
		if (NetworkUtil.getInstance() != null)
			NetworkUtil.getInstance().destroy();
		if (NewsBlast.getInstance() != null)
			NewsBlast.getInstance().destroy();
		LockMask.destroy();
		// Cleared last, so the next getInstance builds a fresh manager around whatever context it
		// is given.
		instance = null;
	}

	public static String getVersion()
	{
		// Prefixes SDK_VERSION with the label InternalSDK: for callers.
		return "InternalSDK:" + SDK_VERSION;
	}

}
