package com.common.android.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.common.android.utils.CustomActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the latest known result of each runtime permission the app asked for.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    private static PermissionHelper instance;

    private final Map<String, Integer> results = new HashMap<>();

    private PermissionHelper() {
    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        // Entries are paired by index and stop at the shorter array. A later result for the same
        // permission overwrites the earlier one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            results.put(permissions[i], grantResults[i]);
        }
    }

    /**
     * Reads again, from the top activity, the state of each permission kept here (the user may have
     * changed it in the settings screen the request came back from); true when all are granted.
     */
    public boolean checkPermissionsGranted(int requestCode) {
        // With no top activity, the stored results are used as they are.
        Activity top = CustomActivityManager.getInstance().getTopActivity();
        if (top != null) {
            for (String permission : results.keySet()) {
                results.put(permission, ContextCompat.checkSelfPermission(top, permission));
            }
        }
        // requestCode is only logged, and the check covers every permission kept here.
        Log.d(TAG, "request " + requestCode + ", permissions = " + results);
        // This is also true when nothing is kept, since only a denied entry makes it false.
        return !results.containsValue(PackageManager.PERMISSION_DENIED);
    }
}
