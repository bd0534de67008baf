/*
 * Checks what AnalyticsCenter and its helpers pass on to each analytics SDK, read back from
 * TestSupport's logs: session start and end, event routing, debug mode, the CDS pixel request, the
 * install referrer event, reserved names and platform codes. setUp takes the application and the
 * AnalyticsCenter singleton, and most tests open with startSession(…, 69). serveInstallReferrer
 * fakes the store's referrer service so that the referrer path has data, and referrerEvent reads
 * the resulting Firebase event back. TestSupport is reset after every test.
 */
package com.common.android.analyticscenter;

import static com.common.android.TestSupport.count;
import static com.common.android.TestSupport.logged;
import static com.common.android.TestSupport.logs;
import static com.common.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.common.android.TestSupport;
import com.common.android.analyticscenter.utils.AndriodUUIDHelper;
import com.common.android.analyticscenter.utils.DebugUtil;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsCenterTest {
    private Application app;
    private AnalyticsCenter center;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        center = AnalyticsCenter.getInstace();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Serves the store's install referrer service, as a device with the Play Store would. */
    private void serveInstallReferrer(String referrer) {
        // Registers the store package with a version code, its referrer service and an intent
        // filter for the bind action, so that a bind to that service resolves in the shadow
        // package manager.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(90000000);
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The two timestamps, 1000 and 2000 seconds, later show up in the event as formatted
        // dates.
        final Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", 1000);
        details.putLong("install_begin_timestamp_seconds", 2000);
        // On a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The bound stub answers a with the same details bundle whatever the request.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle a(Bundle request) {
                return details;
            }
        });
    }

    /**
     * Returns the first Firebase log line for the referrer event, or null when none was logged.
     */
    private static String referrerEvent() {
        for (String message : logs("FirebaseAnalytics")) {
            if (message.startsWith("logEvent referrer_event")) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void sessionStartsTheSdksSendsTheReferrerOnceAndTheAdvertisingId() throws Exception {
        // The referrer carries four utm pairs and a bare "junk" piece with no equals sign.
        serveInstallReferrer("utm_source=google&utm_medium=cpc&utm_term=shoes&utm_campaign=spring&junk");

        center.startSession(app, 69);
        TestSupport.idle();

        assertTrue(logged("FlurryAgent", "session started with key LOCALFLURRYKEY"));
        assertTrue(logged("GoogleAnalytics", "newTracker UA-000000-1"));
        assertTrue(logged("FirebaseAnalytics", "session timeout 300000"));
        // The event keeps source, medium and campaign with their utm_ prefix dropped, leaves out
        // the term value, and turns each timestamp into "yyyy-MM-dd HH:mm:ss.000".
        String referrer = referrerEvent();
        assertTrue(referrer.contains("source=google"));
        assertTrue(referrer.contains("medium=cpc"));
        assertTrue(referrer.contains("campaign=spring"));
        assertFalse(referrer.contains("shoes"));
        assertTrue(referrer.matches(".*click_timestamp=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.000.*"));
        assertTrue(referrer.matches(".*install_begin_times=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.000.*"));
        // Waits up to 3000 for the advertising id lookup to finish, after which the Tracker hits
        // carry the UUID as cd1.
        assertTrue(waitFor(() -> AndriodUUIDHelper.isGotGAIDFinished(), 3000));
        assertTrue(logged("Tracker", "cd1=" + AndriodUUIDHelper.getUUID()));

        // A fresh instance that starts its own session does not send the referrer again, so there
        // is still exactly one event.
        AnalyticsCenter.destroy();
        AnalyticsCenter.getInstace().startSession(app, 69);
        TestSupport.idle();
        assertEquals(1, count("FirebaseAnalytics", "logEvent referrer_event"));
    }

    @Test
    public void eventsGoToEachSdkByTheirRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        center.startSession(activity, 69);

        // A two-argument event goes to Flurry as "UserEvent_" plus the name, with its label.
        center.sendEvent("level", "3");
        assertTrue(logged("FlurryAgent", "logEvent UserEvent_level {label=3}"));
        // With an empty label, "game_win" is logged with no parameters. The "game" category
        // reaches Flurry but not the Tracker.
        center.sendEvent("game", "win", "", 5);
        assertTrue(logs("FlurryAgent").contains("logEvent game_win"));
        center.sendEvent("game", "win", "boss", -1);
        assertTrue(logged("FlurryAgent", "logEvent game_win {label=boss}"));
        assertFalse(logged("Tracker", "category=game"));
        // A "session" event does reach the Tracker, together with its value.
        center.sendEvent("session", "pause", "menu", 2);
        assertTrue(logged("Tracker", "category=session"));
        assertTrue(logged("Tracker", "value=2"));

        HashMap<String, String> params = new HashMap<>();
        params.put("item", "sword");
        // A map of parameters goes to Flurry as a timed UserEvent_ event.
        center.sendEvent("shop", params);
        assertTrue(logged("FlurryAgent", "logEvent UserEvent_shop {item=sword} timed"));

        center.sendScreenEvent(activity, "menu");
        assertTrue(logged("Tracker", "screen=menu"));
        assertTrue(logged("FlurryAgent", "logEvent screen_view {screen_name=menu}"));
        assertTrue(logged("FirebaseAnalytics", "setCurrentScreen menu"));
        // The "iap_store" screen is not passed to Firebase, while "menu" is.
        center.sendScreenEvent(activity, "iap_store");
        assertFalse(logged("FirebaseAnalytics", "setCurrentScreen iap_store"));

        Bundle custom = new Bundle();
        custom.putString("k", "v");
        center.sendEvent2Firebase("custom", custom);
        assertTrue(logged("FirebaseAnalytics", "logEvent custom Bundle[{k=v}]"));
        // A null bundle logs a failure line instead of an event, and an empty ads event name logs
        // an argument error.
        center.sendEvent2Firebase("custom", null);
        assertTrue(logged("AnalyticsCenter", "send to firebase failed"));
        center.sendAdsEvents("ads_showed", "unit_1");
        assertTrue(logged("FirebaseAnalytics", "logEvent ads_showed Bundle[{ads_id=unit_1}]"));
        center.sendAdsEvents("", "unit_1");
        assertTrue(logged("AnalyticsCenter", "sendAdsEvents:IllegalArguments!"));
    }

    @Test
    public void analyticsManagerPassesEachCallThrough() {
        AnalyticsManager manager = AnalyticsManager.getInstance(app);
        manager.startAllSessions();
        assertTrue(logged("FlurryAgent", "session started"));
        manager.sendEvent("level", "4");
        manager.sendEvent("game", "lose", "boss", 1);
        manager.sendScreenEvent("shop");
        assertTrue(logged("FlurryAgent", "logEvent UserEvent_level {label=4}"));
        assertTrue(logged("FlurryAgent", "logEvent game_lose"));
        assertTrue(logged("Tracker", "screen=shop"));
        manager.endSession();
        assertTrue(logged("FlurryAgent", "onEndSession"));
        // The debug flag set through the manager reads back the same.
        manager.setDebugMode(true);
        assertTrue(manager.getDebugMode());
    }

    @Test
    public void debugModeLogsAndToastsInsteadOfSending() {
        // With debug mode on before the session starts, Flurry is not started; the key goes to the
        // debug log and a toast instead.
        center.setDebugMode(true);
        center.startSession(app, 69);
        TestSupport.idle();
        assertFalse(logged("FlurryAgent", "session started"));
        assertTrue(logged("AnalysticsDebug", "Flurry:LOCALFLURRYKEY"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("GoogleAnalytics:UA-000000-1"));

        center.sendEvent("game", "win", "boss", 5);
        assertTrue(logged("AnalysticsDebug", "SendEvent(c:game,a:win,l:boss)"));
        assertTrue(logged("AnalysticsDebug", "Flurry:SendEvent(c:game_win, {label=boss, value=5})"));
        center.sendScreenEvent("menu");
        assertTrue(logged("AnalysticsDebug", "Firebase:SendScreenEvent(menu)"));
        // "iap_store" is flagged in debug mode as containing keywords, and no event in this test
        // reaches Flurry or the Tracker.
        center.sendScreenEvent("iap_store");
        assertTrue(logged("AnalysticsDebug", "Event contains keywords"));
        assertFalse(logged("FlurryAgent", "logEvent"));
        assertFalse(logged("Tracker", "send"));
    }

    @Test
    public void endSessionClosesEachSdkOnceAndVersionNamesThem() {
        center.startSession(app, 69);
        // The second endSession closes nothing again, so each SDK logs its close once, and an
        // event after the session has ended is not sent to Flurry.
        center.endSession();
        center.endSession();
        assertEquals(1, count("FlurryAgent", "onEndSession"));
        assertEquals(1, count("GoogleAnalytics", "dispatchLocalHits"));
        center.sendEvent("game", "win", "boss", 5);
        assertFalse(logged("FlurryAgent", "logEvent game_win"));

        // The version string joins the analytics library, Flurry and GA parts with "|".
        assertEquals("AnalyticsSDK:analytics_sdk-android-lib-v1.0.16|Flurry:stand-in|GA:11800000", center.getVersion());
    }

    @Test
    public void theCdsTestSetsUpFirstThenSendsThePixelRequest() throws Exception {
        CompletableFuture<String> query = new CompletableFuture<>();
        // Port 0 lets the system pick a free port. The handler records the raw query of the first
        // request and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cds/1x1.png", exchange -> {
            query.complete(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String previous = System.getProperty("cds.test.url");
        // The property sends the pixel request to the local server, and the trailing "?" lets the
        // query be appended directly.
        System.setProperty("cds.test.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/cds/1x1.png?");
        try {
            center.startSession(app, 69);
            // The future keeps only the first query that arrives, and the assertions expect it to
            // be the one for 7.
            center.cdsAnalyticsTest(0);
            center.cdsAnalyticsTest(7);

            Map<String, String> params = new HashMap<>();
            // The raw query keeps "&" inside a value encoded, so splitting on "&" leaves
            // "SSC_Category_AT%26T7" whole until decoding gives "SSC_Category_AT&T7".
            for (String pair : query.get(10, TimeUnit.SECONDS).split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            assertEquals("SSC_Category_AT&T7", params.get("category"));
            assertEquals("SSC_Action_7", params.get("action"));
            assertEquals("SSC_label_7", params.get("label"));
            assertEquals("7", params.get("value"));
            assertEquals("32", params.get("platform"));
            assertEquals(AnalyticsCenter.VESION, params.get("version"));
        } finally {
            System.setProperty("cds.test.url", previous);
            server.stop(0);
        }
    }

    @Test
    public void reservedNamesAndPlatformsFollowTheirRules() {
        // "app_versions", "my_session_start" and "iap_buy" count as reserved, while "app", the
        // empty string and null do not.
        assertTrue(DebugUtil.isFirebaseReserved("app_versions"));
        assertTrue(DebugUtil.isFirebaseReserved("my_session_start"));
        assertTrue(DebugUtil.isFirebaseReserved("iap_buy"));
        assertFalse(DebugUtil.isFirebaseReserved("app"));
        assertFalse(DebugUtil.isFirebaseReserved(""));
        assertFalse(DebugUtil.isFirebaseReserved(null));

        // 33 is accepted, 21 is ignored and 33 kept, and COMSCORE is accepted.
        center.setPlateform(33);
        assertEquals(33, center.mPlateform);
        center.setPlateform(21);
        assertEquals(33, center.mPlateform);
        center.setPlateform(AnalyticsCenter.COMSCORE);
        assertEquals(AnalyticsCenter.COMSCORE, center.mPlateform);
        // This test starts no session, so no referrer event is logged.
        assertNull(referrerEvent());
    }
}
