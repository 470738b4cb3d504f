/*
 * Checks that media left in the old app version's folder under sourceDir reaches the same relative
 * path under targetDir. Three routes are covered: a first MainActivity run with a saved folder
 * choice copies the file. The first-run dialog's "Move now!" button moves it through the running
 * sticky service. Choosing "At night!" makes the service move it on the 3:00 time tick. Another
 * test checks that the sticky service moves icons out of the old .cache folder into iconsDir.
 * Every test starts from the 10-byte file written in setUp. tickAt shifts the JVM default time
 * zone, and tearDown puts it back.
 */
package com.brarifen;

import static com.brarifen.MediaTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.brarifen.NotiService.NotiService_Sticky;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.util.AppUtils;
import app.util.FileMoverThread;
import app.util.MediaFiles;
import storage.StoragePaths;

/** Copying and moving the data of the old app version; icons of the old cache folder. */
@RunWith(RobolectricTestRunner.class)
public class MediaOldDataTest {
    @Rule
    public final TestRule storage = storage();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, so tearDown can undo tickAt's change to the
     * JVM-wide default zone before it leaks into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private File old;
    private File moved;

    @Before
    public void setUp() throws Exception {
        // The 10-byte file every test expects to see copied or moved; the last argument is its
        // modification time.
        old = write(new File(StoragePaths.sourceDir, "WhatsDelete Images/x.jpg"), 10, 0);
        // The expected destination, which keeps the same relative path under targetDir.
        moved = new File(StoragePaths.targetDir, "WhatsDelete Images/x.jpg");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void firstRunWithAWhatsAppFolderChosenCopiesTheOldMedia() throws Exception {
        // A saved folder choice makes the first run copy rather than ask, so the old file is
        // expected to survive next to its copy.
        AppUtils.saveWaDirPref(app, "content://com.android.externalstorage.documents/tree/primary%3AWhatsApp", "com.whatsapp");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The copy runs off the test thread, so the test polls for it instead of asserting at
        // once.
        await(moved::exists);
        assertTrue(old.exists());
    }

    @Test
    public void moveNowMovesTheOldDataThroughTheReceiverOfNotiService() throws Exception {
        // With no folder chosen, the first run shows the dialog whose two buttons are checked
        // below.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("At night!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Move now!", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // no folder was chosen: the first run copied nothing (the listing queued behind it has run)
        boolean[] listed = {false};
        // The callback's arguments are ignored; only the fact that it ran matters.
        MediaFiles.loadFilesAsync(app, 6, StoragePaths.rootDir.getPath(), (ok, files) -> listed[0] = true);
        await(() -> listed[0]);
        assertFalse(moved.exists());

        // The service has to be running before the click, because the move is carried out by its
        // receiver.
        Robolectric.setupService(NotiService_Sticky.class);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // A move, unlike the first-run copy, leaves no sourceDir behind.
        await(() -> moved.exists() && !StoragePaths.sourceDir.exists());
    }

    @Test
    public void atNightIsRememberedAndTheThreeOClockTickMoves() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Accepting the dialog picks the night option, as the toast below confirms.
        confirm();
        assertEquals("Data will be copied automatically at night(3:00AM).", ShadowToast.getTextOfLatestToast());
        // Clearing the shadow's last dialog lets the second launch prove that the choice was
        // remembered and no dialog was shown again.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Robolectric.setupService(NotiService_Sticky.class);
        // At 3:01 nothing may happen: the mover thread is still unstarted and the old file is
        // untouched.
        tickAt(3 * 60 + 1);
        assertEquals(Thread.State.NEW, FileMoverThread.getInstance().getState());
        assertTrue(old.exists());
        // At exactly 3:00 (plus 30 s) the tick starts the move, which deletes the source.
        tickAt(3 * 60);
        await(() -> moved.exists() && !old.exists());
    }

    @Test
    public void notiServiceMovesIconsOfTheOldCacheFolder() throws Exception {
        // A 10-byte icon in rootDir/.cache must arrive in iconsDir with its full length, and the
        // emptied .cache folder must be removed.
        File cached = write(new File(StoragePaths.rootDir, ".cache/Alice.png"), 10, 0);
        Robolectric.setupService(NotiService_Sticky.class);
        await(() -> new File(StoragePaths.iconsDir, "Alice.png").length() == 10 && !cached.getParentFile().exists());
    }

    /** The system's time tick when the local time is the given minute of the day (and 30 s). */
    private void tickAt(int minuteOfDay) {
        // Milliseconds in a day; the offset is computed modulo this.
        long day = 86_400_000L;
        // This picks the raw offset that makes local time of day equal the target plus 30 s. For
        // example, at 3:00 with UTC noon (now % day = 43,200,000) the sum is 10,830,000 −
        // 43,200,000. floorMod turns that into 54,030,000. The 30 s keeps the tick in mid-minute,
        // so the milliseconds spent here cannot cross into another minute.
        long offset = Math.floorMod(minuteOfDay * 60_000L + 30_000L - new Date().getTime() % day, day);
        // An offset over half a day is folded to its negative twin, so 54,030,000 becomes
        // −32,370,000 and stays within ±12 h. SimpleTimeZone has no daylight saving, so the offset
        // holds for the whole test.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "tick"));
        // The minute tick is normally sent by the system; here it is sent by hand, and idle() lets
        // the receiver act on it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
    }
}
