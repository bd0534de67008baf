/*
 * Routes app analytics to Flurry, Google Analytics and Firebase through one lazily created
 * singleton. startSession reads each SDK's key from app meta-data, starts the SDKs selected by a
 * bit mask and sets their init flags, which the sendEvent, sendScreenEvent and sendAdsEvents
 * methods check before forwarding anything; in debug mode those methods hand the data to DebugUtil
 * instead. Starting Firebase also starts a Play install referrer lookup whose UTM fields and
 * timestamps go to Firebase as one event, guarded by a SharedPreferences flag. endSession clears
 * the flags, so later sends reach no SDK until startSession runs again.
 */
package com.common.android.analyticscenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analytics.Analytics;
import com.common.android.analytics.AnalyticsUtils;
import com.common.android.analyticscenter.utils.AndriodUUIDHelper;
import com.common.android.analyticscenter.utils.AndroidUUIDListener;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.analyticscenter.utils.DebugUtil;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity lifecycle callbacks all have empty bodies; the AndroidUUIDListener side receives
 * the hashed advertising id that initDeviceID requests.
 */
public class AnalyticsCenter implements AndroidUUIDListener, Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "AnalyticsCenter";

    /**
     * These names are meta-data keys read through AdsTools.getMetaData, not the SDK keys themselves.
     */
    public static final String FLURRY_KEY = "Analytics Platform1";
    public static final String GOOGLEANALYTICS_TRACKERID = "Analytics Platform2";
    public static final String FIREBASE_KEY = "Analytics Platform3";
    public static final String QUANTCAST_API_KEY = "Analytics Platform4";

    public final static String PUBLISHER_SECRET = "Comscore_publisher_secret";
    public final static String C2_VALUE = "Comscore_c2_value";

    /**
     * Bit flags for startSession's type mask; each is a distinct power of two so they can be ORed,
     * e.g. FLURRY | GOOGLE | FIREBASE = 0x45 selects the three SDKs that startSession handles.
     */
    public static final int FLURRY = 0x0001;
    public static final int GOOGLE = 0x0004;
    public static final int QUANTCAST = 0x0008;
    private static final int ANYSDK = 0x0010;
    public static final int FIREBASE = 0x0040;
    protected static final int COMSCORE = 0x0020;

    /**
     * Category strings for sendEvent; a null or empty category there falls back to CATEGORY_USER.
     */
    public static final String CATEGORY_SESSION = "session";
    public static final String CATEGORY_MODULE = "module";
    public static final String CATEGORY_ADS = "ads";
    public static final String CATEGORY_APP = "App";
    protected static final String CATEGORY_DEFAULT = "Default";
    protected static final String CATEGORY_USER = "UserEvent";
    public static final String CATEGORY_CROSS = "CrossPromotion";
    public static final String CATEGORY_IAP = "IAP";

    public final static String VESION = "analytics_sdk-android-lib-v1.0.16";//setup实现的版本号

    /**
     * Created by getInstace on first use and set back to null by destroy.
     */
    protected static AnalyticsCenter mInstance = null;



    protected Context mContext;
    protected GoogleAnalytics analytics;
    protected Tracker tracker;
    /**
     * Flurry, Google and Firebase flags are set by startSession only outside debug mode and
     * cleared by endSession; the send paths test them, so a false flag silently drops that SDK's
     * hits.
     */
    protected boolean mIsFlurryInited = false;
    protected boolean mIsAnalyticsInited = false;
    protected boolean mIsGoogleInited = false;
    protected boolean mIsComScoreInit = false;
    /**
     * When true, startSession records the requested SDKs without starting them and the send
     * methods log through DebugUtil.
     */
    protected boolean mIsDubug = false;
    protected boolean mIsQuantcastInited = false;
    protected boolean mIsAnySDKInited = false;
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected boolean mIsFireBaseInited = false;
    protected boolean mIsDeviceIdInited = false;


    /**
     * Changed only by setPlateform, which accepts COMSCORE or 33 and ignores every other value.
     */
    protected int mPlateform = COMSCORE;
    /**
     * Appended on every startSession call for each requested SDK, even in debug mode or when the
     * SDK did not start; it is never cleared, so repeated calls add duplicates.
     */
    private List<Integer> mInitedSDKList = new ArrayList<>();

    protected static final String GOOGLEANALYTICS_VERSION_KEY = "com.google.android.gms.version";

    /**
     * Protected so instances come from getInstace or a subclass.
     */
    protected AnalyticsCenter() {  }

    /**
     * After destroy the next call builds a fresh instance with no context and all flags false.
     */
    public static AnalyticsCenter getInstace()
    {
        if(mInstance == null)
        {
            mInstance = new AnalyticsCenter();
        }
        return mInstance;
    }

    public void setPlateform(int plateform)
    {
        if(plateform == COMSCORE || plateform == 33)
        {
            mPlateform = plateform;
        }
    }
    
    /**
     * Keeps an existing context, so the first one given wins here, then requests Flurry, GA and
     * Firebase together.
     */
    public void startAllSession(Context context)
    {
        if(mContext == null){
            mContext = context;
        }

        startSession(mContext, FLURRY | GOOGLE | FIREBASE);
    }

    public void startSession(Context context, int type)
    {
        // Overwrites the stored context on every call; later sends and the referrer lookup use it.
        mContext = context;
        if((type & FLURRY) == FLURRY)
        {
            //flurry
            String flurryKey = AdsTools.getMetaData(context, FLURRY_KEY);
            // Flurry is built even if the meta-data key is missing; only debug mode skips it.
            if(!mIsDubug) {
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withLogLevel(Log.INFO)
                        .withPulseEnabled(true)
                        .build(context, flurryKey);
                mIsFlurryInited = true;
            }
            // Recorded whether or not Flurry started, so DebugUtil sees every requested SDK.
            mInitedSDKList.add(FLURRY);
        }

        if((type & GOOGLE) == GOOGLE)
        {
            //GA
            String trackerID = AdsTools.getMetaData(mContext, GOOGLEANALYTICS_TRACKERID);
            if(mIsDubug)Log.d(TAG, "javaLog GA trackerID: " + trackerID);
            // A null or blank tracker id leaves GA unstarted, so GA hits are skipped while GOOGLE
            // is still listed.
            if (!(trackerID == null || "".equals(trackerID.trim())))
            {
                if(!mIsDubug) {
                    analytics = GoogleAnalytics.getInstance(mContext);
                    tracker = analytics.newTracker(trackerID);
                    tracker.enableExceptionReporting(true);
                    tracker.enableAdvertisingIdCollection(true);
                    // With automatic activity tracking off, screens reach GA only through
                    // sendScreenEvent and sendGACustomDimension.
                    tracker.enableAutoActivityTracking(false);
                    mIsGoogleInited = true;
                }
            }

            mInitedSDKList.add(GOOGLE);
        }







        if((type & FIREBASE) == FIREBASE)
        {
            //Firebase
            if(!mIsDubug)
            {
                // The flag stops a second startSession from reconfiguring Firebase and starting
                // another referrer lookup.
                if(!mIsFireBaseInited)
                {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                    // Firebase takes the timeout in milliseconds, so 300000 is five minutes.
                    mFirebaseAnalytics.setSessionTimeoutDuration(300000);
                    mIsFireBaseInited = true;
                    // Must come after the flag is set, because initInstallReferrerClient does
                    // nothing while mIsFireBaseInited is false.
                    initInstallReferrerClient();
                }
            }else{

                Log.d(TAG, "javaLog Firebase....");
            }
            mInitedSDKList.add(FIREBASE);
        }



        if(mIsDubug)
            DebugUtil.checkSdkInitInfo(context, getSdkIndexs(), true);

        // The mIsDeviceIdInited guard makes this a one-time request per instance.
        initDeviceID();
    }

    /**
     * Passes no category, so the four-argument overload uses CATEGORY_USER, treats label as the
     * action and value as the label, and -1 as no numeric value.
     */
    public void sendEvent(String label, String value)
    {
        sendEvent(null, label, value, -1);
    }

    /**
     * Logs a timed Flurry event named UserEvent_ plus eventName with the map as its parameters; an
     * empty map sends nothing, and a null map throws outside debug mode.
     */
    public void sendEvent(String eventName, HashMap<String, String> bundle)
    {
        if(mIsDubug) {
            DebugUtil.logEvent(mContext, getSdkIndexs(), true, eventName, bundle);
        }else {

            if(!bundle.isEmpty())
            {
                if(mIsFlurryInited)
                {
                    FlurryAgent.logEvent("UserEvent" + "_" + eventName, bundle, true);
                }
                // Joins the entries as key:value| pairs, so {level=3} becomes level:3|; the order
                // is the HashMap's iteration order.
                Iterator<Map.Entry<String, String>> itr = bundle.entrySet().iterator();
                StringBuilder label = new StringBuilder();
                while(itr.hasNext())
                {
                    Map.Entry<String, String> entry = itr.next();
                    String entryKey = entry.getKey();
                    String entryValue = entry.getValue();
                    label.append(entryKey).append(":").append(entryValue).append("|");
                }
                if(mIsGoogleInited)
                {

                }
            }
        }
    }

    public void sendEvent(String category, String action, String label, long value)
    {
        if(mIsDubug) {
            DebugUtil.logEvent(mContext, getSdkIndexs(), true, category, action, label, value);
        }else {

            // A null or empty category becomes CATEGORY_USER, so Flurry names the event UserEvent_
            // plus the action.
            if(category == null || category.length() < 1)
                category = CATEGORY_USER;
            // An empty action is only logged; the event is still sent with it.
            if(action == null || action.length() < 1)
            {
                //action 不允许为空啊
                Log.e(TAG, "sendEvent error action can not be null or be \"\" ");
            }
            // From here label is never null, so the Flurry branch only needs its length.
            if(label == null)label = "";

            if (mIsFlurryInited) {
                if(label != null && label.length() > 0)
                {
                    HashMap<String, String> dataMap = new HashMap<String, String>();

                    dataMap.put("label", label);
                    // A negative value means none; e.g. category App, action win, label lv2, value
                    // 5 logs App_win with label=lv2 and value=5.
                    if(value >= 0)
                        dataMap.put("value", "" + value);
                    FlurryAgent.logEvent(category + "_" + action, dataMap);
                }else{
                    FlurryAgent.logEvent(category + "_" + action);
                }
            }

            if (mIsGoogleInited) {
                // GA receives only session-category events whose action is pause, end or resume;
                // all other events go to Flurry alone.
                if (CATEGORY_SESSION.equals(category)) {
                    if ("pause".equals(action) || "end".equals(action) || "resume".equals(action)) {
                        if (value >= 0)
                            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
                        else
                            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
                    }
                }
            }
        }
    }

    /**
     * send event to firebase
     * */
    public void sendEvent2Firebase(String event, Bundle bundle){

        // Drops the event with an error log when Firebase is not started, the name is empty or the
        // bundle is null.
        if(mIsFireBaseInited && !TextUtils.isEmpty(event) && bundle != null){
            Log.d(TAG, "event = " + event + ",bundle = " + bundle.toString());
            mFirebaseAnalytics.logEvent(event, bundle);
        }else{
            Log.e(TAG, "send to firebase failed");
        }
    }

    public void sendAdsEvents(String eventName, String adsId){
        // Without a context from startSession the call returns without any log.
        if(null == mContext)
            return;
        if(mIsDubug){
            DebugUtil.logEvent(mContext, getSdkIndexs(), true, eventName, null, adsId, -1);
        }else{
            // Both the name and the ad id are required; ads events go only to Firebase, with the
            // id under ads_id.
            if(!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(adsId)){
                if(mIsFireBaseInited){
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", adsId);
                    sendEvent2Firebase(eventName, bundle);
                }
            }else{
                Log.e(TAG, "sendAdsEvents:IllegalArguments!");
            }
        }
    }

    /**
     * False until the first cdsAnalyticsTest call has set up the Analytics library.
     */
    boolean bTest = false;
    /**
     * The first call sets a test URL in AnalyticsUtils and runs setup; each later call sends one
     * event whose names end with index, e.g. index 2 gives action SSC_Action_2 and label
     * SSC_label_2.
     */
    public void cdsAnalyticsTest(int index)
    {
        if(!bTest)
        {
            AnalyticsUtils.setTestUrl("http://10.0.18.2:6699/cds/1x1.png?");
            Analytics.getInstance(mContext).setup(32, VESION);
            bTest = true;
        }
        else
        {
            String category = "SSC_Category_AT&T"+index;
            String action = "SSC_Action_"+index;
            String label = "SSC_label_"+index;
            Analytics.getInstance(mContext).doAnalytics(category, action, label, index);
        }
    }

    /**
     * With no context, Firebase can only use the stored context, and only if it is an Activity.
     */
    public void sendScreenEvent(String label)
    {
        sendScreenEvent(null, label);
    }

    public void sendScreenEvent(Context context, String label)
    {
        if(mIsDubug) {
            Log.d(TAG, "JavaLog sendScreenEvent, screenName = " + label);
            DebugUtil.logScreenEvent(mContext, getSdkIndexs(), true, label);
        }
        else {
            //发GA
            if (mIsGoogleInited) {
                // GA keeps the screen name on the tracker, so it also applies to later hits until
                // changed.
                tracker.setScreenName(label);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            //发Flurry
            if(mIsFlurryInited)
            {
                FlurryAgent.onPageView();
                Map screenParams = new HashMap();
                screenParams.put("screen_name", label);
                Log.d(TAG, "JavaLog sendScreenEvent,Flurry ----> screen_name = " + label);
                FlurryAgent.logEvent("screen_view", screenParams);
            }


            //fire base
            if(mIsFireBaseInited && !DebugUtil.isFirebaseReserved(label))
            {
                // Labels DebugUtil marks as reserved are skipped; setCurrentScreen needs an
                // Activity and runs on the UI thread, and the passed context is preferred over the
                // stored one.
                if(context != null && context instanceof Activity){
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "JavaLog sendScreenEvent,Firebase ----> screenName = " + label);
                            mFirebaseAnalytics.setCurrentScreen((Activity) context, label, null);
                        }
                    });
                }else if(mContext != null && mContext instanceof Activity){
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d(TAG, "JavaLog sendScreenEvent,Firebase ----> screenName = " + label);
                            mFirebaseAnalytics.setCurrentScreen((Activity) mContext, label, null);
                        }
                    });
                }
            }
        }
    }



    /**
     * Affects later calls only: SDKs already started keep their flags, but sends go to DebugUtil
     * while this is true.
     */
    public void setDebugMode(boolean isDebug)
    {
        mIsDubug = isDebug;
    }
    
    public boolean getDebugMode(){
        return mIsDubug;
    }
    
    /**
     * Each flag is cleared first, so sends stop at once; Flurry gets onEndSession and GA
     * dispatches pending local hits before its instance is dropped. The SDK list and the device-id
     * flag are left as they are.
     */
    public void endSession()
    {
        if (mIsFlurryInited) {
            mIsFlurryInited = false;

            if(!mIsDubug){
                FlurryAgent.onEndSession(mContext);
            }
            if(mIsDubug)Log.d(TAG, "JavaLog  endSession Flurry");
        }

        if (mIsGoogleInited) {
            mIsGoogleInited = false;
            if(!mIsDubug)
            {
                analytics.dispatchLocalHits();
                analytics = null;
            }
            
            if(mIsDubug)Log.d(TAG, "JavaLog  endSession Google");
        }

        
        // Firebase gets no shutdown call; clearing the flag lets a later startSession configure it
        // again and rerun the referrer lookup, which the stored preference may then skip.
        if(mIsFireBaseInited)
            mIsFireBaseInited = false;
    }

    public void endGoogleSession()
    {
        if( mIsGoogleInited )
        {
        }
    }

    /**
     * Produces AnalyticsSDK:<VESION>|Flurry:<release>|GA:<value>, where the GA part is the
     * com.google.android.gms.version meta-data entry.
     */
    public String getVersion()
    {
        StringBuilder version = new StringBuilder();

        version.append("AnalyticsSDK:").append(VESION).append("|Flurry:").append(FlurryAgent.getReleaseVersion());
        version.append("|GA:").append(AdsTools.getMetaData(mContext, GOOGLEANALYTICS_VERSION_KEY));
        return version.toString();
    }

    /**
     * Returns the live list, so DebugUtil sees entries added later.
     */
    private List<Integer> getSdkIndexs(){
        return mInitedSDKList;
    }

    /**
     * Called back by AndriodUUIDHelper once the hashed advertising id is ready.
     */
    @Override
    public void onGetGAIDFinish(String strMd5GAID) {
        sendGACustomDimension(strMd5GAID);
    }

    private void initDeviceID() {
        if (!this.mIsDeviceIdInited) {
            // The listener is set before the request starts so the callback has a receiver.
            AndriodUUIDHelper.setListener(this);
            AndriodUUIDHelper.initGPAdverstingId(mContext);
            this.mIsDeviceIdInited = true;
        }
    }

    /**
     * Sends one screen view named analytic_firstscreen with the id as custom dimension 1; skipped
     * in debug mode, before GA starts or for a null id, and the screen name stays on the tracker
     * afterwards.
     */
    private void sendGACustomDimension(String strMd5GAID) {
        if (!this.mIsDubug && this.mIsGoogleInited) {
            if (strMd5GAID != null) {
                tracker.setScreenName("analytic_firstscreen");
                Log.d(TAG, "----Device id md5 = " + strMd5GAID);
                tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, strMd5GAID).build());
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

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

    }

    /**
     * Ends the current instance's session and drops it, so the next getInstace starts with no
     * context or flags.
     */
    public static void destroy() {
        if (mInstance != null)
            mInstance.endSession();
        mInstance = null;
    }

    private InstallReferrerClient mReferrerClient;

    private void initInstallReferrerClient() {
        if (mIsFireBaseInited) {
            // HasSendPIRInfo persists across launches so the referrer is reported once until app
            // data is cleared; it is set only on an OK response with details.
            final SharedPreferences sharedPreferences = mContext.getSharedPreferences("PlayInstallReferrerInfo", Context.MODE_PRIVATE);
            boolean bSendReferrerInfo = sharedPreferences.getBoolean("HasSendPIRInfo", false);
            if (bSendReferrerInfo) {
                Log.d(TAG, "App has already sent the Play Install referrer info!");
            } else {
                mReferrerClient = InstallReferrerClient.newBuilder(mContext).build();
                // The listener runs asynchronously; each handled response code ends the
                // connection.
                mReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established.
                                try {
                                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                    if (response != null) {
                                        Bundle bundle = new Bundle();
                                        String referrerUrl = response.getInstallReferrer();
                                        try {
                                            if (!TextUtils.isEmpty(referrerUrl)) {
                                                // Keeps only three UTM fields, e.g.
                                                // utm_source=mail&utm_term=x&utm_campaign=sale gives
                                                // source=mail and campaign=sale; other keys are
                                                // dropped and values are not URL-decoded.
                                                String[] tmpValues = referrerUrl.split("&");
                                                if (tmpValues != null && tmpValues.length > 0) {
                                                    String tagSource = "utm_source=";
                                                    String tagMedium = "utm_medium=";
                                                    String tagCampaign = "utm_campaign=";

                                                    //utm_source（必填）：搜索引擎 或者 广告数据来源；
                                                    //utm_medium（必填）：广告媒介类型：eg：email，Banner，注：这里可能由Google Play 写成了 organic
                                                    //utm_id（可选）：广告ID；
                                                    //utm_term（可选）：广告推广关键字，
                                                    //utm_content：广告文案；
                                                    //utm_campaign：广告推广系列；
                                                    for (int i = 0; i < tmpValues.length; i++) {
                                                        String tmpValue = tmpValues[i];
                                                        if (tmpValue.startsWith(tagSource)) {
                                                            bundle.putString("source", tmpValue.substring(tagSource.length()));
                                                        } else if (tmpValue.startsWith(tagMedium)) {
                                                            bundle.putString("medium", tmpValue.substring(tagMedium.length()));
                                                        } else if (tmpValue.startsWith(tagCampaign)) {
                                                            bundle.putString("campaign", tmpValue.substring(tagCampaign.length()));
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }

                                        // The SDK gives epoch seconds; timeFormat renders them in
                                        // the device time zone.
                                        bundle.putString("click_timestamp", timeFormat(response.getReferrerClickTimestampSeconds()));
                                        bundle.putString("install_begin_times", timeFormat(response.getInstallBeginTimestampSeconds()));
                                        if (mIsFireBaseInited) {
                                            Log.d(TAG, bundle.toString());
                                            // The flag is saved before the send, so an event
                                            // dropped by sendEvent2Firebase is not retried.
                                            sharedPreferences.edit().putBoolean("HasSendPIRInfo", true).apply();
                                            sendEvent2Firebase("referrer_event", bundle);
                                        }
                                        mReferrerClient.endConnection();
                                        // Breaking here skips the shared endConnection below.
                                        break;
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                // A null response or RemoteException closes the connection too.
                                mReferrerClient.endConnection();
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app.
                                Log.e(TAG, "InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                                mReferrerClient.endConnection();
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // Connection couldn't be established.
                                Log.e(TAG, "InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
                                mReferrerClient.endConnection();
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        Log.e(TAG, "onInstallReferrerServiceDisconnected");
                        if (mReferrerClient != null) {
                            Log.e(TAG, "start connection again.....");
                            // Reuses this same listener, so a reconnect runs the response handling
                            // above again.
                            mReferrerClient.startConnection(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Seconds become milliseconds for Date, e.g. 90 gives 90000 ms, shown as a time with
     * millisecond precision.
     */
    private String timeFormat(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(new Date(time * 1000));
    }
}
