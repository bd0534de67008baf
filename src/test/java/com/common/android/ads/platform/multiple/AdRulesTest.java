/*
 * Checks the rules behind the multiple-ad jobs under Robolectric: how "VENDOR-id" unit strings are
 * parsed, and how banner, interstitial and rect lists read from meta-data treat blank items, empty
 * ids and repeats. It also covers when a loaded ad counts as expired, which unit loads after a
 * failure, and the guards on single banners and rewards against extra requests. Most tests set
 * meta-data, start the game activity through TestSupport and then check the results through
 * TestSupport's log helpers and through private fields read with ReflectionHelpers. The shared
 * TestSupport state is reset after every test.
 */
package com.common.android.ads.platform.multiple;

import static com.common.android.TestSupport.count;
import static com.common.android.TestSupport.logged;
import static com.common.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.TestSupport;
import com.common.android.ads.AdsManager;
import com.common.android.ads.RecordingListener;
import com.facebook.ads.AdView;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The rules the ad jobs rest on: ad unit settings, expiry, the choice of the next unit, reload guards.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void adUnitSettingsSplitIntoVendorAndId() {
        // The vendor key is the text before the dash, and the id keeps everything after it,
        // underscores included: "FAN-123_456" gives vendor 2 and id "123_456".
        AdUnitEntry fan = new AdUnitEntry("FAN-123_456");
        assertEquals(2, fan.getVendor());
        assertEquals("123_456", fan.getAdUnitId());
        // FAN_NATIVE gives 4, not FAN's 2, so the whole key before the dash is matched and not
        // just a leading "FAN".
        assertEquals(4, new AdUnitEntry("FAN_NATIVE-n").getVendor());
        assertEquals("n", new AdUnitEntry("FAN_NATIVE-n").getAdUnitId());
        assertEquals(3, AdUnitEntry.paraseVendorCode("ADCOLONY-z"));
        assertEquals(1, AdUnitEntry.paraseVendorCode("DFP-d"));
        // An unknown key gives vendor -1 and a null id, and a null string also gives vendor -1.
        AdUnitEntry unknown = new AdUnitEntry("ADMOB-x");
        assertEquals(-1, unknown.getVendor());
        assertNull(unknown.getAdUnitId());
        assertEquals(-1, new AdUnitEntry(null).getVendor());
        // getVendorKey maps a code back to its key with the trailing dash, and an unknown code
        // such as 9 gives the empty string.
        assertEquals("FAN_NATIVE-", AdUnitEntry.getVendorKey(4));
        assertEquals("", AdUnitEntry.getVendorKey(9));

        // Of the five strings added, the repeated "DFP-a", the empty-id "DFP-" and the ADCOLONY
        // unit are left out, so only a and b remain and the entry's vendor is DFP's 1.
        RewardAdUnitEntry rewards = new RewardAdUnitEntry();
        rewards.addAdUnits("DFP-a");
        rewards.addAdUnits("ADCOLONY-z");
        rewards.addAdUnits("DFP-a");
        rewards.addAdUnits("DFP-");
        rewards.addAdUnits("DFP-b");
        assertEquals(1, rewards.getVendor());
        assertEquals(2, rewards.getAdUnits().size());
        assertEquals("b", rewards.getAdUnits().get(1).getAdUnitId());
        // b sits at list position 1 but carries index 2.
        assertEquals(2, rewards.getAdUnits().get(1).getIndex());
        // setAppId strips a vendor prefix, ignores an empty string and keeps the earlier id, and
        // stores a string with no dash unchanged.
        rewards.setAppId("ADCOLONY-app");
        assertEquals("app", rewards.getAppId());
        rewards.setAppId("");
        assertEquals("app", rewards.getAppId());
        rewards.setAppId("plain");
        assertEquals("plain", rewards.getAppId());
    }

    @Test
    public void anEmptyBannerItemLeavesNoGapBetweenTheUnitsThatTurn() throws Exception {
        // The value opens with a blank item before the comma, and the FAN unit after it is the
        // only real unit to turn.
        TestSupport.setMetaData("Phone Banner", " , FAN-fan_after_empty_item");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleBanners banners = MkMultipleBanners.getInstance(activity);
        // Shortens the turn interval so that two turns fit within the wait below.
        ReflectionHelpers.setField(banners, "mTurnInterval", 1);

        banners.show();
        TestSupport.idle();
        // A turn schedules the next one only after it ran on the main thread.
        assertTrue(waitFor(() -> (long) ReflectionHelpers.getField(banners, "mTimeCounter") >= 2, 5000));
        // After at least two turns, the first child of the banner's parent is still the FAN view
        // and visible, so the blank item never leaves an empty slot on screen.
        FrameLayout parent = (FrameLayout) banners.getAdView();
        assertTrue(parent.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, parent.getChildAt(0).getVisibility());
    }

    @Test
    public void anInterstitialUnitIsARepeatOnlyWhenTheSameUnitIsListed() {
        // This list yields "", f_after_empty_dfp, unit_1, unit_12. The empty DFP id is kept as a
        // unit, the second FAN-f_after_empty_dfp is dropped as a repeat, and unit_12 is not taken
        // for a repeat of unit_1 even though it starts with it.
        TestSupport.setMetaData("Phone Interstitial", "DFP-,FAN-f_after_empty_dfp,DFP-unit_1,DFP-unit_12,FAN-f_after_empty_dfp");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleInterstitials interstitials = MkMultipleInterstitials.getInstance(activity);
        List<SingleInterstitial> units = ReflectionHelpers.getField(interstitials, "mInterstitialAds");

        assertEquals(List.of("", "f_after_empty_dfp", "unit_1", "unit_12"),
                units.stream().map(SingleInterstitial::getAdUnitId).collect(Collectors.toList()));
        // With the empty-id unit first, a loaded unit is still found, so the list counts as
        // preloaded and can show.
        assertTrue(interstitials.isPreloaded());
        assertTrue(interstitials.show());
    }

    @Test
    public void fanAdsExpireAfterThirtyMinutesAndDfpAdsNever() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Expiry works in whole seconds, so the counters below are set to now minus a number of
        // seconds.
        long now = System.currentTimeMillis() / 1000;
        SingleInterstitial fan = new SingleInterstitial.Builder(activity).setAdVendor(2).build();
        SingleInterstitial dfp = new SingleInterstitial.Builder(activity).setAdVendor(1).build();
        SingleBanner nativeBanner = new SingleBanner.Builder(activity).setAdVendor(4).build();

        assertFalse(fan.isAdExpired());
        for (Object ad : List.of(fan, dfp, nativeBanner)) {
            // 1790 seconds back, just under 30 minutes, does not yet count as expired.
            ReflectionHelpers.setField(ad, "mValidCounter", now - 1790);
        }
        assertFalse(fan.isAdExpired());
        assertFalse(nativeBanner.isAdExpired());
        for (Object ad : List.of(fan, dfp, nativeBanner)) {
            // At exactly 1800 seconds the FAN interstitial (vendor 2) and the native banner
            // (vendor 4) expire, while the DFP unit (vendor 1) stays valid.
            ReflectionHelpers.setField(ad, "mValidCounter", now - 1800);
        }
        assertTrue(fan.isAdExpired());
        assertTrue(nativeBanner.isAdExpired());
        assertFalse(dfp.isAdExpired());
    }

    @Test
    public void aFailedUnitHandsOverToTheNextOfItsVendorWrappingAround() {
        TestSupport.setMetaData("Phone Interstitial", "DFP-i_a,FAN-f_a,DFP-i_b,DFP-i_c");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleInterstitials interstitials = MkMultipleInterstitials.getInstance(activity);
        List<SingleInterstitial> units = ReflectionHelpers.getField(interstitials, "mInterstitialAds");
        // At startup i_b has not been asked for, so its later request can only come from the
        // failure handover.
        assertFalse(logged("PublisherInterstitialAd", "loadAd i_b"));

        // The last unit wraps around to the first one still to load, past the loaded i_a.
        interstitials.onInterstitialAdFailedToLoad(units.get(3), "no fill");
        // From i_c, the last in the list, the search wraps to the start, skips the FAN unit f_a
        // and the already loaded i_a (still one request), and lands on i_b. i_c itself is not
        // asked again.
        assertTrue(logged("PublisherInterstitialAd", "loadAd i_b"));
        assertEquals(1, count("PublisherInterstitialAd", "loadAd i_a"));
        assertFalse(logged("PublisherInterstitialAd", "loadAd i_c"));

        // When i_b fails, the next DFP unit after it, i_c, is asked for.
        interstitials.onInterstitialAdFailedToLoad(units.get(2), "no fill");
        assertTrue(logged("PublisherInterstitialAd", "loadAd i_c"));
    }

    @Test
    public void aFailedInterstitialAfterAnEmptyItemHandsOverToTheNextUnitInTheList() {
        TestSupport.setMetaData("Phone Interstitial", "DFP-bar_a, , DFP-, DFP-bar_b");
        UnityPlayerActivity activity = TestSupport.start().get();
        MkMultipleInterstitials.getInstance(activity).preload();
        TestSupport.idle();

        // A blank item and an empty DFP id sit between bar_a and bar_b. One "no fill" line is
        // logged and bar_b still loads, so the failure moves on down the list.
        assertEquals(1, count("PublisherInterstitialAd", "no fill "));
        assertTrue(logged("PublisherInterstitialAd", "loaded bar_b"));
    }

    @Test
    public void rectsAfterAnEmptyItemTurnThroughEveryLoadedUnit() {
        TestSupport.setMetaData("Phone Rect", "DFP-r_a, , DFP-r_b, DFP-r_c");
        UnityPlayerActivity activity = TestSupport.start().get();
        // Setting up the RECT type starts the loads, and idling lets them finish before the rects
        // are handed out.
        AdsManager.getInstance(activity).setup(AdsManager.RECT, false);
        TestSupport.idle();
        MkMultipleRects rects = MkMultipleRects.getInstance(activity);

        StringBuilder handedOut = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            handedOut.append(((SingleRect) rects.getAdView()).getAdUnitId()).append(' ');
        }
        // Six calls give r_b r_c r_a r_b r_c r_a: each call moves on to the next loaded unit,
        // wraps at the end and skips the blank item.
        assertEquals("r_b r_c r_a r_b r_c r_a ", handedOut.toString());
    }

    @Test
    public void aBannerUnitSendsOneRequestAtATimeAndNoneWhileLoadedOrPaused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SingleBanner banner = new SingleBanner.Builder(activity).setAdVendor(1).setAdUnitId("guard").build();

        // A second preload while the first request is pending sends nothing more.
        banner.preload();
        banner.preload();
        assertEquals(1, count("PublisherAdView", "loadAd guard"));
        TestSupport.idle();
        assertTrue(banner.isLoad());
        // While the banner is loaded, preload sends no request.
        banner.preload();
        assertEquals(1, count("PublisherAdView", "loadAd guard"));

        // Clearing the loaded state and then pausing makes preload hold back, and resume sends the
        // held request, so the count goes from 1 to 2.
        banner.resetLoadedStatus();
        banner.pause();
        banner.preload();
        assertEquals(1, count("PublisherAdView", "loadAd guard"));
        banner.resume();
        assertEquals(2, count("PublisherAdView", "loadAd guard"));

        banner.destory();
    }

    @Test
    public void aBannerWhoseLoadThrowsReportsItAndTriesAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        // The banner is built with no ad unit id, and the listener must record the
        // NETWORK_INVALID_STATE failure at least twice, which shows it tries again after failing.
        SingleBanner banner = new SingleBanner.Builder(activity).setAdVendor(1).setAdListener(listener).build();
        // Shortens the wait between retries to 100 so that the second failure falls within the
        // 3000 waited for.
        banner.mReloadInterval = 100;

        banner.preload();
        assertTrue(waitFor(() -> Collections.frequency(listener.events, "failed AdTypeBannerAds NETWORK_INVALID_STATE") >= 2, 3000));
        banner.destory();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-large")
    public void aBannerOnATabletTooNarrowForItsSizesStillLoadsItsUnit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        SingleBanner banner = new SingleBanner.Builder(activity).setAdVendor(1).setAdUnitId("narrow")
                .setAdListener(listener).build();

        banner.preload();
        TestSupport.idle();
        assertEquals(List.of("loaded AdTypeBannerAds"), listener.events);
        banner.destory();
    }

    @Test
    public void aDfpRewardStaysReadyWhenPreloadedWhileLoadedAndAnAppContextLoadsNoAdColony() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SingleReward dfp = new SingleReward.Builder(activity).addAdID("DFP-ready_unit").build();
        dfp.preload();
        TestSupport.idle();
        // Preloading again once loaded sends no second request, and the reward stays ready.
        dfp.preload();
        TestSupport.idle();
        assertEquals(1, count("RewardedVideoAd", "loadAd ready_unit"));
        assertTrue(dfp.isPreloaded());

        // An AdColony reward built from the application context, not an activity, logs nothing for
        // its zone when preloaded.
        SingleReward adColony = new SingleReward.Builder(activity.getApplicationContext())
                .addAdID("ADCOLONY-app_context_zone").build();
        adColony.preload();
        TestSupport.idle();
        assertFalse(logged("AdColony", "app_context_zone"));
        dfp.destroy();
        adColony.destroy();
    }
}
