/*
 * Helpers shared by the ad tests. start runs UnityPlayerActivity through Robolectric setup and
 * drains the main looper. installPlayStore and setMetaData change the shadow package manager and
 * must run before the code reads it, normally before start. idle and waitFor advance the looper,
 * logs, logged and count read ShadowLog, and reset, called from each test's @After, clears the
 * SDK's static singletons so the next test starts from a fresh state.
 */
package com.common.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.common.android.ads.AdsManager;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.adcolony.MkRewardedAdcolony;
import com.common.android.ads.platform.admob.MkInterstitialAdmob;
import com.common.android.ads.platform.admob.MkRewardedAdmob;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.ads.platform.multiple.MkMultipleRewards;
import com.common.android.analytics.Analytics;
import com.common.android.analytics.AnalyticsUtils;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.permission.PermissionHelper;
import com.common.android.system.Share;
import com.common.android.utils.CustomActivityManager;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Robolectric would, reads the log, and puts the SDK's process-wide singletons
 * back to their first state after each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static ActivityController<UnityPlayerActivity> start() {
        // setup drives the activity through create, start, postCreate, resume and visible. The
        // idle that follows runs the tasks those steps posted, so the ad loads queued at startup
        // have happened before any assertion.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Installs a store app that opens market:// links, as the Play Store does.
     */
    public static void installPlayStore() {
        // Registers an activity whose filter matches ACTION_VIEW with the market scheme, so store
        // links start an activity instead of ending in ActivityNotFoundException.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        // The filter is attached to the component registered on the line above.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * The market:// address of the last activity the app started, or null.
     */
    public static String nextStartedStorePage() {
        // getNextStartedActivity removes the oldest intent from the shadow's queue, so each call
        // returns a different one or null once the queue is empty; the data string is returned
        // whatever its scheme.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Changes a meta-data value of the app before the code reads it.
     */
    public static void setMetaData(String key, Object value) {
        // This edits the ApplicationInfo the package manager hands out, so later meta-data lookups
        // see the change; values the code reads at setup must be set before start.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // Null removes the key to test an absent value, a Boolean is stored as a boolean, and any
        // other value is stored as its toString, so 5 is stored as "5".
        if (value == null) {
            info.metaData.remove(key);
        } else if (value instanceof Boolean) {
            info.metaData.putBoolean(key, (Boolean) value);
        } else {
            info.metaData.putString(key, value.toString());
        }
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, as the device would, until the condition holds or the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock time is used because ad work on other threads runs in real time. Each round
        // moves the looper clock forward 50 ms and then sleeps 50 ms, so a limit of 3000 gives
        // about 30 rounds; the last check catches a condition met during the final sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Only entries with exactly this tag are read, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static boolean logged(String tag, String text) {
        for (String message : logs(tag)) {
            // A substring match, so "loadAd i_one" also matches a longer message that contains it.
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static int count(String tag, String text) {
        int count = 0;
        for (String message : logs(tag)) {
            // Counts matching messages, not occurrences, so a message that contains the text twice
            // adds 1.
            if (message.contains(text)) {
                count++;
            }
        }
        return count;
    }

    public static void reset() {
        // The multi-vendor containers are destroyed through their own no-argument methods, called
        // by name, so their views and timers go away with them.
        destroyStatic(MkMultipleBanners.class, "destory");
        destroyStatic(MkMultipleRects.class, "destory");
        destroyStatic(MkMultipleInterstitials.class, "onDestroy");
        destroyStatic(MkMultipleRewards.class, "onDestroy");
        for (Class<? extends BaseInterstitial> single : List.of(MkInterstitialAdmob.class, MkRewardedAdmob.class,
                MkRewardedAdcolony.class)) {
            // This static field is null when the test never used that class, and then nothing is
            // done.
            BaseInterstitial instance = ReflectionHelpers.getStaticField(single, "instance");
            if (instance != null) {
                // The reload timer is cancelled before the field is cleared, so that no reload
                // posted by this test runs during the next one.
                instance.cancelReloadTimer();
                ReflectionHelpers.setStaticField(single, "instance", null);
            }
        }
        ReflectionHelpers.setStaticField(AdsManager.class, "instance", null);
        AnalyticsManager.destroy();
        ReflectionHelpers.setStaticField(Analytics.class, "instance", null);
        AnalyticsUtils.setTestUrl(null);
        // InternalInterfaceManager, AnalyticsManager and the Analytics test URL are reset through
        // their own calls, while the other classes have their fields cleared directly.
        InternalInterfaceManager.destroy();
        ReflectionHelpers.setStaticField(Share.class, "instance", null);
        ReflectionHelpers.setStaticField(PermissionHelper.class, "instance", null);
        // CustomActivityManager gets a fresh object, built through its constructor by reflection,
        // in place of a null, so that nothing held by the previous object carries over.
        ReflectionHelpers.setStaticField(CustomActivityManager.class, "customActivityManager",
                ReflectionHelpers.callConstructor(CustomActivityManager.class));
    }

    private static void destroyStatic(Class<?> type, String destroy) {
        Object instance = ReflectionHelpers.getStaticField(type, "instance");
        if (instance != null) {
            // The method is looked up by name on the live instance; a class whose instance is
            // unset is skipped.
            ReflectionHelpers.callInstanceMethod(instance, destroy);
        }
    }
}
