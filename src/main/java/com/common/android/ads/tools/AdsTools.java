/*
 * Static helpers shared by the ad code that read manifest meta-data, check screen size and
 * density, pick banner sizes, report network status and open app-store pages. Two lazily created
 * static lists keep state across calls, one of package names and one of contexts registered for
 * banners. Both lists stay null until their first add, so anything reading them must handle null.
 * openAppStore routes store links by URL prefix to a Google Play or an Amazon handler, and each
 * handler shows a toast when its store cannot be launched.
 */
package com.common.android.ads.tools;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告相关的通用工具方法
 */
public class AdsTools {

	private static final String TAG ="AdsTools";  
	
	public static final String SDK_VESION = "ads_sdk-android-lib-v1.1.6";
	
	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	public static boolean isTablet(Context context) {
	    // Both the xlarge and the large size classes count as tablet.
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	/**
	 * 读取应用的meta-data值，不存在时返回null
	 */
	public static String getMetaData(Context context, String name) {
        // msg stays null when the package lookup throws, when the app has no meta-data bundle, or
        // when the key is missing. Non-string values such as integers or booleans come back
        // through toString, so a value written as true is returned as "true".
        String msg = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null) {
                Object value = bundle.get(name);
                if (value != null) {
                    msg = value.toString();
                }
            }
        } catch (NameNotFoundException e) {
            
        }
        return msg;
    }
	
	/**
	 * get the version that sdk used
	 */
	public static String getVersion(){
		// Pieces are joined with "|", giving for example
		// "AdsSDK:ads_sdk-android-lib-v1.1.6|Chartboost:..." and so on. The Google Mobile Ads
		// entry is fixed text rather than a value queried at run time.
		StringBuilder sb = new StringBuilder();
		sb.append("AdsSDK:");
		sb.append(SDK_VESION);
		sb.append("|Chartboost:");
		sb.append(Chartboost.getSDKVersion());
		sb.append("|Adcolony:");
		sb.append(AdColony.getSDKVersion());
		sb.append("|GoogleMobileAdsSDK:");
		sb.append("11.8.0");
		return sb.toString();
	}
	
	public static float getDensity(Context ctx){
		
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.density;
		
	}
	
	/**
	 * Created on the first add and never cleared. getActivitiesPkg returns this same live list, or
	 * null if nothing has been added yet.
	 */
	private static List<String> activitiesPkg = null;
	public static void addActivitiesPkgs(String pkg) {
		if(pkg != null) {
			if(activitiesPkg == null) {
				activitiesPkg = new ArrayList<String>();
			}
			// Duplicates are skipped so each package name appears at most once, and null names are
			// ignored.
			if(!activitiesPkg.contains(pkg)) {
				activitiesPkg.add(pkg);
			}
		}
	}
	
	public static List<String> getActivitiesPkg() {
		return activitiesPkg;
	}

	/**
	 * 返回meta-data中的PlatformCode，找不到应用包时返回32
	 * @param context
	 * @return
	 */
	public static int getStoreCode(Context context) {
		// This value of 32 is returned only when the package lookup fails or the app has no
		// meta-data at all.
		int code = 32;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			// getInt yields 0, not 32, when the bundle exists but has no PlatformCode entry.
			if (bundle != null)
				code = bundle.getInt("PlatformCode");
			

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	
	/**
	 * 当前应用为平板应用的情况下，根据屏幕宽度(dp)返回横幅宽高，宽度不超过320dp时返回null
	 * @param context
	 * @return
	 */
	public static int [] getAdjustBannerSize4Tablet(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		// The width comes from the context's metrics but the density comes from
		// Resources.getSystem(). For example, 1536 px at density 2.0 gives 768 dp and the 728x90
		// size, while 800 px gives 400 dp and 468x60.
		float dp = convertPixelsToDp(dm.widthPixels);
		Log.d(TAG, "dp = " + dp);
		//728*90
		if(dp >= 728) {
			return new int[]{728, 90};
		} else if(dp > 320 && dp < 728) {
			//468*60			
			return new int[]{468, 60};
		}
		// Widths of 320 dp or less fall through to null, so callers must handle a missing size.
		// The method does not itself check isTablet.
		return null;

	}
	
	/**
	 * 将像素大小转换成WXHdp
	 * @param px
	 * @return
	 */
	public static float convertPixelsToDp(float px){

	    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	    // Uses the system display density rather than any context's, so 300 px at density 1.5
	    // gives 200 dp.
	    float dp = px / (metrics.density);
	    return dp;
	}
	
	/**
	 * 将WXHdp大小转换成像素
	 * @param dp
	 * @return
	 */
	public static float convertDpToPixel(float dp){

	    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	    // Inverse of convertPixelsToDp, so 200 dp at density 1.5 gives 300 px.
	    float px = dp * (metrics.density);
	    return px;
	}
	
	/**
	 * Holds the contexts registered for banners. Membership is tested with contains, and each
	 * entry stays referenced until unRegisterContextForBanner removes it.
	 */
	private static List<Context> contextList = null;
	//register context
	public static void registerContextForBanner(Context context) {
		if(context != null) {
			if(contextList == null) {
				contextList = new ArrayList<Context>();
			}
			// Registering the same context twice does nothing, so a single unregister call removes
			// it.
			if(!contextList.contains(context)) {
				Log.d(TAG, "++ => registerContextForBanner,context = " + context);
				contextList.add(context);
			}
		}
		
	}
	//unregister context
	public static void unRegisterContextForBanner(Context context) {
		// A null context, or a list that was never created, is ignored instead of raising an
		// error.
		if(context != null && contextList != null) {
			if(contextList.contains(context)) {
				Log.d(TAG, "-- => unRegisterContextForBanner,context = " + context);
				contextList.remove(context);
			}
		}
	}
	
	//if contains context
	public static boolean isContextRegisteredForBanner(Context context) {
		boolean bret = false;
		
		if(contextList != null && context != null) {
			bret = contextList.contains(context);
		}
		
		return bret;
	}
	
	/**
	 * if network is available
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		// Returns false when there is no active network. Otherwise the result reflects isAvailable
		// on that network, not whether it is connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null  &&  info.isAvailable()) {  
            return true;  
        }  
        return false; 
	}

	private static void openGooglePlay(Context context, String appURL) {

		boolean marketFound = false;

		final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));

		// Resolves every activity that can view the URL and takes the first one from the Play
		// Store package, so the link opens there rather than in a browser or a chooser.
		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps)
        {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
            {
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );

                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
                // application context. The other two flags reuse or reset an existing store task
                // instead of stacking new copies.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // When no Play Store activity resolves, nothing is launched and only a toast is shown.
        if (!marketFound)
        {
            Toast.makeText(context,"Google Play store is not installed!!!", Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * 打开AmazonApp
	 * @param context
	 * @param appUrl
	 */
	private static void openAmazonAppStore(Context context, String appUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(appUrl));
			// Uses the same NEW_TASK flag as the Play path so any Context can start it. If no
			// activity handles the amzn URL, the catch shows a toast instead.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(context,"Amazon App Store is not installed!!!", Toast.LENGTH_SHORT).show();
		}
	}

	public static void openAppStore(Context context, String appUrl) {
		// Null or empty URLs do nothing. URLs starting with market go to Google Play and those
		// starting with amzn go to the Amazon store, while anything else is only logged.
		if(!TextUtils.isEmpty(appUrl)) {
			if(appUrl.startsWith("market")) {
				openGooglePlay(context, appUrl);
			} else if(appUrl.startsWith("amzn")){
				openAmazonAppStore(context, appUrl);
			} else {
				Log.e("TAG", "Can not open appUrl = " + appUrl + " through local apps");
			}
		}
	}
}
