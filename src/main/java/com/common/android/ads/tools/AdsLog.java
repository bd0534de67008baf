/*
 * Wraps android.util.Log so that the four level methods write only when isDebug reports true,
 * which depends on the DebugMode meta-data read through AdsTools.getMetaData.
 */
package com.common.android.ads.tools;

import android.content.Context;
import android.util.Log;

/**
 * use this class to print log message
 * 
 */

public class AdsLog {

	
	public static void d(Context context, String tag, String log){
		if(isDebug(context)){

			Log.d(tag, log);
		}
	}
	
	public static void i(Context context, String tag, String log){
		if(isDebug(context)){
			Log.i(tag, log);
		}
	}
	
	public static void w(Context context, String tag, String log){
		if(isDebug(context)){
			Log.w(tag, log);
		}
	}
	
	public static void e(Context context, String tag, String log){
		if(isDebug(context)){
			Log.e(tag, log);
		}
	}
	
	/**
	 * Returns false whenever DebugMode is absent from the manifest meta-data, because getMetaData
	 * then yields null.
	 */
	public static boolean isDebug(Context c){
		if(AdsTools.getMetaData(c, "DebugMode") == "true"){
			return true;
		}
		return false;
	}
}
