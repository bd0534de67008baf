/*
 * Process-wide singleton that remembers the top activity, the class name of the last paused
 * activity, and the activity classes declared in the app's manifest. resumeFromInAppActivity uses
 * the last two to tell whether the activity being resumed was reached from another of the app's
 * own activities. The manifest list is loaded on first use and cached until destroy clears it.
 * After destroy, getInstance returns null.
 */
package com.common.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 管理Activity栈
 */
public class CustomActivityManager {

    private static final String TAG = "CustomActivityManager";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking until destroy sets it
     * to null.
     */
    private static CustomActivityManager customActivityManager = new CustomActivityManager();

    private CustomActivityManager() {

    }

    //在栈顶的Activity
    private WeakReference<Activity> topActivity;

    //当前游戏的所有Activity类名
    private List<String> inAppActivities = new ArrayList<>();

    //最近的一个Activity类名
    private String lastActivityName;

    public static CustomActivityManager getInstance() {

        return customActivityManager;

    }

    public Activity getTopActivity() {
        // Held weakly so the manager does not keep a finished activity alive. The result is null
        // if no activity was ever set or the one set has been collected.
        return topActivity != null ? topActivity.get() : null;
    }


    public void setPausedActivity(Activity prePauseActivity) {
        // Only the class name is kept, which is what resumeFromInAppActivity compares against.
        lastActivityName = prePauseActivity.getComponentName().getClassName();
        Log.d(TAG, "current activity was changed,pre-activity name = " + lastActivityName);

    }

    public void setTopActivity(Activity topActivity) {
        Log.d(TAG, "current activity  name =====> " + topActivity.getLocalClassName());
        this.topActivity = new WeakReference<>(topActivity);
    }


    public boolean resumeFromInAppActivity(Activity curActivity) {

        boolean bInApp = false;
        if (inAppActivities.isEmpty()) {
            // The list is reloaded on each call for as long as it stays empty, for example when
            // the package lookup failed.
            inAppActivities = getActivitiesClass(curActivity, curActivity.getPackageName());
        }

        // Works on a copy so removing the current class does not shrink the cached list.
        List<String> tmpList = new ArrayList<>();
        if (!inAppActivities.isEmpty() && curActivity != null) {
            for (String clsName : inAppActivities) {
                tmpList.add(clsName);
            }

            List<String> excludeList = new ArrayList<>();
            excludeList.add(curActivity.getComponentName().getClassName());

            // The current class is excluded, so pausing and resuming the same activity does not
            // count as in-app. With a list [A, B] and current A, a last name of A gives false and
            // B gives true.
            tmpList.removeAll(excludeList);
            if (!TextUtils.isEmpty(lastActivityName) && tmpList.contains(lastActivityName)) {
                bInApp = true;
            }
        }

        return bInApp;
    }

    public String getLastActivityName() {
        return lastActivityName;
    }

    /**
     * 获取指定包在清单中声明的所有activity类名
     */
    public static final List<String> getActivitiesClass(Context context, String packageName) {
        List<String> returnClassList = new ArrayList<>();

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            if (packageInfo.activities != null) {
                Log.d(TAG, "Found " + packageInfo.activities.length + " activity in the AndroidManifest.xml");
                for (ActivityInfo activityInfo : packageInfo.activities) {

                    try {
                        Class loadedClass = Class.forName(activityInfo.name);

                        if (Activity.class.isAssignableFrom(loadedClass)) {
                            returnClassList.add(activityInfo.name);
                            Log.d(TAG, activityInfo.name + "...OK");
                        }

                    } catch (ClassNotFoundException e) {
                        Log.d(TAG, "Class Not Found:" + activityInfo.name);
                    }
                }


                Log.d(TAG, "Filter out, left " + returnClassList.size() + " activity," + Arrays.toString(returnClassList.toArray()));

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return returnClassList;

    }

    /**
     * Clears the cached list and drops the singleton. Any later getInstance call returns null, so
     * callers must not use the manager after this.
     */
    public static void destroy() {

        if (customActivityManager != null) {
            customActivityManager.inAppActivities.clear();
        }
        customActivityManager = null;
    }
}
