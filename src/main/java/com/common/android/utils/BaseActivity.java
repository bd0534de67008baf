/*
 * Base activity that feeds analytics and permission results into shared helpers and keeps the
 * NetworkUtil singleton informed of its lifecycle. onCreate and onDestroy register and unregister
 * the activity with the banner tools and NetworkUtil. Permission, activity-result and focus
 * callbacks are forwarded to PermissionHelper and NetworkUtil. Both analytics listener interfaces
 * send their events through the AnalyticsCenter singleton.
 */
package com.common.android.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.listener.AnalyticsListener;
import com.common.android.permission.PermissionHelper;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity implements AnalyticsListener, AdsAnalyticsListener {
    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsTools.registerContextForBanner(this);
        // Registration is what lets NetworkUtil make this activity current when it resumes, since
        // it ignores resumed activities it does not know.
        NetworkUtil.getInstance(this).registerActivity(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate so neither helper keeps a reference to a destroyed activity.
        AdsTools.unRegisterContextForBanner(this);
        NetworkUtil.getInstance(this).unregisterActivity(this);
    }

    @Override
    public void onAnalytics(String eventName, String eventContent) {
        AnalyticsCenter.getInstace().sendEvent(eventName, eventContent);
    }

    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> param) {

        // A null or empty map sends nothing.
        if (param == null || param.isEmpty()) {
            return;
        }
        // Each of the three keys must map to a non-null value, because toString is called on it
        // directly.
        String category = param.get("Category").toString();
        String action = param.get("Action").toString();
        String label = param.get("Label").toString();

        // The map carries no numeric value, so -1 is passed in its place.
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "-----onRequestPermissionsResult-------");
        PermissionHelper.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with NetworkUtil.REQ_CODE_SETTING comes back here after the network settings
        // screen closes, and NetworkUtil uses it to schedule a recheck.
        PermissionHelper.getInstance().checkPermissionsGranted(requestCode);
        NetworkUtil.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus is when NetworkUtil decides whether a pre-game check must be started
        // again.
        NetworkUtil.getInstance(this).handleWindowFocusChanged(hasFocus);
    }
}
