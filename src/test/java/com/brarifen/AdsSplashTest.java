/*
 * Builds SplashActivity under Robolectric with static knobs on the consent and ad classes
 * (canRequestAds, updateError, fill) and counters of their calls. It then moves the main-looper
 * clock forward to see which screen the splash starts, and when. setUp zeroes the counters and
 * turns animations off; tearDown restores the knobs, so each test starts with consent granted and
 * no fill. LoadedAd lets a test play the SDK's part by calling the stored full-screen callback
 * itself.
 */
package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The splash's consent check, its ad request and how it leaves (with and without a purchase). */
@RunWith(RobolectricTestRunner.class)
public class AdsSplashTest {

    @Before
    public void setUp() {
        // Animations off, as for UI tests: otherwise Robolectric's setup() plays the splash's 4 s
        // progress animation to its end and the clock passes the timeout before the test looks.
        ValueAnimator.setDurationScale(0f);
        MobileAds.initializeCalls = 0;
        InterstitialAd.loadRequests = 0;
        UnityAds.loadRequests = 0;
        UnityAds.showRequests = 0;
        UserMessagingPlatform.consentFormRequests = 0;
    }

    @After
    public void tearDown() {
        ValueAnimator.setDurationScale(1f);
        // These knobs are static and are changed by single tests. They are reset here so later
        // tests see the defaults again.
        InterstitialAd.fill = null;
        UserMessagingPlatform.canRequestAds = true;
        UserMessagingPlatform.updateError = null;
    }

    @Test
    public void consentLetsAdsBeRequestedAndNoFillNavigatesAtOnce() {
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // 500 ms is far below the 4 s timeout, so any screen started by then came from the failed
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, UserMessagingPlatform.consentFormRequests);
        // Both consent paths pass (canRequestAds at once and after the form): the flow runs once.
        assertEquals(1, MobileAds.initializeCalls);
        assertEquals(1, InterstitialAd.loadRequests);
        // No fill: the splash leaves long before its 4 s timeout, to the setup pages (nothing granted).
        Intent next = splash.getNextStartedActivity();
        assertEquals(StartupScreenActivity.class.getName(), next.getComponent().getClassName());
        // The failed load and the timeout, still one screen opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds pass the timeout. A null here means neither the late timeout nor the
        // load started a second screen.
        assertNull(splash.getNextStartedActivity());
    }

    @Test
    public void boughtUserSeesNoAdAndLeavesByTheTimeout() {
        // As PurchaseManager stores a bought purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences("check_Purchased", Context.MODE_PRIVATE)
                .edit().putString("Value", "Purchased").commit();
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());

        // Nothing is started at 3900 ms but a screen is started by 4200 ms, which places the
        // timeout between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(splash.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(StartupScreenActivity.class.getName(),
                splash.getNextStartedActivity().getComponent().getClassName());
        // A stored "Purchased" value skips both ad networks entirely.
        assertEquals(0, InterstitialAd.loadRequests);
        assertEquals(0, UnityAds.loadRequests + UnityAds.showRequests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After leaving by the timeout, nothing else is started later.
        assertNull(splash.getNextStartedActivity());
    }

    /** An interstitial that loads; show only counts, the test plays the SDK's callbacks. */
    static class LoadedAd extends InterstitialAd {
        FullScreenContentCallback callback;
        /**
         * Counts show calls, so a test can tell whether the splash showed the ad and when.
         */
        int shows;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shows++;
        }
    }

    /**
     * Returns null instead of throwing when nothing was started, so assertEquals reports the
     * mismatch.
     */
    private static String nextScreen(ShadowActivity splash) {
        Intent next = splash.getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aLoadedAdLeadsOnAfterItFailsToShowOrOnceTheSplashResumes() {
        LoadedAd ad = new LoadedAd();
        // The next load answers with this ad, whose show is only counted.
        InterstitialAd.fill = ad;
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, ad.shows);
        // The test sends the show failure, and the splash must still move on to the setup screen.
        ad.callback.onAdFailedToShowFullScreenContent(new com.google.android.gms.ads.AdError(1, "not shown", "test"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(StartupScreenActivity.class.getName(), nextScreen(splash));

        // The ad loads while the user is away: it is kept, and shown when the splash comes back.
        ad = new LoadedAd();
        InterstitialAd.fill = ad;
        // Paused before the load's answer can arrive, so the ad loads while the splash is not in
        // the foreground.
        ActivityController<SplashActivity> away = Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Even after 5 s the paused splash has not shown the ad.
        assertEquals(0, ad.shows);
        // Resuming shows the kept ad at once, with no idle needed before the check.
        away.resume();
        assertEquals(1, ad.shows);
        // Dismissing the ad then leads on to the setup screen.
        ad.callback.onAdDismissedFullScreenContent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(StartupScreenActivity.class.getName(), nextScreen(shadowOf(away.get())));
    }

    @Test
    public void withoutAdConsentOrConsentInfoTheSplashLeavesWithNoAd() {
        // Consent gathered, ads not allowed.
        UserMessagingPlatform.canRequestAds = false;
        // With ads not allowed, the splash still starts the setup screen within 500 ms.
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(StartupScreenActivity.class.getName(), nextScreen(splash));

        // First start offline: the consent update fails.
        UserMessagingPlatform.updateError = new FormError(2, "offline");
        // A consent update error also leads on to the setup screen.
        splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(StartupScreenActivity.class.getName(), nextScreen(splash));
        // Counters were reset once in setUp, so this zero covers both starts in this test.
        assertEquals(0, InterstitialAd.loadRequests + UnityAds.loadRequests);
    }
}
