/*
 * Tests NetworkUtil's reachability check as the game's activities drive it. Gaining window focus
 * or a connectivity broadcast starts a check; a reachable address sends OnNetworkIsReady to the
 * Unity object named GameManager, and an unreachable one shows a dialog whose settings button
 * opens a system settings screen. The address checked is set through the network.check.ip system
 * property, so tests point it at an unreachable address and tearDown restores loopback. The
 * loading mask and NetworkUtil's checking flag are read through reflection, and waitFor polls up
 * to a timeout because results appear only some time after the trigger.
 */
package com.common.android.utils;

import static com.common.android.TestSupport.logged;
import static com.common.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.common.android.InternalInterfaceManager;
import com.common.android.TestSupport;
import com.common.android.internal.R;
import com.common.android.view.LockMask;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    /** Ping refuses the broadcast address at once, without sending anything. */
    private static final String UNREACHABLE = "255.255.255.255";

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the loopback address is restored here; otherwise an
        // unreachable one set by a test would make the next test's check fail.
        System.setProperty("network.check.ip", "127.0.0.1");
        TestSupport.reset();
    }

    private static UnityPlayerActivity startWithFocus() {
        UnityPlayerActivity activity = TestSupport.start().get();
        // Naming the Unity object makes the ready message log as UnitySendMessage(GameManager,
        // OnNetworkIsReady, ), the exact text the tests wait for; focus then starts the check.
        InternalInterfaceManager.getInstance(activity).setGameObjectName("GameManager");
        activity.onWindowFocusChanged(true);
        return activity;
    }

    private static PopupWindow mask(int layout) {
        // maskMap is private in LockMask and keyed by layout resource id; get returns null until a
        // mask of that layout has been made, which is why callers test for null first.
        Map<Integer, PopupWindow> masks = ReflectionHelpers.getField(LockMask.getInstance(), "maskMap");
        return masks.get(layout);
    }

    @Test
    public void focusStartsTheDelayedCheckAndAReachableAddressTellsUnity() throws Exception {
        startWithFocus();
        NetworkUtil.getInstance().setAllowedToShowLoadingView(true);
        // Right after focus the check has not yet started, which shows it is delayed.
        assertFalse(logged("NetworkUtil", "Start checking with UI"));
        // The loading mask is up while the check is pending.
        assertTrue(waitFor(() -> mask(R.layout.layout_lock_mask_default2) != null
                && mask(R.layout.layout_lock_mask_default2).isShowing(), 2000));

        // Allows up to 15 s for the delayed check to finish and reach Unity with an empty
        // argument; by then the start line is logged, and the mask is then hidden within 2 s.
        assertTrue(waitFor(() -> logged("UnityPlayer", "UnitySendMessage(GameManager, OnNetworkIsReady, )"), 15000));
        assertTrue(logged("NetworkUtil", "Start checking with UI"));
        assertTrue(waitFor(() -> !mask(R.layout.layout_lock_mask_default2).isShowing(), 2000));
    }

    @Test
    public void anUnreachableAddressShowsTheSettingsDialog() throws Exception {
        System.setProperty("network.check.ip", UNREACHABLE);
        UnityPlayerActivity activity = startWithFocus();

        // A failed check shows the dialog within 10 s and sends no OnNetworkIsReady.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.network_dlg_title1),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.network_dlg_msg1),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertEquals(activity.getString(R.string.network_dlg_no_thanks),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(logged("UnityPlayer", "OnNetworkIsReady"));

        assertEquals(activity.getString(R.string.network_dlg_settings),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The settings button closes the dialog and starts an activity for a result, tagged with
        // REQ_CODE_SETTING, whose action is one of the android.settings screens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals(NetworkUtil.REQ_CODE_SETTING, settings.requestCode);
        assertTrue(settings.intent.getAction().startsWith("android.settings."));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondFailedCheckReplacesTheDialogAndANetworkWithNoSettingsScreenOpensNone() throws Exception {
        System.setProperty("network.check.ip", UNREACHABLE);
        UnityPlayerActivity activity = startWithFocus();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Running the check again while the first dialog shows makes a new dialog and dismisses
        // the old one, so the two are not up together.
        NetworkUtil.getInstance().checkingWithUI();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first, 10000));
        assertFalse(first.isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Ethernet as the active network, the settings button has no screen to open, and no
        // activity for a result is started.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    /** An activity of the SDK's that is not the game's. */
    public static class PlainActivity extends BaseActivity {
    }

    @Test
    public void aDestroyedActivityKeepsNoNetworkReceiver() {
        // setup runs the activity from create to resume; a BaseActivity then holds exactly one
        // network receiver, and destroy unregisters it.
        ActivityController<PlainActivity> plain = Robolectric.buildActivity(PlainActivity.class).setup();
        assertEquals(1, networkReceivers());
        plain.pause().stop().destroy();
        assertEquals(0, networkReceivers());
    }

    private static long networkReceivers() {
        // Receivers are matched by simple class name, so one of that name from any package is
        // counted.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getSimpleName().equals("NetworkBroadcastReceiver"))
                .count();
    }

    @Test
    public void aConnectivityChangeChecksAgain() throws Exception {
        UnityPlayerActivity activity = TestSupport.start().get();
        InternalInterfaceManager.getInstance(activity).setGameObjectName("GameManager");

        // The first delivery comes as the receiver registers, and is skipped.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertFalse(logged("NetworkUtil", "Check when state change"));
        // This second broadcast is the first one acted on, so it starts a check that ends in
        // OnNetworkIsReady.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();

        assertTrue(logged("NetworkUtil", "Check when state change"));
        assertTrue(waitFor(() -> logged("UnityPlayer", "UnitySendMessage(GameManager, OnNetworkIsReady, )"), 10000));
    }

    @Test
    public void aPassedCheckIsNotRepeatedOnFocusAndChecksAreOffWhenDisallowed() throws Exception {
        startWithFocus();
        assertTrue(waitFor(() -> logged("UnityPlayer", "OnNetworkIsReady"), 15000));
        NetworkUtil networkUtil = NetworkUtil.getInstance();
        // Losing and regaining focus after a passed check leaves bChecking false, so no new check
        // starts.
        networkUtil.getCurActivity().onWindowFocusChanged(false);
        networkUtil.getCurActivity().onWindowFocusChanged(true);
        assertFalse((Boolean) ReflectionHelpers.getField(networkUtil, "bChecking"));

        // With checks disallowed, a connectivity change logs the give-up line and starts no check.
        // Two broadcasts are sent because the first delivery is skipped, so the second is the one
        // that would otherwise have checked.
        networkUtil.setAllowedToCheckNetwork(false);
        networkUtil.getCurActivity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        networkUtil.getCurActivity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertTrue(logged("NetworkUtil", "give up to check network"));
        assertFalse(logged("NetworkUtil", "Check when state change"));
    }
}
