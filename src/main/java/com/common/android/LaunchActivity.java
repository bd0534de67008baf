/*
 * Abstract activity for the game's screens. onCreate builds the IAP helper, and
 * setupNativeEnvironment connects SystemFunction and the network checks to
 * InternalInterfaceManager. The three abstract methods let each subclass choose its debug mode,
 * whether events pass and its platform code. Activity results go on to InternalInterfaceManager,
 * and onDestroy shuts it down through its static destroy.
 */
package com.common.android;

import android.content.Intent;
import android.os.Bundle;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.iap.IAPHelper;
import com.common.android.listener.AnalyticsListener;
import com.common.android.system.SystemFunction;
import com.common.android.utils.BaseActivity;
import com.common.android.utils.NetworkUtil;

import java.util.HashMap;

/**
 * Base of the game's activity: owns the IAP helper, joins the native SDK environment to the
 * activity, and passes analytics and ad events on only while enableEvent() allows it.
 */
public abstract class LaunchActivity extends BaseActivity {

    protected IAPHelper mIAPHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the helper gets a created activity as its context; the
        // constructor only stores it, and billing starts when onStartSetupBilling is called.
        mIAPHelper = new IAPHelper(this);
    }

    public abstract boolean getDebugMode();

    /**
     * Read again on every analytics call rather than cached, so a subclass can switch events on or
     * off while running.
     */
    public abstract boolean enableEvent();

    public abstract int getPlatformCode();

    public void setUnityMessageListener(UnityMessageListener listener) {
        InternalInterfaceManager.getInstance(this).setUnityMessageListener(listener);
    }

    /**
     * Creates SystemFunction for this activity and reports each finished network check to
     * InternalInterfaceManager.
     */
    public void setupNativeEnvironment() {
        // Called only so the SystemFunction instance exists for this activity; the returned object
        // is not kept.
        SystemFunction.getInstance(this);
        NetworkUtil.getInstance(this).setNetworkListener(new AnalyticsListener.NetworkListener() {
            @Override
            public void onPreCheck(NetworkUtil networkUtil) {
            }

            @Override
            public void onPostCheck(NetworkUtil networkUtil, boolean available) {
                // Only the post-check result reaches the manager, as a plain available flag; the
                // pre-check hook above does nothing.
                InternalInterfaceManager.getInstance(LaunchActivity.this).notifyNetworkStatus(available);
            }
        });
    }

    public void endSession() {
        AnalyticsCenter.getInstace().endSession();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the base class has handled the result, so both see every request code.
        InternalInterfaceManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAnalytics(String eventName, String eventContent) {
        // When enableEvent() is false the event is dropped here, not queued for later, and the
        // other two overloads below apply the same gate.
        if (enableEvent()) {
            super.onAnalytics(eventName, eventContent);
        }
    }

    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        if (enableEvent()) {
            super.onAnalytics(category, action, label, value);
        }
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> param) {
        if (enableEvent()) {
            super.onAdsAnalytics(param);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called with no activity argument, once the base class has finished its own teardown.
        InternalInterfaceManager.destroy();
    }
}
