/*
 * Wraps one Activity to give the game calls for rating, mail, dialogs, toasts, store links,
 * network state and asset access, handing most work to NewsBlast, AdsTools, NetworkUtil,
 * AnalyticsCenter and CustomActivityManager. A static instance is created by the first
 * getInstance(Activity) call, and every later call returns that same object until destroy clears
 * it. Dialog and toast work is posted with runOnUiThread, so callers on other threads can use
 * them. The rated flag lives in private SharedPreferences and so outlasts the process, while the
 * rate-us and network flags live only in memory.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.internal.R;
import com.common.android.newsblast.NewsBlast;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The system functions the game reaches through InternalInterfaceManager, acting on the activity
 * the start created it for.
 */
public class SystemFunction {
    private static final String TAG = "SystemFunction";
    private static final String PREFS = "SystemFunction";
    private static final String KEY_RATED = "rated";
    /**
     * Set by the first getInstance(Activity) call and reset to null by destroy, so the next start
     * can bind a new activity.
     */
    private static SystemFunction instance;

    private final Activity activity;
    /**
     * When false, rateUs skips the dialog and opens the store page at once; only setNeedRateUsDlg
     * changes it.
     */
    private boolean bNeedRateUsDlg = true;
    /**
     * Changed only through setNetworkIsReady or notifyNetworkIsReady; nothing here checks the
     * network to update it.
     */
    private boolean bNetworkIsReady = false;
    /**
     * Holds the last dialog rateUs built, so that dismissRateUs and destroy can close it; it is
     * assigned on the UI thread.
     */
    private AlertDialog rateUsDialog;

    private SystemFunction(Activity activity) {
        this.activity = activity;
    }

    /**
     * The argument matters only while no instance exists: after the start binds activity A,
     * getInstance(B) still returns the object acting on A until destroy runs.
     */
    public static SystemFunction getInstance(Activity activity) {
        if (instance == null) {
            instance = new SystemFunction(activity);
        }
        return instance;
    }

    /**
     * Null until the start has created the instance for its activity.
     */
    public static SystemFunction getInstance() {
        return instance;
    }

    public void newsBlast() {
        NewsBlast.getInstance(activity).show();
    }

    /**
     * With the rate-us dialog on, asks first; otherwise goes straight to the app's store page.
     */
    public void rateUs() {
        if (!bNeedRateUsDlg) {
            openOwnStorePage();
            return;
        }
        // Building and showing an AlertDialog has to happen on the UI thread, and the game may
        // call from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rateUsDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.rate_us_title)
                        .setMessage(R.string.rate_us_msg)
                        .setPositiveButton(R.string.rate_us_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button marks the app as rated; the negative
                                // button has no listener and just closes the dialog.
                                openOwnStorePage();
                            }
                        })
                        .setNegativeButton(R.string.rate_us_later, null)
                        .show();
            }
        });
    }

    private void openOwnStorePage() {
        // The flag is written before the store is opened, so isRate reports true even when no app
        // can open the market link.
        getPreferences().edit().putBoolean(KEY_RATED, true).apply();
        go2MarketDetail(activity.getPackageName());
    }

    public void dismissRateUs() {
        // The field is null until a dialog has been shown, and the isShowing check skips a dialog
        // that is already closed.
        if (rateUsDialog != null && rateUsDialog.isShowing()) {
            rateUsDialog.dismiss();
        }
    }

    public boolean isRate() {
        return getPreferences().getBoolean(KEY_RATED, false);
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void sendMailByIntent(String subject, String message) {
        startActivity(createMailIntent(subject, message));
    }

    /**
     * Copies the asset picture to the app's external files so that the mail app can read it.
     */
    public void sendEmailAndAssetPic(String subject, String message, String assetPath) {
        // The copy is named after the asset's last path segment, so "images/share.png" becomes
        // share.png in the external files folder; FileOutputStream overwrites any older file with
        // that name.
        File picture = new File(activity.getExternalFilesDir(null), new File(assetPath).getName());
        try {
            InputStream in = activity.getAssets().open(assetPath);
            OutputStream out = new FileOutputStream(picture);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The loop copies in 8192-byte chunks and stops when read returns -1 at the end of
                // the asset.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed whether the copy ends normally or throws, and an
                // exception from the copy still reaches the catch below.
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can not copy the asset " + assetPath, e);
            // After a failed copy no mail is started, so the caller sees only the log line.
            return;
        }
        sendEmailAndFilePic(subject, message, picture.getAbsolutePath());
    }

    public void sendEmailAndFilePic(String subject, String message, String path) {
        Intent intent = createMailIntent(subject, message);
        // Calling setType again replaces the message/rfc822 type from createMailIntent, so apps
        // that accept images are offered.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(intent);
    }

    private Intent createMailIntent(String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * Every public call that launches an intent goes through here; when no app handles the intent,
     * the error is logged and the call returns without throwing.
     */
    private void startActivity(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent);
        }
    }

    public void popAlertDialog(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.dlg_ok, null)
                        .show();
            }
        });
    }

    public void makeToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public void go2MarketDetail(String packageName) {
        AdsTools.openAppStore(activity, "market://details?id=" + packageName);
    }

    public boolean checkNetworkAvailable() {
        return NetworkUtil.getInstance(activity).checkNetworkAvailable();
    }

    public boolean isTablet() {
        return AdsTools.isTablet(activity);
    }

    public float densityScale() {
        return AdsTools.getDensity(activity);
    }

    public void endSession() {
        AnalyticsCenter.getInstace().endSession();
    }

    public void refreshDCIM(String file) {
        // Asks the media scanner to index the file with no MIME types and no completion callback.
        MediaScannerConnection.scanFile(activity, new String[]{file}, null, null);
    }

    /**
     * The number of asset entries under path, 0 when it can not be read.
     */
    public int listAssetFiles(String path) {
        try {
            String[] files = activity.getAssets().list(path);
            // A null list counts as 0, as does an IOException in the catch below.
            return files != null ? files.length : 0;
        } catch (IOException e) {
            Log.e(TAG, "Can not list the assets under " + path, e);
            return 0;
        }
    }

    public void setNeedRateUsDlg(boolean bNeed) {
        bNeedRateUsDlg = bNeed;
    }

    public void showNetworkAlertDialog() {
        NetworkUtil.getInstance(activity).showSettingDlg();
    }

    public void setNetworkIsReady(boolean bReady) {
        bNetworkIsReady = bReady;
    }

    public boolean isNetworkIsReady() {
        return bNetworkIsReady;
    }

    public void notifyNetworkIsReady() {
        // Only setNetworkIsReady(false) turns the flag back off.
        setNetworkIsReady(true);
    }

    public boolean isResumedFromInAppActivity() {
        return CustomActivityManager.getInstance().resumeFromInAppActivity(activity);
    }

    public void showLoadingView() {
        NetworkUtil.getInstance(activity).showLoadingView();
    }

    public void closeLoadingView() {
        NetworkUtil.getInstance(activity).closeLoadingView();
    }

    public void destroy() {
        // The dialog is closed while the activity is still held; clearing the instance makes
        // getInstance() return null and lets the next getInstance(Activity) bind a new activity.
        dismissRateUs();
        instance = null;
    }
}
