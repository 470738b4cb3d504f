/*
 * Exercises MainActivity as a whole. Each test builds it with start() and drains the main looper.
 * It then drives the tab layout, navigation drawer, back key and fingerprint overlay, and checks
 * static pagers, views, started intents, dialogs and toasts. click() pops started activities from
 * the shadow's queue, the fingerprint shadow reports failure or success on demand, and
 * idle(millis) advances the clock for steps that act after a delay.
 */
package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.deleted.ui.TextStatusFragment;
import app.util.AppUtils;
import the.hexcoders.whatsdelete.pro.R;

/** The main screen's tabs, drawer, first run, back, fingerprint lock and ChatSyncHelper. */
@RunWith(RobolectricTestRunner.class)
public class ShellMainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long howItWorksShown() {
        // Counts every dialog with the how-it-works title shown during the test, so a repeated
        // showing would add to the count.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> "How it Works?".equals(String.valueOf(shadowOf(d).getTitle()))).count();
    }

    @Test
    public void firstStartShowsHowItWorksOnceAsksForRebindAndSettingsIconOpensSettings() {
        MainActivity main = start();
        // The first start also asks the system once to rebind the notification listener.
        assertEquals(1, howItWorksShown());
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
        assertEquals(View.GONE, main.findViewById(R.id.ll_fingerprint).getVisibility()); // no lock set
        main.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A second, new activity must not show the dialog again, so the count stays at 1.
        start();
        assertEquals(1, howItWorksShown());
    }

    @Test
    public void tabsSwitchPagesAndSubTabRows() {
        MainActivity main = start();
        View text = main.findViewById(R.id.tbl_pages_text), status = main.findViewById(R.id.tbl_pages_status);
        // Each triple is the page, then the expected visibility of the text sub-tab row and of the
        // status sub-tab row: page 1 shows only status, page 4 neither, page 0 only text.
        for (int[] t : new int[][]{{1, View.GONE, View.VISIBLE}, {4, View.GONE, View.GONE}, {0, View.VISIBLE, View.GONE}}) {
            MainActivity.tabLayout.getTabAt(t[0]).select();
            idle();
            assertEquals(t[0], MainActivity.viewPager.getCurrentItem());
            assertEquals(t[1], text.getVisibility());
            assertEquals(t[2], status.getVisibility());
            TextView label = MainActivity.tabLayout.getTabAt(t[0]).getCustomView().findViewById(R.id.txt_view_round);
            assertEquals(Color.WHITE, label.getCurrentTextColor());
        }
        TextView unselected = MainActivity.tabLayout.getTabAt(4).getCustomView().findViewById(R.id.txt_view_round);
        // The loop ends on page 0, so page 4's label is no longer white.
        assertTrue(Color.WHITE != unselected.getCurrentTextColor());
    }

    private View row(MainActivity main, int item, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Drawer rows are views inside the action view of menu item number item, not menu items
        // themselves.
        return nav.getMenu().getItem(item).getActionView().findViewById(id);
    }

    private Intent click(MainActivity main, View row) {
        row.performClick();
        idle();
        // Returns and removes the next started activity, or null if the click started none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerRowsOpenTabsScreensShareAndLinks() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation leaves the drawer open at once, with no frames to run.
        drawer.openDrawer(GravityCompat.START, false);
        row(main, 0, R.id.rl_document).performClick();
        // Rows of the first group switch the main pager: the document row to page 6 and the status
        // row to page 1.
        assertEquals(6, MainActivity.viewPager.getCurrentItem());
        row(main, 0, R.id.rl_status).performClick();
        assertEquals(1, MainActivity.viewPager.getCurrentItem());

        assertEquals(AppListActivity.class.getName(), click(main, row(main, 1, R.id.rl_share)).getComponent().getClassName());
        Intent share = click(main, row(main, 3, R.id.rl_share));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text contains id= followed by the app's package name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("id=the.hexcoders.whatsdelete.pro"));

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ll_header);
        View[] links = {header, row(main, 1, R.id.rl_policy), row(main, 2, R.id.insta_saver_layout),
                row(main, 2, R.id.blue_tick_layout), row(main, 3, R.id.rl_aboutus), row(main, 3, R.id.rl_rate),
                row(main, 3, R.id.rl_policy)};
        for (View link : links) {
            Intent view = click(main, link);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The data string is the failure message, so a wrong link is named in the report.
            assertTrue(view.getDataString(), view.getDataString().startsWith("http"));
        }

        // With checking on, starting an activity that nothing resolves fails, and every link must
        // answer with the toast below instead.
        shadowOf(app).checkActivities(true); // no browser, no store: nothing can open the links
        for (View link : links) {
            // Resetting the toasts makes each assertion see only this click's toast.
            ShadowToast.reset();
            link.performClick();
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        }
        shadowOf(app).checkActivities(false);

        Intent setup = click(main, row(main, 1, R.id.rl_aboutus));
        assertEquals(StartupScreenActivity.class.getName(), setup.getComponent().getClassName());
        // The intent carries From_Main_Activity set to 999, and the main screen finishes itself.
        assertEquals(999, setup.getIntExtra("From_Main_Activity", 0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesDrawerThenReturnsToFirstTabThenLeaves() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Both the main pager and the inner text-status pager leave their first page, so the
        // second back press has to reset both.
        MainActivity.viewPager.setCurrentItem(3);
        TextStatusFragment.viewPager.setCurrentItem(1);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first press only closes the drawer, and closing is animated.
        main.onBackPressed();
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) { // let the closing slide run its frames
            idle(100);
            // Drawing the decor view drives the drawer's computeScroll, which advances the slide;
            // the 100 ms idles move the clock between frames.
            root.draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        main.onBackPressed();
        // The second press returns both pagers to page 0 and keeps the activity.
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals(0, TextStatusFragment.viewPager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // Back finishes the screen only once it is on the first page with the drawer closed.
        assertTrue(main.isFinishing());
    }

    @Test
    public void fingerprintLockOverlayStaysOnFailureAndGoesAfterSuccess() {
        // The btnfingerdata preference checked9, together with the lock-screen flag, shows the
        // overlay at start.
        app.getSharedPreferences("btnfingerdata", 0).edit().putBoolean("checked9", true).apply();
        AppUtils.setLockScreenEnabled(app, true);
        MainActivity main = start();
        View overlay = main.findViewById(R.id.ll_fingerprint);
        TextView title = main.findViewById(R.id.tv_fingerprint);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));

        fm.authenticationFails();
        // 600 ms lets delayed updates after the failure run; the title reads Failed and the
        // overlay stays.
        idle(600);
        assertEquals("Failed", title.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        fm.authenticationSucceeds();
        assertEquals("Successfully", title.getText().toString());
        idle(400);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(150);
        // The overlay goes between 400 and 550 ms after success, and the lock-screen flag is
        // cleared with it.
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(AppUtils.isLockScreenEnabled(app));
    }
}
