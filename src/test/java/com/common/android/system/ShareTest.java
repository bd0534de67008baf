/*
 * Checks image and video sharing through InternalInterfaceManager against fake installed apps. A
 * share to an installed app writes the bytes to a file and starts a SEND intent for result, a
 * missing app or a non-app code brings up a dialog, and a file that can't be written stops the
 * share. setUp starts the game activity and sets "GameManager" as the game object that receives
 * the success message. install registers a launcher activity under a package name so that a share
 * code can find that app.
 */
package com.common.android.system;

import static com.common.android.TestSupport.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.common.android.InternalInterfaceManager;
import com.common.android.TestSupport;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The test compares these four bytes against the written file.
     */
    private static final byte[] PICTURE = {1, 2, 3, 4};
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private InternalInterfaceManager manager;

    @Before
    public void setUp() {
        controller = TestSupport.start();
        activity = controller.get();
        manager = InternalInterfaceManager.getInstance(activity);
        manager.setGameObjectName("GameManager");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Adds a MAIN/LAUNCHER activity for the package, which is enough for the share code to treat
     * the app as installed.
     */
    private void install(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void sharingToAnInstalledAppWritesTheFileAndStartsItForResult() throws Exception {
        install("com.facebook.katana");

        manager.shareImageTo(Share.SHARE_APP_CODE_FACEBOOK, PICTURE, "Look!", "");
        ShadowActivity.IntentForResult image = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(161, image.requestCode);
        assertEquals(Intent.ACTION_SEND, image.intent.getAction());
        assertEquals("com.facebook.katana", image.intent.getPackage());
        assertEquals("image/*", image.intent.getType());
        assertEquals("Look!", image.intent.getStringExtra(Intent.EXTRA_TEXT));
        File written = new File(((Uri) image.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(written.getName().endsWith(".jpg"));
        assertArrayEquals(PICTURE, Files.readAllBytes(written.toPath()));

        manager.shareVideoTo(Share.SHARE_APP_CODE_FACEBOOK, PICTURE, "Watch!", "");
        ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(161, video.requestCode);
        assertEquals("video/*", video.intent.getType());

        // A RESULT_OK return under that request sends OnShareSuccessed with share_type "0" to
        // GameManager.
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, null);
        assertTrue(logged("UnityPlayer", "UnitySendMessage(GameManager, OnShareSuccessed, {\"share_type\":\"0\"})"));
    }

    @Test
    public void eachShareCodeTargetsItsOwnAppAndTheOthersOfferTheDownload() {
        install("com.twitter.android");
        install("com.pinterest");
        install("com.instagram.android");

        manager.shareImageTo(Share.SHARE_APP_CODE_TWITTER, PICTURE, "", "");
        assertEquals("com.twitter.android", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
        manager.shareImageTo(Share.SHARE_APP_CODE_PINTEREST, PICTURE, "", "");
        assertEquals("com.pinterest", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
        manager.shareImageTo(Share.SHARE_APP_CODE_INSTAGRAM, PICTURE, "", "");
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());

        // The email code starts no activity and shows a dialog instead.
        manager.shareImageTo(Share.SHARE_APP_CODE_EMAIL, PICTURE, "", "");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aFileThatCantBeWrittenIsNotSharedAndALaterActivityShowsThePrompt() throws Exception {
        install("com.facebook.katana");
        // Creating a plain file at "share" in external storage makes the picture write fail, as
        // the assertions below show: nothing is started and a dialog is shown.
        File share = new File(Environment.getExternalStorageDirectory(), "share");
        share.getParentFile().mkdirs();
        assertTrue(share.createNewFile());

        manager.shareImageTo(Share.SHARE_APP_CODE_FACEBOOK, PICTURE, "", "");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The blocking file is removed so that it can't affect the rest of the test.
        assertTrue(share.delete());

        // The first activity is destroyed before a second one starts, and the next prompt must be
        // shown on the new activity.
        controller.pause().stop().destroy();
        UnityPlayerActivity next = TestSupport.start().get();
        InternalInterfaceManager.getInstance(next).shareImageTo(Share.SHARE_APP_CODE_TWITTER, PICTURE, "", "");
        TestSupport.idle();
        Context shownOn = ShadowAlertDialog.getLatestAlertDialog().getContext();
        // The dialog's context may be wrapped, so base contexts are unwrapped until an Activity is
        // reached.
        while (!(shownOn instanceof Activity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertSame(next, shownOn);
    }

    @Test
    public void aMissingAppOffersItsDownload() {
        // Twitter is not installed in this test, so sharing to it brings up the download prompt.
        manager.shareVideoTo(Share.SHARE_APP_CODE_TWITTER, PICTURE, "", "");

        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No Client App detected. Go to download now?", shadowOf(prompt).getMessage().toString());
        // Confirming the prompt opens the app's market page by package id.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("market://details?id=com.twitter.android", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
