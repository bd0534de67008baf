/*
 * Shows a full-screen PopupWindow overlay on top of an activity, caching one popup per layout id.
 * A single lazily created instance keeps a list of known activities and a current activity. On its
 * first showMask it registers for application lifecycle callbacks, so created activities join the
 * list, resumed ones become current and destroyed ones leave it. showMask resolves a layout,
 * builds and caches its popup once, then posts the show to the decor view; closeMask posts a
 * dismiss of the popup for the last resolved layout, and release or destroy unregister the
 * callbacks.
 */
package com.common.android.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.common.android.internal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全屏遮罩屏幕
 */
public class LockMask implements Application.ActivityLifecycleCallbacks{
    private static final String TAG = "LockMask";
    /**
     * Activities known to this instance; changeCurActivity only switches to an activity that is in
     * this list.
     */
    private List<Activity> activities = new ArrayList<>();
    private PopupWindow mask;
    /**
     * Current activity: set by the first showMask, then replaced on resume; popups are inflated
     * from it and shown on its decor view.
     */
    private Activity activity;
    private WindowManager mWindowManager;		// 窗口管理
    private boolean bRegisteredActivityLifecycleCallbacks = false;
    /**
     * Layout id resolved by the latest showMask and the key getCurMask reads, so closeMask only
     * dismisses that layout's popup.
     */
    private int curLayoutId = -1;
    /**默认样式1*/
    public final static int DEFAULT_UI_1 = -1000;
    /**默认样式2*/
    public final static int DEFAULT_UI_2 = -999;
    /**
     * Cached popups keyed by resolved layout id, so repeated showMask calls with the same id reuse
     * one popup.
     */
    private Map<Integer, PopupWindow> maskMap = new HashMap<>();
    private static LockMask instance;
    private LockMask(){

    }
    /**
     * Checks again inside the class lock so two threads racing on the first call don't both
     * construct an instance.
     */
    public static LockMask getInstance(){
        if (instance == null){
            synchronized (LockMask.class){
                if (instance == null){
                    instance = new LockMask();
                }
            }
        }
        return instance;
    }

    /**
     * 注册activity
     * @param activity 注册的activity
     */
    public void registerActivity(Activity activity){
        // Duplicates are ignored, so each activity appears in the list at most once.
        if (activity != null && activities != null && !activities.contains(activity)){
            Log.d(TAG, "+++register activity = "+activity);
            activities.add(activity);
        }
    }

    public void unregisterActivity(Activity activity){
        if (activity != null && !activities.isEmpty() && activities.contains(activity)){
            Log.d(TAG, "---unregister activity = "+activity);
            activities.remove(activity);
        }
    }

    private PopupWindow getCurMask(){
        Log.d(TAG, "mask count = "+maskMap.size());
        return maskMap.get(curLayoutId);
    }

    /**
     * 获取当前显示的activity
     */
    public Activity getCurActivity(){
        return activity;
    }

    private void changeCurActivity(Activity activity){
        // A resumed activity that was never registered leaves the current activity unchanged.
        if (this.activity != activity && !activities.isEmpty() && activities.contains(activity)){
            this.activity = activity;
            Log.d(TAG, "current activity = "+this.activity);
        }
    }

    /**
     * 显示mask
     * @param context 当前上下文
     * @param resId
     *  传入-1000, 默认样式1
     *  传入-999, 默认样式2
     *  支持自定义ui
     * @param alpha 大于0时使用半透明背景，否则背景透明
     */
    public void showMask(@NonNull Activity context, @NonNull int resId, int alpha){
        if (context == null || !(context instanceof Activity)){
            return;
        }
        // The context argument is adopted only when no activity is tracked yet; later calls keep
        // using the tracked activity.
        if (activity == null){
            activity = context;
            this.registerActivity(activity);
            if (maskMap != null && !maskMap.isEmpty()){
                maskMap.clear();
            }
        }
        // The flag keeps the callbacks from being registered more than once.
        if (!bRegisteredActivityLifecycleCallbacks){
            bRegisteredActivityLifecycleCallbacks = true;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
        // For example, DEFAULT_UI_2 (-999) maps to the bundled second layout, while any other
        // value is used directly as a layout resource id.
        if (resId == DEFAULT_UI_1){
            curLayoutId = R.layout.layout_lock_mask_default1;
        }else if (resId == DEFAULT_UI_2){
            curLayoutId = R.layout.layout_lock_mask_default2;
        }else{
            curLayoutId = resId;
        }
        // Alpha only takes effect when the popup is first built; a later call for the same layout
        // with a different alpha keeps the old background.
        if (getCurMask() == null){
            LayoutInflater inflater = LayoutInflater.from(activity);
            View contentView = inflater.inflate(curLayoutId, null);
            PopupWindow mask = new PopupWindow(activity);
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // 遮罩铺满整个屏幕
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // Width and height come from the default display's metrics.
            mask.setWidth(dm.widthPixels);
            mask.setHeight(dm.heightPixels);
            Drawable drawable;

            if (alpha > 0){
                // An opaque dark grey; setAlpha(0x99) makes it about 60% opaque (153 of 255).
                drawable = new ColorDrawable(0xFF333333);
                drawable.setAlpha(0x99);
            }else{
                // Zero or negative alpha gives a ColorDrawable with no color, so the background is
                // transparent.
                drawable = new ColorDrawable();
            }
            mask.setBackgroundDrawable(drawable);

            mask.setContentView(contentView);
            // Touchable but not outside-touchable, so the overlay takes the touches aimed at the
            // screen beneath it.
            mask.setOutsideTouchable(false);
            mask.setTouchable(true);
            maskMap.put(curLayoutId, mask);
        }
        // Posted to the decor view's queue so it runs on the UI thread; the isShowing check stops
        // repeated calls from showing it twice.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!getCurMask().isShowing()){
                    getCurMask().showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    public void closeMask(){
        // Returns early when no activity is tracked or no popup exists for the current layout.
        if (activity == null || getCurMask() == null) return;
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the map can change between posting and running.
                if (getCurMask() != null){
                    getCurMask().dismiss();
                }
            }
        });
    }

    public void release(){
        if (activity != null){
            // Callbacks are only unregistered when an activity was ever set, since showMask
            // registers through that activity.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            bRegisteredActivityLifecycleCallbacks = false;
        }
        maskMap.clear();
        maskMap = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every activity created after registration is tracked.
        this.registerActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume is where the current activity moves to the foreground one.
        this.changeCurActivity(activity);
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
        this.unregisterActivity(activity);
    }

    /**
     * Unregisters the callbacks and drops the singleton so the next getInstance builds a fresh
     * one; cached popups are not dismissed here.
     */
    public static void destroy(){
        if (instance != null){
            if (instance.activity != null){
                instance.activity.getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
        }
        instance = null;
    }
}
