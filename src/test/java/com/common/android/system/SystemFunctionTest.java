/*
 * Drives the SDK's system helpers through InternalInterfaceManager on a started
 * UnityPlayerActivity under Robolectric and checks what each one visibly does. Dialogs and toasts
 * are read back through Robolectric shadows, started activities through their intents, and flags
 * through the manager itself. setUp installs the store and starts the activity before each test,
 * and tearDown resets shared state after it. Helpers post some of their work to the main looper,
 * so their results only show after an idle, which click, onGameThread or an explicit idle
 * provides. The last test shows that after destroy a manager fetched again no longer reaches the
 * system functions.
 */
package com.common.android.system;

import static com.common.android.TestSupport.logged;
import static com.common.android.TestSupport.nextStartedStorePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.common.android.InternalInterfaceManager;
import com.common.android.TestSupport;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.internal.R;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SystemFunctionTest {
    private UnityPlayerActivity activity;
    private InternalInterfaceManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.installPlayStore();
        activity = TestSupport.start().get();
        manager = InternalInterfaceManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Runs after every test; the manager and SystemFunction come from static getInstance
        // accessors, whose objects outlive a single test.
        TestSupport.reset();
    }

    private Intent nextStarted() {
        // Removes and returns the oldest started intent not yet read, so a test must read intents
        // in the order its calls started them; null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        // Casts whatever dialog was shown last, so a later dialog that is not an AlertDialog would
        // make this throw ClassCastException.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicks the button named by a DialogInterface constant, then idles so the work the click
        // posts has run before the caller asserts.
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void rateUsAsksFirstWhenTheDialogIsOnAndRemembersTheRating() {
        // With the rate-us dialog switched on, rateUs shows a confirmation instead of going
        // straight to the store, and the rating is recorded only on the positive button.
        manager.setNeedRateUsDlg(true);
        manager.rateUs();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.rate_us_title), shadowOf(dialog).getTitle().toString());
        assertFalse(manager.isRated());
        // Dismissing through the manager hides the dialog; the next rateUs call then shows a new
        // one, which latestDialog returns.
        manager.dissmissRateUs();
        assertFalse(dialog.isShowing());

        manager.rateUs();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(manager.isRated());
        // The positive click both marks the game rated and opens the store page of the game's own
        // package.
        assertEquals("market://details?id=" + activity.getPackageName(), nextStartedStorePage());
    }

    @Test
    public void urlsMailsAndStorePagesStartTheirActivities() {
        // Each call below starts exactly one activity, read back in the same order by nextStarted
        // or nextStartedStorePage.
        manager.openUrl("https://example.org/help");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());

        manager.sendMailByIntent("Hello", "Body");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A file path is attached as EXTRA_STREAM, as a file Uri built from that exact path.
        manager.sendEmailAndFilePic("Look", "Picture", "/sdcard/shot.png");
        Intent filePic = nextStarted();
        assertEquals("Look", filePic.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), filePic.getParcelableExtra(Intent.EXTRA_STREAM));

        // For an asset path, the attached Uri names a file on disk; its non-zero length shows the
        // asset's content was written to that file before the intent started.
        manager.sendEmailAndAssetPic("Look", "Asset", "pictures/cover.png");
        Uri attached = nextStarted().getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(attached.getPath()).length() > 0);

        // For another package, the store page is built from the given package name alone.
        manager.go2MarketDetail("com.example.puzzle");
        assertEquals("market://details?id=com.example.puzzle", nextStartedStorePage());
    }

    @Test
    public void dialogsToastsAndDeviceQueriesActOnTheActivity() {
        manager.popAlertDialog("Saved!");
        assertEquals("Saved!", shadowOf(latestDialog()).getMessage().toString());
        manager.makeToast("Hi");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());

        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), manager.getSdCardPath());
        // With the test's screen configuration the device is not a tablet, and densityScale must
        // equal the display density exactly (delta 0).
        assertFalse(manager.isTablet());
        assertEquals(activity.getResources().getDisplayMetrics().density, manager.densityScale(), 0f);
        // listAssetFiles counts the entries of an asset folder: 1 under pictures, 0 for a folder
        // that does not exist, and -1 after destroy in the last test.
        assertEquals(1, manager.listAssetFiles("pictures"));
        assertEquals(0, manager.listAssetFiles("missing"));
        assertTrue(manager.checkNetworkAvailable());

        manager.refreshDCIM("/sdcard/DCIM/shot.png");
        // The path is handed to the media scanner, and the shadow records it without scanning
        // anything.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/shot.png"));

        manager.endSession();
        assertTrue(logged("FlurryAgent", "onEndSession"));
        // Without a return from another in-app activity, isResumedFromInAppActivity stays false.
        assertFalse(manager.isResumedFromInAppActivity());
    }

    @Test
    public void networkHelpersReachNetworkUtil() {
        manager.showNetworkAlertDlg();
        // The looper is idled before the dialog is read, so any posted work that shows the alert
        // has run.
        TestSupport.idle();
        assertTrue(latestDialog().isShowing());

        manager.setNetworkIsReady(true);
        assertTrue(manager.isNetworkIsReady());
        manager.setNetworkIsReady(false);
        // With platform 2, notifyNetworkStatus copies the reported state into the ready flag:
        // false keeps it false, then true sets it.
        AppPlateform.setPlateform(2);
        manager.notifyNetworkStatus(false);
        assertFalse(manager.isNetworkIsReady());
        manager.notifyNetworkStatus(true);
        assertTrue(manager.isNetworkIsReady());

        AtomicBoolean ready = new AtomicBoolean();
        manager.setNetworkCheckLister(() -> ready.set(true));
        // The check listener does not run on platform 3 even though the network is reported ready,
        // but it does on platform 1; the AtomicBoolean records whether it ran.
        AppPlateform.setPlateform(3);
        manager.notifyNetworkStatus(true);
        assertFalse(ready.get());
        AppPlateform.setPlateform(1);
        manager.notifyNetworkStatus(true);
        assertTrue(ready.get());
    }

    /**
     * The game's scripts call from the engine's thread, not the UI thread.
     */
    private static void onGameThread(Runnable call) throws InterruptedException {
        Thread game = new Thread(call);
        game.start();
        game.join();
        TestSupport.idle();
    }

    @Test
    public void newsBlastAndMoreGamesCalledFromTheGameThreadShowOnceTheMainLooperRuns() throws Exception {
        onGameThread(manager::doNewsBlast);
        AlertDialog dialog = latestDialog();
        // The dialog is read only after onGameThread's idle; its message is the news-blast text,
        // and its positive button opens the game's own store page.
        assertEquals("A new chapter is out now!", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(), nextStartedStorePage());

        onGameThread(manager::showMoreGame);
        assertEquals(2, latestDialog().getListView().getAdapter().getCount());

        // The shadow is cleared so an earlier dialog cannot satisfy the null check; with the News
        // Blast Message meta-data removed, doNewsBlast then shows nothing.
        ShadowAlertDialog.reset();
        TestSupport.setMetaData("News Blast Message", null);
        manager.doNewsBlast();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void moreGamesBouncesInListsTheGamesAndOpensTheTappedOne() throws Exception {
        AtomicBoolean dismissed = new AtomicBoolean();
        MoreGames.getInstance(activity).show(MoreGameAnimation.MGAT_BOUNCE.ordinal(), dialog -> dismissed.set(true));
        // One second of main-looper time is idled before the list is read; the lambda passed to
        // show is the dismiss listener checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = latestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Adapter items are package names; item 1 is the one tapped below.
        assertEquals("com.example.racing", dialog.getListView().getAdapter().getItem(1));

        // Tapping an item opens that package's store page and dismisses the dialog, which runs the
        // listener given to show.
        shadowOf(dialog).clickOnItem(1);
        TestSupport.idle();
        assertEquals("market://details?id=com.example.racing", nextStartedStorePage());
        assertTrue(dismissed.get());

        ShadowAlertDialog.reset();
        // Without the More Games meta-data, showMoreGame shows no dialog.
        TestSupport.setMetaData("More Games", null);
        manager.showMoreGame();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void destroyReleasesTheSystemFunctions() {
        // destroy clears the SystemFunction instance; a manager fetched again afterwards neither
        // rates nor lists assets, giving -1 where the same call gave 1 before.
        InternalInterfaceManager.destroy();

        assertNull(SystemFunction.getInstance());
        manager = InternalInterfaceManager.getInstance(activity);
        manager.rateUs();
        assertFalse(manager.isRated());
        assertEquals(-1, manager.listAssetFiles("pictures"));
    }
}
