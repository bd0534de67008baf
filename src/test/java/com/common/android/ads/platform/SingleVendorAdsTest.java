/*
 * Tests the single-vendor ad classes that callers use directly, the AdMob interstitial and
 * rewarded ads, the DFP rect and the AdColony rewarded ad, without the multi-vendor containers,
 * plus AdsTools' store code. They cover loading, showing, reloading after a close, no-fill and
 * failed loads, retries on mReloadInterval, the rotation of ad units or zones, and destroying
 * along with the activity. As in the other ad tests, meta-data is set before start and the
 * singletons are reset after each test.
 */
package com.common.android.ads.platform;

import static com.common.android.TestSupport.count;
import static com.common.android.TestSupport.logged;
import static com.common.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.android.TestSupport;
import com.common.android.ads.RecordingListener;
import com.common.android.ads.platform.adcolony.MkRewardedAdcolony;
import com.common.android.ads.platform.admob.MkInterstitialAdmob;
import com.common.android.ads.platform.admob.MkRewardedAdmob;
import com.common.android.ads.platform.dfp.MkRectDfp;
import com.common.android.ads.tools.AdsTools;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Collections;
import java.util.List;

/**
 * The single-vendor ad classes that callers use directly, on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleVendorAdsTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void admobInterstitialLoadsShowsAndReloadsAfterClosing() throws Exception {
        UnityPlayerActivity activity = TestSupport.start().get();
        MkInterstitialAdmob admob = MkInterstitialAdmob.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        admob.setAdsListener(listener);

        admob.preload();
        // idle lets the load callback arrive, so the ad is preloaded and the listener has its
        // first loaded event.
        TestSupport.idle();
        assertTrue(admob.isPreloaded());
        assertTrue(admob.show());
        // Four events in this order: the first load, expanded on show, loaded again from the
        // reload after the close, and collapsed.
        assertTrue(waitFor(() -> listener.events.size() == 4, 2000));
        assertEquals(List.of("loaded AdTypeInterstitialAds", "expanded AdTypeInterstitialAds",
                "loaded AdTypeInterstitialAds", "collapsed AdTypeInterstitialAds"), listener.events);
    }

    @Test
    public void admobInterstitialWithoutAnAdUnitReportsNoFill() {
        TestSupport.setMetaData("Phone Interstitial", null);
        UnityPlayerActivity activity = TestSupport.start().get();
        MkInterstitialAdmob admob = MkInterstitialAdmob.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        admob.setAdsListener(listener);

        // With no interstitial unit configured, show returns false, and after idle the listener
        // gets a single NETWORK_NO_FILL failure.
        assertEquals(false, admob.show());
        TestSupport.idle();

        assertEquals(List.of("failed AdTypeInterstitialAds NETWORK_NO_FILL"), listener.events);
    }

    @Test
    public void admobRewardedRotatesItsAdUnitsAndRetriesAFailedLoad() throws Exception {
        TestSupport.setMetaData("Phone Rewarded", "");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkRewardedAdmob rewarded = MkRewardedAdmob.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        rewarded.setAdsListener(listener);
        // An empty unit list makes the first load fail with UNSPECIFIED; a reload interval of 100
        // brings the retry that loads local_rewarded_unit_1 within the 3000 ms wait.
        rewarded.mReloadInterval = 100;

        rewarded.preload();
        TestSupport.idle();
        assertEquals("failed AdTypeRewardedAds UNSPECIFIED", listener.events.get(0));
        assertTrue(waitFor(rewarded::isPreloaded, 3000));
        assertTrue(logged("RewardedVideoAd", "loadAd local_rewarded_unit_1"));

        assertTrue(rewarded.show());
        // Waits for the third loadAd line, which comes after the show, and checks that the reward
        // came from local_rewarded_unit_1.
        assertTrue(waitFor(() -> count("RewardedVideoAd", "loadAd ") == 3, 3000));
        assertTrue(listener.events.contains("rewarded local_rewarded_unit_1 1 false"));
    }

    @Test
    public void admobRewardedStaysReadyWhenPreloadedWhileLoaded() {
        UnityPlayerActivity activity = TestSupport.start().get();
        MkRewardedAdmob rewarded = MkRewardedAdmob.getInstance(activity);
        rewarded.preload();
        TestSupport.idle();

        // A second preload while an ad is already loaded starts no new load: only one loadAd line
        // appears and the ad can still be shown.
        rewarded.preload();
        TestSupport.idle();
        assertEquals(1, count("RewardedVideoAd", "loadAd local_rewarded_unit"));
        assertTrue(rewarded.show());
    }

    @Test
    public void dfpRectLoadsRetriesAndIsDestroyedWithItsActivity() throws Exception {
        TestSupport.setMetaData("Phone Rect", "");
        ActivityController<UnityPlayerActivity> controller = TestSupport.start();
        MkRectDfp failing = new MkRectDfp(controller.get());
        failing.mReloadInterval = 100;
        failing.preload();
        // With an empty rect list each load ends in no fill, and the 100 ms reload interval brings
        // at least two attempts within the wait.
        assertTrue(waitFor(() -> count("PublisherAdView", "no fill ") >= 2, 3000));

        // The meta-data is changed before the second rect is built, so this rect loads
        // local_rect_dfp while the first keeps failing.
        TestSupport.setMetaData("Phone Rect", "DFP-local_rect_dfp");
        MkRectDfp rect = new MkRectDfp(controller.get());
        rect.preload();
        TestSupport.idle();
        assertTrue(rect.isLoad());
        assertTrue(rect.getAdView() instanceof PublisherAdView);

        controller.pause().stop().destroy();
        // Destroying the activity destroys the rect's PublisherAdView, and the log line names it
        // by its full "DFP-local_rect_dfp" entry.
        assertTrue(logged("PublisherAdView", "destroy DFP-local_rect_dfp"));
    }

    @Test
    public void dfpRectWhoseLoadThrowsReportsItAndTriesAgain() throws Exception {
        TestSupport.setMetaData("Phone Rect", null);
        MkRectDfp rect = new MkRectDfp(TestSupport.start().get());
        RecordingListener listener = new RecordingListener();
        rect.setAdsListener(listener);
        rect.mReloadInterval = 100;

        rect.preload();
        // With the key removed, each load throws, is reported as NETWORK_INVALID_STATE and is
        // tried again after 100 ms.
        assertTrue(waitFor(() -> Collections.frequency(listener.events, "failed AdTypeRectAds NETWORK_INVALID_STATE") >= 2, 3000));
        // TestSupport.reset does not handle MkRectDfp objects, so the test calls destory on this
        // one itself.
        rect.destory();
    }

    @Test
    public void adColonyRewardedWithoutZonesReportsAFailedLoad() {
        TestSupport.setMetaData("Phone_Rewarded_Zoneid", null);
        MkRewardedAdcolony adColony = MkRewardedAdcolony.getInstance(TestSupport.start().get());
        RecordingListener listener = new RecordingListener();
        adColony.setAdsListener(listener);

        adColony.preload();
        TestSupport.idle();
        // With no zone key, preload reports a single UNSPECIFIED failure and no other event.
        assertEquals(List.of("failed AdTypeRewardedAds UNSPECIFIED"), listener.events);
    }

    @Test
    public void theStoreCodeOfAnAppWithoutMetaDataIsTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // With metaData set to null, getStoreCode is expected to return 32.
        assertEquals(32, AdsTools.getStoreCode(app));
    }

    @Test
    public void adColonyRewardedRotatesAndFillsEveryZoneOfASpacedList() throws Exception {
        // The space after the comma still yields two zones: both fill, giving two loaded events,
        // show uses zone_first, and zone_second is requested next.
        TestSupport.setMetaData("Phone_Rewarded_Zoneid", "zone_first, zone_second");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkRewardedAdcolony adColony = MkRewardedAdcolony.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        adColony.setAdsListener(listener);

        adColony.preload();
        TestSupport.idle();
        assertTrue(adColony.isPreloaded());
        assertTrue(adColony.show());
        assertTrue(waitFor(() -> logged("AdColony", "requestInterstitial zone_second"), 3000));
        TestSupport.idle();

        assertTrue(listener.events.contains("rewarded zone_first 1 false"));
        assertEquals(2, Collections.frequency(listener.events, "loaded AdTypeRewardedAds"));
    }
}
