package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Issue 6 job 1: the splash's consent check, its ad request and how it leaves (with and without a purchase). */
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
    }

    @Test
    public void consentLetsAdsBeRequestedAndNoFillNavigatesAtOnce() {
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, UserMessagingPlatform.consentFormRequests);
        // Both consent paths pass (canRequestAds at once and after the form): one SDK start, two loads.
        assertEquals(1, MobileAds.initializeCalls);
        assertEquals(2, InterstitialAd.loadRequests);
        // No fill: the splash leaves long before its 4 s timeout, to the setup pages (nothing granted).
        Intent next = splash.getNextStartedActivity();
        assertEquals(StartupScreenActivity.class.getName(), next.getComponent().getClassName());
        // Two failed loads and two timeouts, still one screen opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(splash.getNextStartedActivity());
    }

    @Test
    public void boughtUserSeesNoAdAndLeavesByTheTimeout() {
        // As PurchaseManager stores a bought purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences("check_Purchased", Context.MODE_PRIVATE)
                .edit().putString("Value", "Purchased").commit();
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(splash.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(StartupScreenActivity.class.getName(),
                splash.getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, InterstitialAd.loadRequests);
        assertEquals(0, UnityAds.loadRequests + UnityAds.showRequests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(splash.getNextStartedActivity());
    }
}
