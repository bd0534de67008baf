/*
 * Writes debug log lines, and optionally toasts, that mirror analytics calls: one summary line,
 * then one line for each selected SDK. Each log method writes nothing when the SDK index list is
 * null or empty. Each index is matched against AnalyticsCenter constants, and indexes that match
 * no case add nothing. showToast posts its message to the UI thread, so the other methods can call
 * it from any thread. isFirebaseReserved decides whether a screen name is left out of the Firebase
 * line.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.AnalyticsCenter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DebugUtil {

    private static final String TAG = "AnalysticsDebug";

    public static final String CATEGORY_USER = "UserEvent";
    public static final String SDK_FLURRY = "Flurry";
    public static final String SDK_GA = "GoogleAnalytics";
    public static final String SDK_COMSCORE = "ComScore";
    public static final String SDK_QUANTCAST= "Quantcast";
    public static final String SDK_FIREBASE= "Firebase";
    public static final String SDK_NATIVE_NANLYTICS = "NativeAnalytics";

    public static final String SEND_EVENT= "SendEvent";
    public static final String SEND_SCREEN_EVENT = "SendScreenEvent";

    public static final String C = "c:";
    public static final String A = "a:";
    public static final String L = "l:";
    public static final String V = "v:";
    public static final String M = "m:";

    /**
     * Logs a plain event. A null or empty category becomes "UserEvent", and a null or empty name
     * or a null description becomes "", so the output never shows "null". For example, category
     * "session", name "pause" and des "x" give the summary "SendEvent(c:session,a:pause,l:x)".
     */
    public static void logEvent(Context context,List<Integer> sdkIndexs,
                                boolean bShowToast,String category,String abstractName,String des,long value) {
        if(sdkIndexs != null && !sdkIndexs.isEmpty()) {

            if (category == null || category.length() < 1) {
                category = CATEGORY_USER;
            }

            if(abstractName == null || abstractName.length() < 1) {
                abstractName = "";
            }

            if(des == null) {
                des = "";
            }

            StringBuffer sb = new StringBuffer();
            sb.append(SEND_EVENT).append("(")
                    .append(C + category + ",").append(A + abstractName + ",").append(L+des)
                    .append(")");
            String event = sb.toString();
            Log.d(TAG,event);
            if(bShowToast) {
                showToast(context,event);
            }

            StringBuffer sb1;
            for(Integer index : sdkIndexs) {
                switch (index) {
                    // The Flurry line joins category and name with an underscore, for example
                    // "c:session_pause".
                    case AnalyticsCenter.FLURRY:
                        sb1 = new StringBuffer();
                        sb1.append(SDK_FLURRY).append(":").append(SEND_EVENT).append("(")
                                .append(C + category+"_"+abstractName);

                        // The label map is appended only for a non-empty description, so with des
                        // "" the value is not shown even when it is non-negative; with des "x" and
                        // value 3 the map holds label "x" and value "3".
                        if(des != null && des.length() > 0) {
                            HashMap<String,String> dataMap = new HashMap<String, String>();
                            dataMap.put("label", des);
                            if(value >= 0) {
                                dataMap.put("value",""+value);
                            }
                            sb1.append(", "+dataMap.toString()+")");
                        } else {
                            sb1.append(")");
                        }
                        Log.d(TAG,sb1.toString());
                        break;

                    case AnalyticsCenter.GOOGLE:
                        // For Google Analytics only session pause, end and resume events are logged;
                        // every other category is skipped.
                        if("session".equals(category) && ("pause".equals(abstractName)
                                || "end".equals(abstractName) || "resume".equals(abstractName))) {
                            sb1 = new StringBuffer();
                            sb1.append(SDK_GA).append(":").append(SEND_EVENT).append("(")
                                    .append(C+category+",").append(A+abstractName+",").append(L+des);
                            // A negative value counts as absent and is left out; value 5 ends the
                            // line with ",v:5)".
                            if(value >= 0) {
                                sb1.append(","+V+value+")");
                            } else {
                                sb1.append(")");
                            }
                            Log.d(TAG,sb1.toString());
                        }

                        break;
                }
            }
        }
    }

    /**
     * Logs a map-based event under the fixed category "UserEvent". Nothing is logged when the map
     * is null or empty, even if abstractName is set. abstractName is not defaulted here, so a null
     * name appears as "null" in the Flurry line.
     */
    public static void logEvent(Context context,List<Integer> sdkIndexs,
                                boolean bShowToast,String abstractName,Map<String,String> maps) {
        if(sdkIndexs != null && !sdkIndexs.isEmpty() && maps != null && !maps.isEmpty() ) {
            StringBuffer sb = new StringBuffer();
            sb.append(SEND_EVENT).append("(")
                    .append(C + CATEGORY_USER + ",").append(M + maps.toString())
                    .append(")");
            String event = sb.toString();
            Log.d(TAG,event);
            if(bShowToast) {
                showToast(context,event);
            }

            // This pipe-separated "key:value|" string is built but never used below; only Flurry
            // logs anything in this overload.
            Iterator<Map.Entry<String, String>> itr = maps.entrySet().iterator();
            StringBuilder label = new StringBuilder();
            while(itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                String entryKey = entry.getKey();
                String entryValue = entry.getValue();
                label.append(entryKey).append(":").append(entryValue).append("|");
            }
            StringBuffer sb1;
            for(Integer index : sdkIndexs) {
                switch (index) {
                    case AnalyticsCenter.FLURRY:
                        sb1 = new StringBuffer();
                        // Unlike the other overload, this line has no "c:" prefix; name "level"
                        // and map {k=v} give "Flurry:SendEvent(UserEvent,level,{k=v})".
                        sb1.append(SDK_FLURRY).append(":").append(SEND_EVENT).append("(")
                                .append(CATEGORY_USER+",").append(abstractName + ",").append(maps.toString()+")");

                        Log.d(TAG,sb1.toString());
                        break;
                }
            }
        }
    }

    /**
     * Logs a screen view. The summary line is "SendScreenEvent:name" without parentheses, while
     * each per-SDK line wraps the name in parentheses. Four SDKs are handled here, against two in
     * the plain event overload.
     */
    public static void logScreenEvent(Context context, List<Integer> sdkIndexs,
                                      boolean bShowToast,String screenName) {
        if(sdkIndexs != null && !sdkIndexs.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append(SEND_SCREEN_EVENT).append(":").append(screenName);
            Log.d(TAG,sb.toString());
            if(bShowToast) {
                showToast(context,sb.toString());
            }

            StringBuffer sb1;
            for(Integer index : sdkIndexs) {
                switch (index) {
                    case AnalyticsCenter.FLURRY:
                        sb1 = new StringBuffer();
                        sb1.append(SDK_FLURRY).append(":").append(SEND_SCREEN_EVENT)
                                .append("(").append(screenName + ")");
                        Log.d(TAG,sb1.toString());
                        break;

                    case AnalyticsCenter.GOOGLE:
                        sb1 = new StringBuffer();
                        sb1.append(SDK_GA).append(":").append(SEND_SCREEN_EVENT)
                                .append("(").append(screenName + ")");
                        Log.d(TAG,sb1.toString());
                        break;

                    case AnalyticsCenter.QUANTCAST:
                        sb1 = new StringBuffer();
                        sb1.append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT)
                                .append("(").append(screenName + ")");
                        Log.d(TAG,sb1.toString());
                        break;

                    // Firebase is skipped when the screen name matches a reserved word, and a note
                    // is logged instead.
                    case AnalyticsCenter.FIREBASE:
                        // Because isFirebaseReserved matches substrings, a screen named
                        // "main_session_start" is also left out.
                        if(!isFirebaseReserved(screenName)) {
                            sb1 = new StringBuffer();
                            sb1.append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT)
                                    .append("(").append(screenName + ")");
                            Log.d(TAG, sb1.toString());
                        } else {
                            Log.d(TAG,"Event contains keywords,give up to upload to FireBase");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs only with a non-null context, because both the metadata lookups and the toast use it.
     * Builds one multi-line string with a line per matched SDK and logs it once, so a list holding
     * only unmatched indexes logs an empty string.
     */
    public static void checkSdkInitInfo(Context context,List<Integer> sdkIndexs,
                                        boolean bShowToast) {

        if(sdkIndexs != null && !sdkIndexs.isEmpty() && context != null) {
            StringBuffer sb = new StringBuffer();

            for(Integer index : sdkIndexs) {
                switch (index) {
                    case AnalyticsCenter.FLURRY:
                        // Each line is the SDK label followed by whatever AdsTools.getMetaData
                        // returns for that SDK's key.
                        sb.append(SDK_FLURRY).append(":").append(AdsTools.getMetaData(context,
                                "Analytics Platform1"))
                                .append("\n");
                        break;

                    case AnalyticsCenter.GOOGLE:
                        sb.append(SDK_GA).append(":")
                                .append(AdsTools.getMetaData(context,
                                        "Analytics Platform2"))
                                .append("\n");
                        break;

                    case AnalyticsCenter.QUANTCAST:
                        sb.append(SDK_QUANTCAST).append(":")
                                .append(AdsTools.getMetaData(context,
                                        "Analytics Platform4"))
                                .append("\n");
                        break;

                    case AnalyticsCenter.FIREBASE:
                        // The Firebase line has no metadata lookup, only the label.
                        sb.append(SDK_FIREBASE).append("\n");
                        break;
                }
            }

            Log.d(TAG,sb.toString());
            if(bShowToast) {
                showToast(context,sb.toString());
            }
        }
    }


    /**
     * Toast.makeText must run on a thread with a Looper, so the toast is posted through
     * BaseApplication.runOnUiThread rather than shown on the caller's thread.
     */
    public static void showToast(final Context context, final String msg){
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses substring matching rather than equality, so any key containing one of the three words
     * counts as reserved; a null key returns false.
     */
    public static boolean isFirebaseReserved(String key) {
        String APP_VERSION = "app_versions";
        String SESSION_START = "session_start";
        String IAP_ = "iap_";
        // A key is reserved when it contains any of the words, such as "iap_purchase".
        return key != null &&
                (key.contains(APP_VERSION) || key.contains(SESSION_START) || key.contains(IAP_));
    }
}
