/*
 * Fetches the device's advertising ID on a background thread and exposes it through static
 * getters. initGPAdverstingId clears the finished flag, then starts a thread that asks
 * AdvertisingIdClient for the ID, stores it as both gaid and uuid, calls the registered listener
 * and finally sets the flag. getUUID returns the ID only after that flag is set, so callers must
 * call initGPAdverstingId first and then either poll isGotGAIDFinished or register a listener
 * through setListener before the fetch ends.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AndriodUUIDHelper {
    // Written by the fetch thread and read on the caller's thread.
    private static volatile String uuid = null;
    private static volatile String gaid = null;
    private static AndroidUUIDListener listener = null;
    private static boolean bGPServiceAviable = false;
    private static volatile boolean bFoundIdFinished = false;

    private static final String TAG = "AndroidUUIDHelper";

    public static void initGPAdverstingId(final Context context) {

        // The flag is cleared first so that after a repeated call, getUUID returns null until the
        // new fetch completes.
        bFoundIdFinished = false;
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG,"--------begin to get gaid");
                gaid = getGPAdverstingId(context.getApplicationContext());
                Log.d(TAG,"--------end to get gaid = "+gaid);
                uuid = gaid;
                Log.d(TAG,"--------final uuid = "+uuid);
                // The listener runs before bFoundIdFinished is set, so calling getUUID inside the
                // callback still returns null; use the value passed in instead.
                if (listener != null) listener.onGetGAIDFinish(uuid);
                bFoundIdFinished = true;
            }
        }.start();
    }

    /**
     * Each of the four caught exceptions leaves adInfo null, so the method returns null; uuid then
     * ends up null even though the finished flag is still set.
     */
    private static String getGPAdverstingId(Context context) {

        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return adInfo != null ? adInfo.getId() : null;
    }

    public static String getGaid() {
        return gaid;
    }

    public static String getUUID() {

        if(bFoundIdFinished) {
            return uuid;
        } else {
            Log.w(TAG,"uuid was generated in a asynchronous thread,you should call initGPAdverstingId(context) first ");
        }
        return null;
    }

    public static boolean isGPServiceAviable() {
        return bGPServiceAviable;
    }

    public static boolean isGotGAIDFinished() {
        return bFoundIdFinished;
    }

    public static void setListener(AndroidUUIDListener listener) {
        AndriodUUIDHelper.listener = listener;
    }
}
