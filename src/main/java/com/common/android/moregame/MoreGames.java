/*
 * Singleton that lists package names from the app's meta-data in a dialog and opens the store page
 * of the one tapped. show splits the meta-data on the calling thread, then builds the dialog on
 * the activity's UI thread, with an optional bounce. destroy dismisses a showing dialog and clears
 * the singleton, so the next getInstance(context) binds a new context.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import com.common.android.ads.tools.AdsTools;
import com.common.android.internal.R;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the maker's other games, read from the comma-separated package names of the
 * "More Games" meta-data; tapping one opens its store page.
 */
public class MoreGames {
    private static final String TAG = "MoreGames";
    private static MoreGames instance;

    /**
     * Fixed for the instance's whole life; a later getInstance with another context does not
     * change it.
     */
    private final Context context;
    private AlertDialog dialog;

    private MoreGames(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first call is kept; it must be an Activity to show the dialog.
     */
    public static MoreGames getInstance(Context context) {
        if (instance == null) {
            instance = new MoreGames(context);
        }
        return instance;
    }

    /**
     * Returns null until the one-argument getInstance has run, and again after destroy.
     */
    public static MoreGames getInstance() {
        return instance;
    }

    /**
     * Shows nothing when no game is listed; the listener hears the dialog's dismiss.
     */
    public void show(final int animation, final DialogInterface.OnDismissListener listener) {
        final List<String> games = new ArrayList<String>();
        String list = AdsTools.getMetaData(context, "More Games");
        if (list != null) {
            // Each piece is trimmed and blank pieces are skipped, so " com.a.b , ,com.c.d" gives
            // exactly two rows, com.a.b and com.c.d.
            for (String game : list.split(",")) {
                if (!TextUtils.isEmpty(game.trim())) {
                    games.add(game.trim());
                }
            }
        }
        if (games.isEmpty()) {
            Log.d(TAG, "No game is listed in the meta-data");
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread, so show may be called from any thread; the cast above
                // requires the context to be an Activity.
                dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.more_games_title)
                        .setItems(games.toArray(new String[games.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row's index; it matches games because the
                                // item array was made from that same list, in order.
                                AdsTools.openAppStore(context, "market://details?id=" + games.get(which));
                            }
                        })
                        .setOnDismissListener(listener)
                        .create();
                dialog.show();

                // animation is compared with an ordinal of MoreGameAnimation; only MGAT_BOUNCE
                // (ordinal 0) adds an effect, and any other value shows the dialog plainly.
                if (animation == MoreGameAnimation.MGAT_BOUNCE.ordinal()) {
                    // Scales the list from 30% to full size around its centre over 600 ms; the
                    // bounce interpolator makes it overshoot and settle at the end.
                    Animation bounce = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    bounce.setDuration(600);
                    bounce.setInterpolator(new BounceInterpolator());
                    dialog.getListView().startAnimation(bounce);
                }
            }
        });
    }

    public void destroy() {
        // Only a dialog still on screen is dismissed; the dialog field keeps the last one built.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        instance = null;
    }
}
