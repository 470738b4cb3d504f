/*
 * Replaces InterstitialAd.load through a Robolectric shadow, so every load answers with a ReadyAd
 * on the main looper. The tests then click image grids and play the full-screen callbacks by hand.
 * The shadow, ReadyAd and the tests share static state: loads counts load calls and shown collects
 * every ad whose show was called. The Images tab comes from AdsFlowTest's helpers and the Status
 * tab from MediaTestSupport.
 */
package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;

import com.brarifen.AppActivities.ImageViewerActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.deleted.ui.ImageStatusFragment;
import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

/**
 * The Images tab's fifth click with an interstitial ready (AdMob answering with an
 * ad, which the no-fill stand-in never does): the ad shows and the image opens once it closes.
 * The Status tab's image opens as well when its ad fails to show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsImagesReadyAdTest.FilledInterstitialLoad.class)
public class AdsImagesReadyAdTest {

    @Rule
    public final TestRule storage = MediaTestSupport.storage();

    /**
     * Static because the shadow's static load and ReadyAd have no link to a test instance. shown
     * is cleared before the clicks, while loads is only compared as a difference and never reset.
     */
    static final List<ReadyAd> shown = new ArrayList<>();
    static int loads;

    @Test
    public void fifthClickShowsTheAdAndOpensTheImageWhenItCloses() throws Exception {
        MainActivity main = AdsFlowTest.mainOnImagesTabWithOneImage();
        GridView grid = AdsFlowTest.imagesGrid(main);
        // Empties the intents started during setup, so each later read sees only a click's intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        shown.clear();
        // The first four clicks open the image at once and show no ad.
        for (int click = 1; click <= 4; click++) {
            grid.performItemClick(null, 0, 0);
            assertEquals(ImageViewerActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(0, shown.size());

        // The fifth click shows the ready ad and opens nothing yet: the image waits for the ad's
        // callback.
        grid.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, shown.size());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Taken before the dismissal, so the +1 afterwards proves the dismissal itself asked for
        // the next ad.
        int loadsBefore = loads;
        // The test plays the SDK's part by calling the callback the app registered on the ad.
        shown.get(0).callback.onAdDismissedFullScreenContent();
        idle();
        assertEquals(ImageViewerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("the next ad is asked for", loadsBefore + 1, loads);
    }

    @Test
    public void statusTabOpensTheImageWhenTheAdFailsToShow() throws Exception {
        MediaTestSupport.write(new File(StoragePaths.savedStatusesDir, "a.jpg"), 10, 0);
        MainActivity main = MediaTestSupport.openTab(1);
        GridView grid = MediaTestSupport.fragment(main.getSupportFragmentManager(), ImageStatusFragment.class)
                .getView().findViewById(R.id.grid_view);
        // Waits until the Status grid has listed the one written file before clicking.
        MediaTestSupport.await(() -> grid.getCount() == 1);
        shown.clear();
        for (int click = 1; click <= 5; click++) {
            grid.performItemClick(null, 0, 0);
        }
        // The first four clicks opened the image; these are drained so that after the failure only
        // the fifth click's intent remains.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        assertEquals(1, shown.size());
        int loadsBefore = loads;
        // A failure to show must still open the image and ask for another ad, just as a dismissal
        // does.
        shown.get(0).callback.onAdFailedToShowFullScreenContent(new AdError(0, "not shown", "test"));
        idle();
        assertEquals(ImageViewerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("the next ad is asked for", loadsBefore + 1, loads);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An AdMob interstitial that loaded; show() only records the call. */
    static class ReadyAd extends InterstitialAd {
        /**
         * Kept so the test can send the dismissal or show failure that the app's code waits for.
         */
        FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // Records the call and displays nothing, so no callback fires until the test sends
            // one.
            shown.add(this);
        }
    }

    /** Every interstitial load answers with a ready ad, later on the main looper as the SDK does. */
    @Implements(value = InterstitialAd.class, isInAndroidSdk = false)
    public static class FilledInterstitialLoad {
        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest adRequest,
                                   InterstitialAdLoadCallback loadCallback) {
            // Counts the call, then posts onAdLoaded instead of calling it directly, so the ad is
            // ready only once the main looper runs.
            loads++;
            new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new ReadyAd()));
        }
    }
}
