/*
 * Exercises SettingActivity under Robolectric by building a fresh activity per check and clicking
 * its switches, rows and dialog buttons. Each test then reads back the SharedPreferences files,
 * label colours, AppCompat night mode, consent form counter, chat database and broadcasts. Dialog
 * answers go through press, which clicks a button on the latest AlertDialog and then drains the
 * main looper so work posted by the click has run before assertions.
 */
package com.brarifen.AppActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ump.UserMessagingPlatform;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.util.AppUtils;
import database.ChatDatabase;
import the.hexcoders.whatsdelete.pro.R;

/** SettingActivity's switches, duplication, fingerprint, theme, consent row and clear-all. */
@RunWith(RobolectricTestRunner.class)
public class ShellSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity start() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Runs every task queued on the main looper, including work posted by clicks and dialogs.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void mediaSwitchesStoreTheirFlagAndRecolourTheirLabel() {
        SettingActivity a = start();
        int on = ContextCompat.getColor(a, R.color.textColorDarkHeader), off = ContextCompat.getColor(a, R.color.textColorDarkInside);
        // Each row holds the switch id, the preferences file, the boolean key and the label id;
        // the six media kinds each have their own file and key.
        Object[][] rows = {{R.id.btnimage, "btnimage", "checked1", R.id.tv_whatsapp}, {R.id.btnvideo, "btnvideo", "checked2", R.id.tv_WB},
                {R.id.btnaudio, "btnaudio", "checked3", R.id.tv_aud}, {R.id.btndocument, "btndocument", "checked4", R.id.tv_doc},
                {R.id.btnvoice, "btnvoice", "checked5", R.id.tv_vn}, {R.id.btnstatus, "btnstatus", "checked6", R.id.tv_status}};
        for (Object[] row : rows) {
            SwitchCompat sw = a.findViewById((Integer) row[0]);
            TextView label = a.findViewById((Integer) row[3]);
            SharedPreferences prefs = app.getSharedPreferences((String) row[1], 0);
            assertTrue(sw.isChecked()); // on until turned off
            sw.performClick();
            // The default of true means only a stored false passes here, and the default of false
            // below means only a stored true passes, so each click is shown to write.
            assertFalse(prefs.getBoolean((String) row[2], true));
            // Off dims the label to textColorDarkInside, and on restores textColorDarkHeader.
            assertEquals(off, label.getCurrentTextColor());
            sw.performClick();
            assertTrue(prefs.getBoolean((String) row[2], false));
            assertEquals(on, label.getCurrentTextColor());
        }
    }

    @Test
    public void duplicationIsStoredOnlyAfterOk() {
        SettingActivity a = start();
        SwitchCompat dup = a.findViewById(R.id.toggle_duplication);
        SharedPreferences prefs = app.getSharedPreferences("btncheckbox", 0);
        // Turning duplication on first opens a confirmation dialog; checked7 is not written until
        // a button is pressed.
        dup.performClick();
        assertFalse(prefs.contains("checked7"));
        // Cancel unchecks the switch again and writes false, so the key now exists.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dup.isChecked());
        assertFalse(prefs.getBoolean("checked7", true));
        dup.performClick();
        // OK keeps the switch on, writes true and recolours the tv_dup label.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dup.isChecked());
        assertTrue(prefs.getBoolean("checked7", false));
        assertEquals(ContextCompat.getColor(a, R.color.textColorDarkHeader), ((TextView) a.findViewById(R.id.tv_dup)).getCurrentTextColor());
    }

    @Test
    public void fingerprintSwitchEnrolsThroughBiometricPrompt() {
        // The fingerprint row shows only when the sensor reports hardware. The flag takes effect
        // in a newly started activity, so a second one is built after setting it.
        assertEquals(View.GONE, start().findViewById(R.id.rl_fingerprint).getVisibility()); // no sensor
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        SettingActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_fingerprint).getVisibility());
        SwitchCompat sw = a.findViewById(R.id.toggle_fingerprint);
        SharedPreferences prefs = app.getSharedPreferences("btnfingerdata", 0);

        sw.performClick();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(prefs.getBoolean("checked9", false)); // nothing stored while the prompt is open
        // Succeeding in the prompt is what writes checked9 and leaves the switch on.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(prefs.getBoolean("checked9", false));
        assertTrue(sw.isChecked());

        sw.performClick(); // turning it off needs no prompt
        assertFalse(prefs.getBoolean("checked9", true));
        assertFalse(sw.isChecked());
    }

    @Test
    public void themeDialogStoresAndAppliesTheChoice() throws Exception {
        // Robolectric leaves earlier tests' activities registered with AppCompat, and a night-mode
        // change would recreate those too: forget them.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        int[] modes = {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        // choice is the list index, running 2, 1, 0. modes[2 - choice] maps index 2 to
        // MODE_NIGHT_YES, 1 to MODE_NIGHT_NO and 0 to MODE_NIGHT_FOLLOW_SYSTEM.
        for (int choice = 2; choice >= 0; choice--) { // Dark, Light, System: ends as it started
            SettingActivity a = start();
            a.findViewById(R.id.rl_theme).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(3, dialog.getListView().getCount());
            dialog.getListView().performItemClick(null, choice, choice);
            press(DialogInterface.BUTTON_POSITIVE);
            // The index is stored as the int "type" in btnthemedata. The default of -5 matches no
            // index, so a missing write fails.
            assertEquals(choice, app.getSharedPreferences("btnthemedata", 0).getInt("type", -5));
            assertEquals(modes[2 - choice], AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void consentRowOnlyWhenPrivacyOptionsRequiredAndOpensTheForm() {
        // The privacy flag decides the row's visibility in a newly started activity, so each
        // setting gets its own activity; the row is GONE when the flag is false.
        AppUtils.setPrivacyRequired(app, false);
        assertEquals(View.GONE, start().findViewById(R.id.r1_changeconsentinfo).getVisibility());
        AppUtils.setPrivacyRequired(app, true);
        View row = start().findViewById(R.id.r1_changeconsentinfo);
        assertEquals(View.VISIBLE, row.getVisibility());
        // A click on the visible row requests the privacy options form once, which the request
        // counter shows by growing by exactly one.
        int before = UserMessagingPlatform.privacyOptionsFormRequests;
        row.performClick();
        idle();
        assertEquals(before + 1, UserMessagingPlatform.privacyOptionsFormRequests);
    }

    @Test
    public void clearAllAsksFirstThenErasesChats() {
        ChatDatabase db = new ChatDatabase(app);
        // Seeds one chat with one message so erasing has something to remove.
        db.insertChat("Ann", "2024-01-01 10:00:00");
        db.insertMessage("Ann", "hello", "Ann");
        SettingActivity a = start();
        a.findViewById(R.id.clear_all_messages).performClick();
        assertEquals("Are you sure you to erase all chat history?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Showing the confirmation removes nothing; the chat stays until the positive button is
        // clicked.
        assertTrue(db.containsChat("Ann"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.containsChat("Ann"));
        assertEquals(0, db.getMessageCount("Ann"));
        // After erasing, the activity broadcasts the same action the chat screen registers a
        // receiver for.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "the.hexcoders.whatsdelete.USER_ACTION".equals(i.getAction())));
    }
}
