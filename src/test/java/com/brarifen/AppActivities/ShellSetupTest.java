/*
 * Walks StartupScreenActivity's setup pager and the AppListActivity it leads to under Robolectric.
 * start builds the activity and drains the main looper; page finds the attached fragment of a
 * type, and next clicks that page's iv_next. The tests then read the static viewPager's position,
 * started intents, permission requests, dialogs and stored preferences. System answers are
 * simulated: pause and resume mimic returning from a settings screen, and grantRequested answers
 * permission requests. install adds packages to the shadow package manager, and a shadow storage
 * volume and a secure setting supply the remaining device state.
 */
package com.brarifen.AppActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import app.deleted.ui.BatteryOptimizationFragment;
import app.deleted.ui.MediaPermissionFragment;
import app.deleted.ui.NotificationAccessFragment;
import app.deleted.ui.StorageAccessFragment;
import app.util.AppUtils;
import the.hexcoders.whatsdelete.pro.R;

/** The four setup pages (each moved by its next button) and the app list they lead to. */
@RunWith(RobolectricTestRunner.class)
public class ShellSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the controller rather than the activity so tests can drive pause, resume and result
     * delivery.
     */
    private ActivityController<StartupScreenActivity> start() {
        ActivityController<StartupScreenActivity> c = Robolectric.buildActivity(StartupScreenActivity.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the fragments attached to the activity's support fragment manager and fails the
     * test with the simple class name when none matches.
     */
    private <T extends Fragment> T page(Activity a, Class<T> type) {
        for (Fragment f : ((StartupScreenActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private void next(Activity a, Class<? extends Fragment> type) {
        page(a, type).requireView().findViewById(R.id.iv_next).performClick();
        idle();
    }

    @Test
    public void batteryPageAsksForExemptionThenMovesOn() {
        var c = start();
        next(c.get(), BatteryOptimizationFragment.class);
        // The exemption request is a system settings intent whose data is a package: URI for this
        // app. Action and data are joined into one string so a mismatch shows both.
        Intent asked = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:" + app.getPackageName(),
                asked.getAction() + " " + asked.getDataString());
        // The pager stays on the battery page until the activity resumes after the request, then
        // moves to page 1.
        assertEquals(0, StartupScreenActivity.viewPager.getCurrentItem());
        c.pause().resume(); // back from the system dialog
        assertEquals(1, StartupScreenActivity.viewPager.getCurrentItem());
    }

    /** Answers the pending permission request as the system does, granting everything. */
    private void grantRequested(Activity a) {
        // Grants the permissions of the last request to the shadow application, then replays the
        // callback with a results array of zeros. Zero is PERMISSION_GRANTED, so every entry reads
        // as granted.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        shadowOf(app).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        idle();
    }

    @Test
    public void mediaPageAsksForPermissionsAndGoesToFolderPageOnlyWithWhatsApp() {
        var c = start();
        next(c.get(), MediaPermissionFragment.class);
        assertEquals(android.Manifest.permission.READ_MEDIA_IMAGES,
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // With no messaging package installed, granting skips the folder page: the pager lands on
        // page 3 and the skip flag is set.
        grantRequested(c.get());
        assertEquals(3, StartupScreenActivity.viewPager.getCurrentItem());
        assertTrue(AppUtils.isWaDirPermSkipped(app));

        // The second run resets the skip flag and undoes the earlier image grant, so the request
        // is made again with the package now installed. This time the pager stops at page 2, the
        // folder page.
        AppUtils.setWaDirPermSkipped(app, false);
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        install("com.whatsapp", "WhatsApp", 0);
        c = start();
        next(c.get(), MediaPermissionFragment.class);
        grantRequested(c.get());
        assertEquals(2, StartupScreenActivity.viewPager.getCurrentItem());
        assertFalse(AppUtils.isWaDirPermSkipped(app));
    }

    @Test
    public void mediaPageAsksAgainWhenImagesAreGrantedButAudioIsNot() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        var c = start();
        next(c.get(), MediaPermissionFragment.class);
        // Even with images already granted the page still makes a request, and its third entry is
        // READ_MEDIA_AUDIO.
        assertEquals(android.Manifest.permission.READ_MEDIA_AUDIO,
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[2]);
        grantRequested(c.get());
        assertEquals(3, StartupScreenActivity.viewPager.getCurrentItem());
    }

    @Test
    public void folderRowOpensTreePickerBelowAndroid10Too() {
        install("com.whatsapp", "WhatsApp", 0);
        var c = start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to Android 9 only for the click and restored in finally, so the
        // change cannot outlive it even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            page(c.get(), StorageAccessFragment.class).requireView().findViewById(R.id.rl_Whatsapp).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // peek leaves the started intent in place; the check is that below Android 10 the row
        // still opens the document-tree picker.
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).peekNextStartedActivityForResult();
        assertTrue(picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction()));
    }

    @Test
    public void folderPageOpensTreePickerPerWhatsAppKeepsGrantOrSkips() {
        // Registers a mounted, primary, emulated volume at the external storage directory with the
        // storage manager, so the folder page has a primary volume to work with.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated;0", Environment.getExternalStorageDirectory(),
                "Internal", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        // Only the .w4b package is installed, so its row is usable and the other package's row is
        // not shown.
        install("com.whatsapp.w4b", "WhatsApp Business", 0);
        var c = start();
        StorageAccessFragment folder = page(c.get(), StorageAccessFragment.class);
        assertFalse(folder.requireView().findViewById(R.id.rl_Whatsapp).isShown());

        folder.requireView().findViewById(R.id.rl_WB).performClick();
        Intent picker = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree URI under the primary volume comes back with a read grant, as a picker returns
        // it. After resume the page stores its string under the package and relabels btn_wb as
        // ALLOWED.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWhatsApp%20Business%2FMedia");
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        c.pause().resume();
        assertEquals(tree.toString(), AppUtils.getWaDirPref(app, "com.whatsapp.w4b"));
        assertEquals("ALLOWED", ((TextView) folder.requireView().findViewById(R.id.btn_wb)).getText().toString());

        next(c.get(), StorageAccessFragment.class); // no tree yet for WhatsApp: warning first
        // The negative button sets the skip flag and moves the pager to page 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Not Now"
        idle();
        assertTrue(AppUtils.isWaDirPermSkipped(app));
        assertEquals(3, StartupScreenActivity.viewPager.getCurrentItem());
    }

    @Test
    public void notificationPageAsksForListenerAccessThenOpensAppList() {
        var c = start();
        next(c.get(), NotificationAccessFragment.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The listener explanation dialog comes first; only its positive button opens the
        // notification listener settings screen.
        assertEquals("Notification Listener Service", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(c.get()).getNextStartedActivity().getAction());

        // Writes the enabled-listeners secure setting as package/class for NotiService_Sticky, the
        // flattened component form, so the activity finds access granted on resume.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.brarifen.NotiService.NotiService_Sticky");
        c.pause().resume(); // back from the system settings
        Intent list = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
        // With access granted, resuming starts AppListActivity with From_Main_Activity set to 1000
        // and finishes the setup screen.
        assertEquals(1000, list.getIntExtra("From_Main_Activity", 0));
        assertTrue(c.get().isFinishing());
    }

    /**
     * Registers a package with the shadow package manager. The label goes in nonLocalizedLabel,
     * which the platform returns as the app label, and flags decides whether it counts as a system
     * app.
     */
    private void install(String pkg, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the call
     * on it then throws, so every tested row must fit on screen.
     */
    private View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp") // room for every row
    public void appListPutsMessagingAppsFirstAndSwitchesStoreTheSelection() {
        // Two labels are styled text, as apps may give, not plain strings.
        SpannableString notesLabel = new SpannableString("Notes");
        notesLabel.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5, 0);
        SpannableString cameraLabel = new SpannableString("Camera");
        cameraLabel.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 6, 0);
        // Notes and Camera carry styled labels. Camera and Hidden Service are both flagged as
        // system apps, yet only Camera is listed.
        install("com.aaa.notes", notesLabel, 0);
        install("com.android.camera", cameraLabel, ApplicationInfo.FLAG_SYSTEM);
        install("com.android.hidden", "Hidden Service", ApplicationInfo.FLAG_SYSTEM);
        install("com.instagram.android", "Instagram", 0);
        install("com.facebook.orca", "Messenger", 0);
        install("com.facebook.katana", "Facebook", 0);
        install("org.telegram.messenger", "Telegram", 0);
        install("com.whatsapp.w4b", "WhatsApp Business", 0);
        install("com.whatsapp", "WhatsApp", 0);
        // Runs AsyncTask work inline so the app list has loaded by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class,
                new Intent(app, AppListActivity.class).putExtra("From_Main_Activity", 1000)).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_list_apps);
        assertEquals(8, list.getAdapter().getItemCount()); // not this app, not the unlisted system app
        // Messaging packages come first in this fixed order, and the other two apps take rows 6
        // and 7.
        String[] first = {"WhatsApp", "WhatsApp Business", "Telegram", "Facebook", "Messenger", "Instagram"};
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], ((TextView) row(list, i).findViewById(R.id.tv_app_name)).getText().toString());
        }

        // Locked apps are kept as one string under pkgName, so membership is tested with contains.
        SharedPreferences locked = app.getSharedPreferences("lockedApps", 0);
        SwitchCompat notes = row(list, 6).findViewById(R.id.switch1);
        assertFalse(notes.isChecked());
        notes.performClick();
        assertTrue(locked.getString("pkgName", "").contains("com.aaa.notes"));
        // Rows are fetched again after idle so each click acts on the view as currently bound.
        idle();
        row(list, 6).findViewById(R.id.switch1).performClick();
        assertFalse(locked.getString("pkgName", "").contains("com.aaa.notes"));
        // WhatsApp (locked on first show) is a prefix of WhatsApp Business: each keeps its own state.
        idle();
        // contains on the stored string cannot separate these two packages, so their switches are
        // checked instead: after toggling both, row 0 is off and row 1 is on.
        assertFalse(((SwitchCompat) row(list, 1).findViewById(R.id.switch1)).isChecked());
        row(list, 1).findViewById(R.id.switch1).performClick();
        idle();
        row(list, 0).findViewById(R.id.switch1).performClick();
        idle();
        assertFalse(((SwitchCompat) row(list, 0).findViewById(R.id.switch1)).isChecked());
        assertTrue(((SwitchCompat) row(list, 1).findViewById(R.id.switch1)).isChecked());
        assertTrue(locked.getString("pkgName", "").contains("com.whatsapp.w4b"));

        SwitchCompat all = activity.findViewById(R.id.btnallapps);
        // The all-apps switch stores checked_1 in active_All_Apps and adds every listed package,
        // non-messaging ones included, which turns on the last row too. A second click removes
        // them again.
        all.performClick();
        idle();
        assertTrue(app.getSharedPreferences("active_All_Apps", 0).getBoolean("checked_1", false));
        for (String pkg : new String[]{"com.aaa.notes", "com.android.camera", "org.telegram.messenger", "com.instagram.android"}) {
            assertTrue(pkg, locked.getString("pkgName", "").contains(pkg));
        }
        assertTrue(((SwitchCompat) row(list, 7).findViewById(R.id.switch1)).isChecked());
        all.performClick();
        idle();
        assertFalse(locked.getString("pkgName", "").contains("com.aaa.notes"));
        assertFalse(locked.getString("pkgName", "").contains("org.telegram.messenger"));

        // Next leaves the list for MainActivity and finishes this screen.
        activity.findViewById(R.id.iv_next).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
