/*
 * Drives the main screen under Robolectric and checks ad traffic through static request counters
 * on the ad classes. Every test resets these counters first. The banner and interstitial tests
 * build MainActivity, drain the main looper and read the counts. The app-open test first puts the
 * process lifecycle back to a fresh background state by reflection, then foregrounds one screen
 * after another. The Images-tab helpers (one image written into the shared folder, and the grid
 * lookup) are package-visible so other ad tests reuse them.
 */
package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import com.brarifen.AdsHelper.AppOpenManager;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.deleted.ui.ImagesFragment;
import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

/** AdManager's AdMob-then-Unity fallbacks, app-open ads on foreground, the Images tab's fifth click. */
@RunWith(RobolectricTestRunner.class)
public class AdsFlowTest {

    /**
     * The counters are static and outlive each test, so each test resets them here and its
     * assertions count from zero.
     */
    @Before
    public void resetCounters() {
        BaseAdView.loadRequests = 0;
        BannerView.loadRequests = 0;
        InterstitialAd.loadRequests = 0;
        AppOpenAd.loadRequests = 0;
        UnityAds.loadRequests = 0;
        UnityAds.showRequests = 0;
    }

    @Test
    public void bannerAsksAdMobThenUnityAndStaysHidden() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so ad answers that arrive later have landed
        // before the asserts.
        idle();
        FrameLayout frame = main.findViewById(R.id.f_bannerad);
        // Exactly one request per network is expected. The frame then holds only the Unity
        // BannerView and stays hidden.
        assertEquals(1, BaseAdView.loadRequests);
        assertEquals(1, BannerView.loadRequests);
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof BannerView);
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void interstitialFallsBackToUnity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // AdManager loads both networks' interstitials (the tabs load their own AdMob ones too).
        assertTrue(InterstitialAd.loadRequests >= 1);
        assertEquals(1, UnityAds.loadRequests);
        ViewPager pager = main.findViewById(R.id.vp_pages);
        // The first page switch must show nothing, and the second is where the interstitial comes
        // due.
        pager.setCurrentItem(1);
        idle();
        assertEquals(0, UnityAds.showRequests);
        // Second page switch: the interstitial is due; AdMob had no fill, so Unity is shown.
        pager.setCurrentItem(2);
        idle();
        assertEquals(1, UnityAds.showRequests);
    }

    @Test
    public void appOpenAdIsAskedForOnForegroundExceptOverSplashAndSetup() throws Exception {
        // Must run before any activity is built, so that the first foregrounding starts from a
        // backgrounded process.
        freshProcessLifecycle();
        // Splash and setup screens ask for no app-open ad. The main screen asks once on each of
        // two separate foregroundings, since the helper sends the app back to the background after
        // every call.
        assertEquals(0, requestsWhenForegroundedOn(SplashActivity.class));
        assertEquals(0, requestsWhenForegroundedOn(StartupScreenActivity.class));
        assertEquals(1, requestsWhenForegroundedOn(MainActivity.class));
        assertEquals(1, requestsWhenForegroundedOn(MainActivity.class));
    }

    @Test
    public void imagesFifthClickStillOpensTheImage() throws Exception {
        MainActivity main = mainOnImagesTabWithOneImage();
        GridView grid = imagesGrid(main);
        assertEquals(1, grid.getAdapter().getCount());
        // Empties the intents started during setup, so each getNextStartedActivity in the loop
        // sees only what that click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // Zeroed after the screen's own ad loads, so the final sum counts only what the five
        // clicks did.
        InterstitialAd.loadRequests = 0;
        UnityAds.showRequests = 0;
        for (int click = 1; click <= 5; click++) {
            grid.performItemClick(null, 0, 0);
            idle();
            // Every click, the fifth included, must open the image viewer.
            assertEquals("click " + click, ImageViewerActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The fifth click tried the (unfilled) interstitial and started the count again.
        assertEquals(0, main.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).getInt("Value", -1));
        // A zero sum means the clicks neither asked for another AdMob interstitial nor fell back
        // to showing Unity's.
        assertEquals(0, InterstitialAd.loadRequests + UnityAds.showRequests);
    }

    /** One image in the app's images folder (storage outlives a test here), the main screen on its Images tab. */
    static MainActivity mainOnImagesTabWithOneImage() throws Exception {
        // The folder survives between tests, so it is created if missing (listFiles would
        // otherwise return null) and emptied, leaving exactly one file.
        StoragePaths.imagesDir.mkdirs();
        for (File f : StoragePaths.imagesDir.listFiles()) {
            f.delete();
        }
        try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.imagesDir, "a.jpg"))) {
            // One byte is enough; the file only has to exist and be listed as an image.
            out.write(1);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the folder listing runs at once
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vp_pages)).setCurrentItem(2);
        // Lets the tab switch and the folder listing finish before the grid is read.
        idle();
        return main;
    }

    static GridView imagesGrid(MainActivity main) {
        // Only top-level fragments are searched; a missing Images tab fails the test instead of
        // returning null.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImagesFragment) {
                return f.getView().findViewById(R.id.grid_view);
            }
        }
        throw new AssertionError("no Images tab");
    }

    /** Starts a new activity from the background, sends the app back; the app-open requests made. */
    private static int requestsWhenForegroundedOn(Class<? extends Activity> screen) {
        // Zeroed per screen, so the returned count belongs to this screen alone.
        AppOpenAd.loadRequests = 0;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // Read right after setup, before the app goes back to the background, so only this
        // foregrounding is counted.
        int requests = AppOpenAd.loadRequests;
        controller.pause().stop();
        // ProcessLifecycleOwner sends ON_STOP 700 ms after the last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return requests;
    }

    /**
     * A new process as the system starts it: Robolectric keeps the ProcessLifecycleOwner singleton
     * across tests, so put it back in the background observed only by this test's app, then create
     * the manifest's lifecycle-process provider (Robolectric installs no providers by itself).
     */
    @SuppressWarnings("unchecked")
    private static void freshProcessLifecycle() throws Exception {
        // Zero started and resumed counters, with both sent flags set, make the owner treat the
        // process as backgrounded, so the next started activity sends ON_START.
        Object owner = ProcessLifecycleOwner.get();
        field(owner, "mStartedCounter").setInt(owner, 0);
        field(owner, "mResumedCounter").setInt(owner, 0);
        field(owner, "mPauseSent").setBoolean(owner, true);
        field(owner, "mStopSent").setBoolean(owner, true);
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // CREATED is the state the process lifecycle holds while in the background.
        registry.setCurrentState(Lifecycle.State.CREATED);
        // AppOpenManager observers that belong to earlier tests' application objects would also
        // react to ON_START and add requests. They are collected first and removed after the loop,
        // so the observer map is not changed while it is being iterated.
        List<LifecycleObserver> stale = new ArrayList<>();
        for (Map.Entry<LifecycleObserver, ?> e
                : (Iterable<Map.Entry<LifecycleObserver, ?>>) field(registry, "mObserverMap").get(registry)) {
            Object key = e.getKey();
            if (key instanceof AppOpenManager
                    && field(key, "application").get(key) != RuntimeEnvironment.getApplication()) {
                stale.add(e.getKey());
            }
        }
        for (LifecycleObserver o : stale) {
            registry.removeObserver(o);
        }
        Context app = RuntimeEnvironment.getApplication();
        // Looks up the manifest provider whose authority is the package name plus
        // ".lifecycle-process" and creates it, so its onCreate runs as on a real process start.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".lifecycle-process", 0);
        Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // Only fields declared on the object's own runtime class are found; a field inherited from
        // a superclass would throw NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle() {
        // Runs only the tasks due now without moving the clock. Delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
