/*
 * Forwarding singleton that holds the Context from its first getInstance call and passes session,
 * event, screen and debug calls to the AnalyticsCenter singleton. Session starts also need that
 * context to be non-null. destroy tears down both singletons, after which getInstance takes a new
 * context.
 */
package com.common.android.analyticscenter;

import android.content.Context;

public class AnalyticsManager
{
    private static final String TAG = "AnalyticsManager";
    private static AnalyticsManager instance = null;
    /**
     * Fixed at creation; later getInstance calls ignore their argument.
     */
    private Context context = null;

    private String gameObjName;

    private AnalyticsManager(Context context){
        this.context = context;
    }

    public static AnalyticsManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    /**
     * type is AnalyticsCenter's bit mask, e.g. AnalyticsCenter.FLURRY | AnalyticsCenter.FIREBASE.
     */
    public void startSession(int type)
    {
        if(AnalyticsCenter.getInstace() != null && context != null)
            AnalyticsCenter.getInstace().startSession(context, type);
    }

    public void startAllSessions()
    {
        if(AnalyticsCenter.getInstace() != null && context != null)
            AnalyticsCenter.getInstace().startAllSession(context);
    }

    public void endSession()
    {
        if(AnalyticsCenter.getInstace() != null)
            AnalyticsCenter.getInstace().endSession();
    }

    public void sendEvent(String label, String value)
    {
        if(AnalyticsCenter.getInstace() != null)
            AnalyticsCenter.getInstace().sendEvent(label, value);
    }

    public void sendEvent(String category, String action, String label, long value)
    {
        if(AnalyticsCenter.getInstace() != null)
            AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    public void sendScreenEvent(String label)
    {
        if(AnalyticsCenter.getInstace() != null)
            AnalyticsCenter.getInstace().sendScreenEvent(label);
    }

    public void setDebugMode(boolean bDebug)
    {
        if(AnalyticsCenter.getInstace() != null)
            AnalyticsCenter.getInstace().setDebugMode(bDebug);
    }

    public boolean getDebugMode()
    {
        return AnalyticsCenter.getInstace() != null ? AnalyticsCenter.getInstace().getDebugMode() : true;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    /**
     * AnalyticsCenter is destroyed first, ending its SDK sessions, then this wrapper and its
     * stored context are dropped.
     */
    public static void destroy(){
        AnalyticsCenter.destroy();
        instance = null;
    }
}
