/*
 * Robolectric tests that start UnityPlayerActivity, which sets up the ads from the app's
 * meta-data, and then drive banners, interstitials, rects and rewarded ads through the
 * multi-vendor containers as a game script would. They check the outcome through the ad SDKs' log
 * lines, the view tree, the started intents and RecordingListener events. Unit names such as
 * local_banner_dfp are what the app loads when a test leaves the meta-data alone; tests that need
 * other units call setMetaData before start. tearDown resets the singletons, because the
 * containers are process-wide.
 */
package com.common.android.ads;

import static com.common.android.TestSupport.count;
import static com.common.android.TestSupport.logged;
import static com.common.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.android.TestSupport;
import com.common.android.ads.platform.admob.MkInterstitialAdmob;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.ads.platform.multiple.MkMultipleRewards;
import com.common.android.ads.platform.multiple.SingleBanner;
import com.common.android.ads.platform.multiple.SingleInterstitial;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

/**
 * The ad jobs, started as the app starts them: AdsManager.setup on the activity, then the calls a
 * game script makes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void tearDown() {
        // start leaves ad objects and timers in static fields; without this reset the next test
        // would see the previous activity's ads.
        TestSupport.reset();
    }

    @Test
    public void bannersLoadShowAtTheBottomTurnAndGoAway() throws Exception {
        UnityPlayerActivity activity = TestSupport.start().get();
        // These three log lines show that startup loads one DFP, one FAN and one native banner
        // unit.
        assertTrue(logged("PublisherAdView", "loadAd local_banner_dfp"));
        assertTrue(logged("AdView", "loadAd local_banner_fan"));
        assertTrue(logged("NativeAd", "loadAd local_banner_native"));
        MkMultipleBanners banners = MkMultipleBanners.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        banners.setAdsListener(listener);
        // The turn interval is set to 1 by reflection, so the turn comes within the 5000 ms wait
        // below.
        ReflectionHelpers.setField(banners, "mTurnInterval", 1);

        banners.show();
        FrameLayout parent = (FrameLayout) banners.getAdView();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The banner holder is added to the content view's last child and is anchored at the
        // bottom centre.
        assertSame(content.getChildAt(content.getChildCount() - 1), parent.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) parent.getLayoutParams()).gravity);
        View dfp = parent.getChildAt(0);
        assertTrue(dfp instanceof PublisherAdView);
        assertEquals(View.VISIBLE, dfp.getVisibility());
        // The listener list was empty before show, so expanded is the first event the banners
        // report.
        assertEquals("expanded AdTypeBannerAds", listener.events.get(0));

        // The turn brings the next loaded unit on top.
        assertTrue(waitFor(() -> parent.getChildCount() == 2, 5000));
        // The second unit is added on top and the first is made INVISIBLE, which hides it but
        // keeps its place in the layout.
        assertTrue(parent.getChildAt(1) instanceof AdView);
        assertEquals(View.VISIBLE, parent.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, dfp.getVisibility());

        banners.remove();
        // remove detaches the holder from its parent and reports collapsed to the listener.
        assertNull(parent.getParent());
        assertTrue(listener.events.contains("collapsed AdTypeBannerAds"));
        banners.destory();
        // After destory, getInstance builds a new container, which shows the static instance was
        // cleared.
        assertNotSame(banners, MkMultipleBanners.getInstance(activity));
    }

    @Test
    public void theNativeBannerIsFilledFromItsAdAndADfpClickOpensTheStore() throws Exception {
        // The store app is installed before start, so that the click's market link below resolves
        // to an activity.
        TestSupport.installPlayStore();
        UnityPlayerActivity activity = TestSupport.start().get();
        // The container keeps its units in the order they were loaded at startup: index 0 is the
        // DFP unit and index 2 is the native unit.
        List<SingleBanner> units = ReflectionHelpers.getField(MkMultipleBanners.getInstance(activity), "mContainer");

        LinearLayout nativeLayout = ReflectionHelpers.getField(units.get(2), "fanNativeAdLayout");
        // Every asset view in the native layout is checked as filled: the title, body and button
        // texts, both images, and exactly one AdChoices view.
        assertEquals("local_banner_native", ((TextView) nativeLayout.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Sponsored: local_banner_native",
                ((TextView) nativeLayout.findViewById(R.id.native_ad_body)).getText().toString());
        assertEquals("Open", ((Button) nativeLayout.findViewById(R.id.native_ad_call_to_action)).getText().toString());
        assertTrue(((ImageView) nativeLayout.findViewById(R.id.native_ad_icon)).getDrawable() instanceof ColorDrawable);
        assertTrue(((ImageView) nativeLayout.findViewById(R.id.native_ad_media)).getDrawable() instanceof ColorDrawable);
        assertEquals(1, ((ViewGroup) nativeLayout.findViewById(R.id.ad_choices_container)).getChildCount());

        // A "click" app event carrying a market link opens that store page and logs ads_clicked to
        // FirebaseAnalytics with the DFP unit's id.
        units.get(0).onAppEvent("click", "market://details?id=com.example.puzzle");
        assertEquals("market://details?id=com.example.puzzle", TestSupport.nextStartedStorePage());
        assertTrue(logged("FirebaseAnalytics", "logEvent ads_clicked Bundle[{ads_id=local_banner_dfp}]"));
    }

    @Test
    public void interstitialsLoadOnePerVendorShowTheFirstReadyAndReload() throws Exception {
        // With two DFP units and one FAN unit, startup loads only the first unit of each vendor,
        // so i_two is not loaded yet.
        TestSupport.setMetaData("Phone Interstitial", "DFP-i_one,DFP-i_two,FAN-f_one");
        UnityPlayerActivity activity = TestSupport.start().get();
        assertTrue(logged("PublisherInterstitialAd", "loadAd i_one"));
        assertTrue(logged("InterstitialAd", "loadAd f_one"));
        assertFalse(logged("PublisherInterstitialAd", "loadAd i_two"));
        MkMultipleInterstitials interstitials = MkMultipleInterstitials.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        interstitials.setAdsListener(listener);
        assertTrue(interstitials.isPreloaded());

        // show uses the first ready unit, i_one. Once it is shown, the next DFP unit i_two loads
        // and i_one loads again, which makes its second loadAd line within 3000 ms.
        assertTrue(interstitials.show());
        assertTrue(logged("PublisherInterstitialAd", "show i_one"));
        assertTrue(logged("PublisherInterstitialAd", "loadAd i_two"));
        assertTrue(waitFor(() -> count("PublisherInterstitialAd", "loadAd i_one") == 2, 3000));
        // The listener sees expanded, then loaded from the reload, then collapsed when the ad
        // closes.
        assertEquals(List.of("expanded AdTypeInterstitialAds", "loaded AdTypeInterstitialAds",
                "collapsed AdTypeInterstitialAds"), listener.events.subList(0, 3));
    }

    @Test
    public void anOpenThatNeverComesTimesOutAndIsReported() throws Exception {
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleInterstitials interstitials = MkMultipleInterstitials.getInstance(activity);
        List<SingleInterstitial> units = ReflectionHelpers.getField(interstitials, "mInterstitialAds");
        // The first unit's show timeout is cut to 200 by reflection, so that it expires within the
        // sleep below.
        ReflectionHelpers.setField(units.get(0), "mAdsShowTimeout", 200);

        assertTrue(interstitials.show());
        // A second show while the first has not yet opened still returns true.
        assertTrue(interstitials.show());
        // The main looper is not run, so the ad never reports that it opened.
        Thread.sleep(1000);
        // Once the timeout has passed, the unit is no longer loaded, the container no longer
        // counts as showing, and a second load of local_interstitial_dfp follows.
        assertFalse(units.get(0).isLoaded());
        assertFalse((Boolean) ReflectionHelpers.getField(interstitials, "isAdsShowing"));
        assertTrue(waitFor(() -> count("PublisherInterstitialAd", "loadAd local_interstitial_dfp") == 2, 3000));
    }

    @Test
    public void rectsPreloadAndHandOutOneAfterAnother() throws Exception {
        TestSupport.setMetaData("Phone Rect", "DFP-r_one,DFP-r_two");
        UnityPlayerActivity activity = TestSupport.start().get();

        // Rects are not set up by start; they are set up here, and idle lets their loads finish
        // before the checks.
        AdsManager.getInstance(activity).setup(AdsManager.RECT, false);
        TestSupport.idle();
        MkMultipleRects rects = MkMultipleRects.getInstance(activity);
        assertTrue(rects.isLoad());
        View first = rects.getAdView();
        View second = rects.getAdView();
        // Each getAdView call hands out a different preloaded view, and the first one wraps a
        // PublisherAdView.
        assertNotSame(first, second);
        assertTrue(((ViewGroup) first).getChildAt(0) instanceof PublisherAdView);
    }

    @Test
    public void rewardedShowsDfpAndEndsInTheReward() throws Exception {
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleRewards rewards = MkMultipleRewards.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        rewards.setAdsListener(listener);
        assertTrue(rewards.isPreloaded());

        assertTrue(rewards.show());
        TestSupport.idle();

        // After idle, the DFP rewarded unit reports a reward of 1, not skipped, followed by
        // collapsed; AdColony is never asked, since DFP served the ad.
        assertTrue(listener.events.contains("rewarded local_rewarded_dfp 1 false"));
        assertTrue(waitFor(() -> listener.events.contains("collapsed AdTypeRewardedAds"), 2000));
        assertFalse(logged("AdColony", "requestInterstitial"));
    }

    @Test
    public void rewardedFallsBackToAdColonyWhenDfpFails() throws Exception {
        // The DFP entry has an empty unit and the AdColony entry has zone_a, so the reward from
        // zone_a shows that the container falls back when DFP fails.
        TestSupport.setMetaData("Phone_Rewarded_Zoneid", "DFP-,ADCOLONY-zone_a");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleRewards rewards = MkMultipleRewards.getInstance(activity);
        RecordingListener listener = new RecordingListener();
        rewards.setAdsListener(listener);
        // At startup, AdColony is configured with the app's id and the zones taken from the list.
        assertTrue(logged("AdColony", "configure app local_adcolony_app zones [zone_a]"));
        assertTrue(rewards.isPreloaded());

        assertTrue(rewards.show());
        TestSupport.idle();

        assertTrue(listener.events.contains("rewarded zone_a 1 false"));
    }

    @Test
    public void adEventsReachAnalyticsWhileEventsAreEnabled() throws Exception {
        UnityPlayerActivity activity = TestSupport.start().get();
        // The DFP banner that loads at startup logs ads_loaded with its unit id to
        // FirebaseAnalytics.
        assertTrue(logged("FirebaseAnalytics", "logEvent ads_loaded Bundle[{ads_id=local_banner_dfp}]"));

        MkInterstitialAdmob admob = MkInterstitialAdmob.getInstance(activity);
        // With the activity as the analytics listener, preload sends ads_request with label
        // interstitial to FlurryAgent.
        admob.setAdsAnalyticsListener(activity);
        admob.preload();
        assertTrue(logged("FlurryAgent", "logEvent ads_request {label=interstitial}"));

        HashMap<String, Object> event = new HashMap<>();
        event.put("Category", "ads");
        event.put("Action", "impression");
        event.put("Label", "banner");
        // DebugMode is read on each call: while true, the event is not forwarded, and once set to
        // false the same event reaches FlurryAgent with its label.
        TestSupport.setMetaData("DebugMode", true);
        activity.onAdsAnalytics(event);
        assertFalse(logged("FlurryAgent", "logEvent ads_impression"));
        TestSupport.setMetaData("DebugMode", false);
        activity.onAdsAnalytics(event);
        assertTrue(logged("FlurryAgent", "logEvent ads_impression {label=banner}"));
    }
}
