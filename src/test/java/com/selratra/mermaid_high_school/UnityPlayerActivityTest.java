/*
 * Starts UnityPlayerActivity under Robolectric and checks what reaches Unity through the log lines
 * that UnityPlayer and the SDK write. Covered are lifecycle and foreground messages, memory
 * warnings, focus, configuration changes and input events, plus the order of SDK set-up at start,
 * quitting, and the rule that Unity messages need both an object and a method. count and logged
 * read those log lines, and firstIndex finds where a line first occurs.
 */
package com.selratra.mermaid_high_school;

import static com.common.android.TestSupport.count;
import static com.common.android.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.common.android.InternalInterfaceManager;
import com.common.android.TestSupport;
import com.common.android.system.SystemFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /** A second activity of the app, for returns from inside the app. */
    public static class OtherActivity extends Activity {
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static int firstIndex(String tag, String text) {
        // Scans the log from its start and returns the position of the first entry whose tag
        // matches exactly and whose message contains the text, or -1 if there is none.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).tag.equals(tag) && logs.get(i).msg.contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startMakesThePlayerTheFocusedContentAndSetsUpTheSdkInOrder() {
        UnityPlayerActivity activity = TestSupport.start().get();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The player view is the content's first child and holds focus, and its surface is not
        // drawn on top of other windows.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.isFocused());
        assertFalse(((SurfaceView) activity.mUnityPlayer.getChildAt(0)).isZOrderedOnTop());

        int billing = firstIndex("SSCIAPHelper", "Billing service unavailable");
        int adRequest = firstIndex("PublisherAdView", "loadAd local_banner_dfp");
        int session = firstIndex("FlurryAgent", "session started with key LOCALFLURRYKEY");
        // All three lines must be logged, in this order: billing >= 0 rules out -1 for billing,
        // and each later index must exceed a non-negative one, so -1 for the ad request or the
        // session also fails.
        assertTrue(billing >= 0 && billing < adRequest && adRequest < session);
        assertNotNull(SystemFunction.getInstance());

        // The start turns the rate-us dialog off, so rating goes straight to the store.
        InternalInterfaceManager.getInstance(activity).rateUs();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(InternalInterfaceManager.getInstance(activity).isRated());
    }

    @Test
    public void lifecycleMemoryFocusAndInputReachUnity() {
        ActivityController<UnityPlayerActivity> controller = TestSupport.start();
        UnityPlayerActivity activity = controller.get();
        // Start alone sends the foreground message once; a pause and resume sends it again, making
        // 2.
        assertEquals(1, count("UnityPlayer", "OnApplicationWillEnterForeground"));

        controller.pause().resume();
        assertTrue(logged("UnityPlayer", "pause"));
        assertEquals(2, count("UnityPlayer", "OnApplicationWillEnterForeground"));

        // onLowMemory and a RUNNING_LOW trim together give one lowMemory line; RUNNING_CRITICAL
        // adds the second.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, count("UnityPlayer", "lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(2, count("UnityPlayer", "lowMemory"));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change is passed on to Unity without recreating the activity; the controller still
        // holds the same instance.
        controller.configurationChange(landscape);
        assertTrue(logged("UnityPlayer", "configurationChanged"));
        assertSame(activity, controller.get());

        activity.onWindowFocusChanged(false);
        assertTrue(logged("UnityPlayer", "windowFocusChanged false"));

        // A key down, a key up and a multiple-character text event are each injected into Unity,
        // giving 3; a touch and a generic hover motion give 2 motion events.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(0, "text", 0, 0));
        assertEquals(3, count("UnityPlayer", "injectEvent KeyEvent"));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        assertEquals(2, count("UnityPlayer", "injectEvent MotionEvent"));
    }

    @Test
    public void returningFromAnotherInAppActivitySendsNoForegroundMessage() {
        // OtherActivity is registered with the package manager so Robolectric can set it up as an
        // activity of the app's own package.
        ActivityInfo other = new ActivityInfo();
        other.packageName = RuntimeEnvironment.getApplication().getPackageName();
        other.name = OtherActivity.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(other);
        ActivityController<UnityPlayerActivity> controller = TestSupport.start();
        controller.pause();

        // Resuming after that other in-app activity has paused sends no second foreground message,
        // so the count stays at the 1 from start.
        Robolectric.buildActivity(OtherActivity.class).setup().pause();
        controller.resume();

        assertEquals(1, count("UnityPlayer", "OnApplicationWillEnterForeground"));
    }

    @Test
    public void quitGameEndsTheSessionAndFinishes() {
        UnityPlayerActivity activity = TestSupport.start().get();

        // quitGame ends the analytics session, dispatches the locally held analytics hits and
        // finishes the activity.
        activity.quitGame();

        assertTrue(logged("FlurryAgent", "onEndSession"));
        assertTrue(logged("GoogleAnalytics", "dispatchLocalHits"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unityMessagesAreSentOnlyWithObjectAndMethod() {
        UnityPlayerActivity activity = TestSupport.start().get();
        InternalInterfaceManager manager = InternalInterfaceManager.getInstance(activity);

        // Only the call with both an object and a method reaches Unity; each call with a null
        // object or method is logged as an error instead, giving 2 errors.
        manager.getUnityMessageListener().sendMessage("GameManager", "OnReward", "{}");
        manager.getUnityMessageListener().sendMessage(null, "OnReward", "{}");
        manager.getUnityMessageListener().sendMessage("GameManager", null, "{}");

        assertTrue(logged("UnityPlayer", "UnitySendMessage(GameManager, OnReward, {})"));
        assertEquals(1, count("UnityPlayer", "OnReward"));
        assertEquals(2, count("LaunchActivity", "Unity message was sended with errors"));
    }
}
