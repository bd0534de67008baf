package com.common.android.analyticscenter.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.common.android.utils.CustomActivityManager;

/**
 * The app's Application: runs work on the UI thread for the SDK helpers and tells
 * CustomActivityManager which activity is on top and which one paused last.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        // The app registers on itself, so the activity tracking below covers every activity of the
        // app.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Runs at once on the UI thread, and is posted to it from any other thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the UI thread the runnable finishes before this returns. From any other thread it
        // runs later, after the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Each call makes a new Handler bound to the main looper, not to the caller's looper.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause is recorded separately, so the top activity stays set until another activity
        // resumes.
        CustomActivityManager.getInstance().setPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
