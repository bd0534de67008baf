/*
 * Singleton bound to one activity that shows a single dialog. show reads the message and URL from
 * meta-data and returns early when the message is empty. Otherwise it builds the dialog on the UI
 * thread, and the open button passes the URL to AdsTools.openAppStore. destroy dismisses a showing
 * dialog and clears the singleton.
 */
package com.common.android.newsblast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.tools.AdsTools;
import com.common.android.internal.R;

/**
 * The news blast: a dialog with the "News Blast Message" meta-data and a button that opens the
 * "News Blast Url".
 */
public class NewsBlast {
    private static final String TAG = "NewsBlast";
    private static NewsBlast instance;

    private final Activity activity;
    private AlertDialog dialog;

    private NewsBlast(Activity activity) {
        this.activity = activity;
    }

    public static NewsBlast getInstance(Activity activity) {
        // Only the first activity is kept; later calls ignore their argument until destroy clears
        // the instance.
        if (instance == null) {
            instance = new NewsBlast(activity);
        }
        return instance;
    }

    public static NewsBlast getInstance() {
        return instance;
    }

    /**
     * Shows nothing when no message is set.
     */
    public void show() {
        final String message = AdsTools.getMetaData(activity, "News Blast Message");
        if (TextUtils.isEmpty(message)) {
            Log.d(TAG, "No news blast message is set");
            return;
        }
        // The URL is read without any check, and whatever value it has goes to openAppStore when
        // the button is tapped.
        final String url = AdsTools.getMetaData(activity, "News Blast Url");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder's show() both creates and shows the dialog; the close button has no
                // listener, so it only dismisses.
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.news_blast_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.news_blast_open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AdsTools.openAppStore(activity, url);
                            }
                        })
                        .setNegativeButton(R.string.news_blast_close, null)
                        .show();
            }
        });
    }

    public void destroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Also fine when no dialog was ever shown; it then only resets the singleton.
        instance = null;
    }
}
