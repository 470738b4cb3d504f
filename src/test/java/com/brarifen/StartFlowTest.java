/*
 * Checks where the splash screen sends the user under two setups. runSplash builds SplashActivity,
 * advances five seconds of main-looper time, takes the intent the splash started and requires the
 * splash to be finishing. With nothing granted, the next screen is StartupScreenActivity. Once two
 * media permissions, the notification listener setting and the flag from setWaDirPermSkipped are
 * all in place, it is MainActivity, whose tab strip must hold seven titled tabs in order.
 */
package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.util.AppUtils;

/** Where the splash flow ends, and the main screen's tab strip. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private Intent runSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Five seconds of virtual time pass instantly and run every task posted within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Robolectric records the started intent without starting the activity, so callers build
        // the next screen themselves.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void withNothingGrantedSplashOpensSetupPages() {
        assertEquals(StartupScreenActivity.class.getName(), runSplash().getComponent().getClassName());
    }

    @Test
    public void withEverythingInPlaceSplashOpensMainScreenWithSevenTabs() {
        Application app = RuntimeEnvironment.getApplication();
        // Only these two permissions are granted; every other one stays denied in the shadow
        // application.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        // The secure setting lists enabled listeners as package/class names; setting it to this
        // one entry makes the app's notification service count as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.brarifen.NotiService.NotiService_Sticky");
        AppUtils.setWaDirPermSkipped(app, true);

        Intent next = runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the splash's own intent, so any extras the splash added reach MainActivity.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        String[] titles = {"Chat", "Status", "Images", "Video", "Voice", "Audio", "Document"};
        // tabLayout is a static field read after setup; its tab count and titles must match the
        // array exactly.
        assertEquals(titles.length, MainActivity.tabLayout.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], MainActivity.tabLayout.getTabAt(i).getText().toString());
        }
    }
}
