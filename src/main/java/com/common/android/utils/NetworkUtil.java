/*
 * Process-wide singleton that watches connectivity for registered activities and prompts the user
 * to open network settings when no connection works. It is a lifecycle callback: when a registered
 * activity resumes it becomes current and receives the single connectivity receiver. A check needs
 * an active network from ConnectivityManager and a successful ping subprocess, and it runs on a
 * worker thread. Results go to a main-looper handler, which notifies the listener, toggles the
 * loading mask and shows the settings dialog on failure. The flags bChecking, bNetworkAvailable
 * and bFinishedCheckBeforeGame are shared between worker threads, timers and the UI thread. They
 * decide whether a failed pre-game check is retried on focus, or whether later changes only
 * trigger silent rechecks.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.common.android.internal.R;
import com.common.android.listener.AnalyticsListener;
import com.common.android.view.LockMask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkUtil implements Application.ActivityLifecycleCallbacks {
    /**
     * Request code for the settings screen opened from the dialog. handleActivityResult reacts
     * only to this code.
     */
    public static final int REQ_CODE_SETTING = 1000;
    private static final String TAG = "NetworkUtil";
    private static NetworkUtil instance = null;
    private static final int MSG_PRE_CHECK = 1000;
    private static final int MSG_POST_CHECK_AVAILABLE = 1001;
    private static final int MSG_POST_CHECK_NOT_AVAILABLE = 1002;
    private Application application;

    private Activity curActivity = null;

    private Dialog mDialog = null;
    /**
     * True while a check is pending or running. The delayed-start timer and the focus handler read
     * it to avoid starting a second check.
     */
    private boolean bChecking = false;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    /**
     * Result of the most recent completed check; false until one finishes.
     */
    private boolean bNetworkAvailable = false;
    private Handler mHandler = null;
    /**
     * Shared by the delayed pre-game check and the post-settings recheck, so cancelling it stops
     * whichever was scheduled last.
     */
    private Timer mTimer;
    private PopupWindow loadingView;

    private List<Activity> activities = new ArrayList<>();

    /**
     * Set once a check with UI finds the network available. Until then, focus gains and
     * connectivity changes run visible checks; afterwards they run silent ones.
     */
    private boolean bFinishedCheckBeforeGame = false;

    private boolean bAllowedToCheckNetwork = true;

    private boolean bAllowedToShowLoadingView = false;


    private AnalyticsListener.NetworkListener networkListener;

    /**
     * Hooks lifecycle callbacks into the application of the first activity passed to getInstance.
     */
    private NetworkUtil(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        initHandler();
    }

    /**
     * 注册activity
     *
     * @param activity
     */
    public void registerActivity(Activity activity) {
        if (activity != null) {
            // Duplicate registrations are ignored, so each activity appears once.
            if (activities != null && !activities.contains(activity)) {
                Log.d(TAG, "+++register activity = " + activity);
                activities.add(activity);
            }
        }
    }

    /**
     * 注销activity
     *
     * @param activity
     */
    public void unregisterActivity(Activity activity) {
        if (activity != null) {
            if (!activities.isEmpty() && activities.contains(activity)) {
                Log.d(TAG, "---unregister activity = " + activity);

                activities.remove(activity);
            }
        }
    }

    public boolean isAllowedToCheckNetwork() {
        return bAllowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean bAllowedToCheckNetwork) {
        this.bAllowedToCheckNetwork = bAllowedToCheckNetwork;
    }

    public boolean isAllowedToShowLoadingView() {
        return bAllowedToShowLoadingView;
    }

    /**
     * 设置是否加loading界面
     *
     * @param bAllowedToShowLoadingView
     */
    public void setAllowedToShowLoadingView(boolean bAllowedToShowLoadingView) {
        this.bAllowedToShowLoadingView = bAllowedToShowLoadingView;
    }

    public Activity getCurActivity() {
        return curActivity;
    }

    private void changeCurActivity(Activity activity) {

        // Only registered activities become current, and re-resuming the current one changes
        // nothing.
        if (curActivity != activity && !activities.isEmpty() && activities.contains(activity)) {

            //先注销广播接收器，因为在activity改变了以后，如果广播触发，那么就关联不到原来的activity
            unRegisterReceiver(curActivity);

            //拿到新的activity再设置成当前activity
            curActivity = activity;
            Log.d(TAG, "current activity = " + curActivity);

            //再重新注册广播接收器
            registerReceiver(curActivity);

        }
    }


    /**
     * The activity argument is used only when the instance is first created. Later calls return
     * the existing instance whatever activity they pass.
     */
    public static NetworkUtil getInstance(Activity activity) {


        if (instance == null) {

            synchronized (NetworkUtil.class) {

                if (instance == null) {

                    instance = new NetworkUtil(activity);
                }
            }
        }

        return instance;
    }

    /**
     * Returns null before the first getInstance(Activity) call and after destroy.
     */
    public static NetworkUtil getInstance() {

        return instance;
    }

    private void initHandler() {


        if (mHandler == null) {
            // Bound to the main looper so listener callbacks, the mask and the dialog run on the
            // UI thread even though checks post from worker threads.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PRE_CHECK:
                            //checking network
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPreCheck(NetworkUtil.this);
                            }

                            if (isAllowedToShowLoadingView()) {
                                showLoadingView();
                            }
                            break;
                        case MSG_POST_CHECK_AVAILABLE:
                            //checking network finished,network available

                            //回调
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPostCheck(NetworkUtil.this, true);
                            }

                            // From here on, connectivity changes and returns from settings use
                            // silent rechecks instead of the dialog flow.
                            bFinishedCheckBeforeGame = true;

                            closeAlertDlg();
                            if (isAllowedToShowLoadingView()) {
                                closeLoadingView();
                            }
                            break;
                        case MSG_POST_CHECK_NOT_AVAILABLE:
                            // The dialog is requested before the listener hears of the failure.
                            showInitFlowSettingDlg();

                            //回调
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPostCheck(NetworkUtil.this, false);
                            }

                            if (isAllowedToShowLoadingView()) {
                                closeLoadingView();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }

    }

    public void setNetworkListener(AnalyticsListener.NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    public AnalyticsListener.NetworkListener getNetworkListener() {
        return networkListener;
    }

    private void registerReceiver(Activity curActivity) {

        // At most one receiver exists at a time. Nothing is registered when checking is disabled
        // or no activity is current.
        if (curActivity != null && isAllowedToCheckNetwork() && networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            curActivity.registerReceiver(networkBroadcastReceiver, filter);
        }

    }

    private void unRegisterReceiver(Activity curActivity) {

        if (curActivity != null) {
            Log.d(TAG, "unRegisterReceiver activity = " + curActivity);
            if (networkBroadcastReceiver != null) {

                curActivity.unregisterReceiver(networkBroadcastReceiver);

                //不清理一下,网络变化的广播可能会走到两个地方，一个是curActivity，一个是新的activity
                networkBroadcastReceiver = null;
            }

        }
    }

    /**
     * After destroy, the next getInstance(Activity) builds a fresh instance that registers its
     * callbacks again.
     */
    public void destroy() {
        clear();
        activities.clear();

        mHandler = null;
        instance = null;
        networkBroadcastReceiver = null;
        application = null;
    }

    public void clear() {

        // Unregisters from the current activity only, since the receiver and the callbacks were
        // attached through it.
        if (curActivity != null) {

            if (networkBroadcastReceiver != null) {
                curActivity.unregisterReceiver(networkBroadcastReceiver);
            }

            curActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

    }

    public void closeLoadingView() {
        if (curActivity != null) {
            LockMask.getInstance().closeMask();
        }
    }

    public void closeAlertDlg() {

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }


    public void showLoadingView() {

        LockMask.getInstance().showMask(curActivity, LockMask.DEFAULT_UI_2, 0);
    }


    private void checkOnPosBtn() {

        if (curActivity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) curActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            Intent intent = null;
            // With no active network the Wi-Fi settings screen is opened. For mobile data the
            // data-roaming settings screen is opened instead; other network types open nothing.
            if (info != null) {
                int type = info.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:

                        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        break;
                    default:
                        break;
                }
            } else {
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }


            if (intent != null) {
                // The result comes back through BaseActivity.onActivityResult into
                // handleActivityResult with this request code.
                curActivity.startActivityForResult(intent, REQ_CODE_SETTING);
            }

        }
    }


    /**
     * 游戏初始化强制网络订阅框
     */
    public synchronized void showInitFlowSettingDlg() {

        if (curActivity != null) {

            // Strings are read on the calling thread and the dialog is built on the UI thread. The
            // only difference from showSettingDlg is the title string.
            final String title = curActivity.getResources().getString(R.string.network_dlg_title1);
            final String msg = curActivity.getResources().getString(R.string.network_dlg_msg1);

            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupNetworkSetting(true, title, msg);
                }
            });
        }
    }

    /**
     * 游戏期间网络检测订阅框
     */
    public synchronized void showSettingDlg() {

        if (curActivity != null) {

            final String title = curActivity.getResources().getString(R.string.network_dlg_title2);
            final String msg = curActivity.getResources().getString(R.string.network_dlg_msg1);

            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupNetworkSetting(true, title, msg);
                }
            });
        }

    }


    /**
     * Dialog with a settings button and, when bCancel is true, a dismiss button. Both shown
     * callers pass true. Only one dialog is tracked in mDialog at a time.
     */
    private void popupNetworkSetting(boolean bCancel, String title, String msg) {


        if (curActivity != null) {

            // Any earlier dialog is dismissed, so only one stays on screen.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(curActivity, R.style.StackedAlertDialogStyle);

            LayoutInflater inflater = LayoutInflater.from(curActivity);
            View view = inflater.inflate(R.layout.dlg_layout, null);

            TextView dlgTitle = view.findViewById(R.id.dialog_title);
            TextView dlgContent = view.findViewById(R.id.dialog_content);

            dlgTitle.setText(title);
            dlgContent.setText(msg);

            builder.setView(view);

            // Back presses and outside taps do not close the dialog, so only one of its buttons
            // can.
            builder.setCancelable(false);

            builder.setPositiveButton(curActivity.getResources().getString(R.string.network_dlg_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Opens the matching settings screen before dismissing, then forgets the
                    // dialog so popupNetworkSetting will not dismiss it again.
                    checkOnPosBtn();
                    dialog.dismiss();
                    mDialog = null;

                }
            });

            if (bCancel) {
                builder.setNegativeButton(curActivity.getResources().getString(R.string.network_dlg_no_thanks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDialog = null;

                    }
                });
            }

            mDialog = builder.create();
            if (!mDialog.isShowing()) {
                mDialog.show();
                Log.d(TAG, "pop dialog = " + mDialog);
            }


        }

    }


    /**
     * 检测网络是否连通（有信号且能ping通）
     *
     * @return
     */
    public boolean checkNetworkAvailable() {

        // Short-circuits, so the ping subprocess runs only when an active network is reported. It
        // blocks, so it must not run on the UI thread.
        return isNetworkHasSignal() && ping();
    }

    /**
     * 检测网络（开启线程 -- 带弹窗）
     */
    public synchronized void checkingWithUI() {
        // Each call starts its own thread; synchronized covers only the start, so two checks can
        // overlap. The handler flow is pre-check, then exactly one of the two post-check messages.
        new Thread(new Runnable() {
            @Override
            public void run() {


                Log.d(TAG, "Start checking with UI .....");
                bChecking = true;

                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_PRE_CHECK);
                }

                bNetworkAvailable = checkNetworkAvailable();

                if (!bNetworkAvailable) {

                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVAILABLE);
                    }

                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_AVAILABLE);
                    }
                }

                bChecking = false;
            }
        }).start();
    }

    /**
     * 开启线程检测网络（不带界面动画）
     */
    public synchronized void checkingWithoutUI() {
        // Updates bNetworkAvailable only. It sends no messages and shows no UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start checking without UI .....");
                // bChecking goes back to false when this finishes, which makes a pending delayed
                // start do nothing.
                bChecking = true;
                bNetworkAvailable = checkNetworkAvailable();
                bChecking = false;

            }
        }).start();
    }

    /**
     * 延时启动检测
     *
     * @param time
     */
    public synchronized void startCheckingDelay(long time) {

        // With no current activity, nothing is scheduled. Otherwise the loading mask goes up at
        // once and checkingWithUI runs after the delay only if bChecking is still true. For
        // example, with a delay of 5000 and a silent check ending after 2000, bChecking is false
        // when the timer fires and no second check starts.
        if (curActivity != null) {

            bChecking = true;

            //发送预检测消息，允许时会显示loading界面来阻塞UI防止用户操作
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_PRE_CHECK);
            }

            // Replaces mTimer without cancelling it here. The focus handler, the one caller shown,
            // cancels any earlier timer first.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    //触发时间检测，如果还未检测到有网络，那么开启有loading的检测
                    if (bChecking) {

                        curActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Log.d(TAG, "Checking when time on");

                                checkingWithUI();
                            }
                        });

                    }
                }
            }, time);

        }

    }

    /**
     * 网络信号探测（无网络时为false）
     *
     * @return
     */
    private boolean isNetworkHasSignal() {
        // Requires a current activity, which supplies the system service.
        ConnectivityManager manager = (ConnectivityManager) curActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isAvailable();

    }

    private boolean ping() {

        String result = null;

        //测试IP list, from the setting network.check.ip
        String[] testIps = {System.getProperty("network.check.ip", "8.8.8.8")};


        try {
            for (String ip : testIps) {

                Log.d(TAG, "start to ping ,ip = " + ip);
                // Linux ping sends three packets with a hard deadline of 100 seconds. Exit status
                // 0 means at least one reply arrived, and waitFor blocks this worker thread until
                // then.
                Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);//ping3次
                int status = p.waitFor();
                // Ends the process and closes its streams.
                p.destroy();

                if (status == 0) {

                    result = "success";

                    return true;
                } else {


                    result = "failed";
                    continue;

                }


            }


        } catch (IOException e) {
            // Failure to start the process, or an interrupt while waiting, counts as unreachable.
            result = "IOException";

            return false;
        } catch (InterruptedException e) {
            result = "InterruptedException";
            return false;
        } finally {
            Log.d(TAG, "ping result = " + result);

        }

        return false;
    }


    /**
     * Only after the pre-game check has passed and the last result was unavailable does it
     * schedule a silent recheck 5000 ms after returning from settings.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {


        if (isAllowedToCheckNetwork()) {

            if (requestCode == REQ_CODE_SETTING) {
                Log.d(TAG, "------handleActivityResult---------");

                if (!bNetworkAvailable) {
                    if (bFinishedCheckBeforeGame) {
                        // A recheck still pending from an earlier return is replaced.
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                checkingWithoutUI();
                            }
                        }, 5000);

                    }

                }
            }
        }
    }

    /**
     * Before the pre-game check has passed, a focus gain with no known network and no check
     * running restarts a delayed check with UI after 5000 ms. If a check is running or the network
     * is known available, the flag copies bNetworkAvailable: true marks the check done, false
     * leaves it pending.
     */
    public void handleWindowFocusChanged(boolean hasFocus) {

        if (isAllowedToCheckNetwork()) {
            if (hasFocus) {

                Log.d(TAG, "------handleWindowFocusChanged---------");

                Log.d(TAG, "------bFinishedCheckBeforeGame---------" + bFinishedCheckBeforeGame);
                Log.d(TAG, "------bNetworkAvailable---------" + bNetworkAvailable);
                Log.d(TAG, "------bChecking---------" + bChecking);

                //游戏开始前没有检测网络通过，而且此时没有网络，也没有在检测
                if (!bFinishedCheckBeforeGame) {

                    if (!bNetworkAvailable && !bChecking) {

                        if (mTimer != null) {
                            Log.d(TAG, "------cancel timer---------");

                            mTimer.cancel();
                            mTimer = null;
                        }
                        startCheckingDelay(1000 * 5);

                    } else {
                        bFinishedCheckBeforeGame = bNetworkAvailable;
                    }
                }

            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Fires for every activity in the application, and changeCurActivity filters out unregistered
     * ones.
     */
    @Override
    public void onActivityResumed(Activity activity) {

        Log.d(TAG, "onActivityResumed = " + activity);

        changeCurActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // The receiver goes with the current activity, so none is left on a destroyed one.
        if (activity == curActivity) {
            // A destroyed non-current activity holds no receiver, so only the current one needs
            // unregistering.
            unRegisterReceiver(activity);
        }
    }


    /**
     * Reacts to connectivity changes with a visible check before the pre-game check passes, and a
     * silent one after.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {


        //第一次触发不做处理
        private boolean bFirst = true;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isAllowedToCheckNetwork()) {
                Log.d(TAG, "onReceive :give up to check network");
                return;
            }

            // CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once.
            // Each new receiver, created on every change of current activity, ignores that first
            // delivery.
            if (bFirst) {
                Log.d(TAG, "onReceive :first time, return...");
                bFirst = false;
                return;
            }

            Log.d(TAG, "onReceive : network changing---->context = " + context);


            Log.d(TAG, "Check when state change");
            if (bFinishedCheckBeforeGame) {
                checkingWithoutUI();
            } else {

                // A pending delayed start is cancelled because this change starts a visible check
                // immediately.
                if (mTimer != null) {
                    Log.d(TAG, "-----cancel timer------");
                    mTimer.cancel();
                    mTimer = null;
                }
                checkingWithUI();
            }
        }
    }

}
