/*
 * Clicks the purchase icon and the drawer's purchase row on the main screen. Static counters on
 * the billing and ad classes show what each billing answer changes. A static switch on
 * BillingClient decides whether the flow ends paid, so it is set back after every test. Ads are
 * checked through page switches, because the main screen's first interstitial comes due on the
 * second switch.
 */
package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.MediaFiles;
import the.hexcoders.whatsdelete.pro.R;

/** The purchase icon and the drawer's purchase row against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsPurchaseTest {

    @Before
    public void resetCounters() {
        // Static counters carry over from earlier tests, so they are zeroed before each test.
        BillingClient.billingFlowLaunches = 0;
        UnityAds.showRequests = 0;
    }

    @After
    public void unpaidAgain() {
        // Runs even when the test fails, so later tests never start with billing answering paid.
        BillingClient.setStandInAnswersPaid(false);
    }

    @Test
    public void unpaidChangesNothingAndPaidEndsTheAds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View icon = main.findViewById(R.id.iv_purchase);
        View row = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.rl_purchase);
        View banner = main.findViewById(R.id.f_bannerad);

        // The stand-in answers unpaid: the flow runs, nothing changes, the interstitial still comes
        // on the second page switch.
        icon.performClick();
        idle();
        assertEquals(1, BillingClient.billingFlowLaunches);
        // An unpaid answer leaves the stored purchase state as the empty string, and the icon and
        // row stay visible.
        assertEquals("", MediaFiles.getPurchaseState(main));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.VISIBLE, row.getVisibility());
        switchPages(main);
        // One Unity show proves the interstitial still runs after an unpaid purchase.
        assertEquals(1, UnityAds.showRequests);

        // The test's own call makes it answer paid; bought through the drawer row.
        BillingClient.setStandInAnswersPaid(true);
        banner.setVisibility(View.VISIBLE); // as if a banner had loaded
        row.performClick();
        idle();
        // Second launch overall, because the first came from the icon.
        assertEquals(2, BillingClient.billingFlowLaunches);
        assertEquals("Purchased", MediaFiles.getPurchaseState(main));
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, row.getVisibility());
        // The purchase hides the banner frame that was made visible just above.
        assertEquals(View.GONE, banner.getVisibility());

        // No ad is requested any more: not on this screen, nor on the next main screen.
        BaseAdView.loadRequests = 0;
        BannerView.loadRequests = 0;
        InterstitialAd.loadRequests = 0;
        UnityAds.loadRequests = 0;
        UnityAds.showRequests = 0;
        // i % 2 + 3 alternates pages 3 and 4, so each of the nine calls really changes the page.
        for (int i = 0; i < 9; i++) {
            ((ViewPager) main.findViewById(R.id.vp_pages)).setCurrentItem(i % 2 + 3);
        }
        // A new main screen must read the stored purchase and request no ads either.
        switchPages(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(0, BaseAdView.loadRequests + BannerView.loadRequests + InterstitialAd.loadRequests
                + UnityAds.loadRequests + UnityAds.showRequests);
    }

    /** Two page switches: the first interstitial of the main screen is due on the second. */
    private static void switchPages(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.vp_pages);
        pager.setCurrentItem(1);
        // No idle between the two switches, so both happen before any posted task runs.
        pager.setCurrentItem(2);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
