/*
 * Covers the two ways media gets saved. My_B_Receiver takes a media-scan intent for a file under
 * the messenger's media folders and copies the file into the app folder for its kind. Settings
 * switches turn kinds off, and the duplication option also deletes the source. NewfileReciever
 * runs in the foreground and watches four status and voice-note folders through FileObservers,
 * copying files moved into them to savedStatusesDir or savedVoiceNotesDir. Robolectric raises no
 * file events, so the tests reach the observers by reflection and call onEvent themselves. They
 * also stop the observers after each test.
 */
package com.brarifen;

import static com.brarifen.MediaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;

import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.BackgroundService.NewfileReciever;
import com.brarifen.BroadcastClasses.My_B_Receiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

/** Saving shared media (My_B_Receiver), statuses and voice notes (NewfileReciever). */
@RunWith(RobolectricTestRunner.class)
public class MediaSavingTest {
    private static final String WA = "Android/media/com.whatsapp/WhatsApp/Media/";
    private static final String WB = "WhatsApp Business/Media/";
    /** The service's observers and the folders they watch: statuses, voice notes, Business ones. */
    private static final String[] FIELDS = {"statusObserver", "voiceNotesObserver", "businessStatusObserver",
            "businessVoiceNotesObserver"};
    /**
     * FOLDERS[i] is watched by the observer in FIELDS[i]. Even indices are status folders and odd
     * ones voice-note folders, which the saved[i % 2] lookup in the foreground test relies on.
     */
    private static final String[] FOLDERS = {WA + ".Statuses", WA + "WhatsApp Voice Notes", WB + ".Statuses",
            WB + "WhatsApp Business Voice Notes"};
    @Rule
    public final TestRule storage = storage();
    private final Application app = RuntimeEnvironment.getApplication();
    private NewfileReciever service;

    @Before
    public void setUp() throws Exception {
        UngrantedDocuments.install();
    }

    @After
    public void stopWatching() {
        // service stays null in tests that never start it. Otherwise each observer is stopped so
        // its watching does not outlive the test.
        for (int i = 0; service != null && i < FIELDS.length; i++) {
            ((FileObserver) ReflectionHelpers.getField(service, FIELDS[i])).stopWatching();
        }
    }

    @Test
    public void sharedMediaIsCopiedIntoTheAppFolderOfItsKind() throws Exception {
        String[] paths = {"WhatsApp/Media/WhatsApp Images/a.jpg", WB + "WhatsApp Business Images/b.jpg",
                "WhatsApp/Media/WhatsApp Video/c.mp4", "WhatsApp/Media/WhatsApp Animated Gifs/d.mp4",
                WB + "WhatsApp Business Documents/e.pdf", "WhatsApp/Media/WhatsApp Audio/f.mp3"};
        // folders[i] is where paths[i] must land: the Business image joins the plain images, and
        // the animated GIF goes to videos.
        File[] folders = {StoragePaths.imagesDir, StoragePaths.imagesDir, StoragePaths.videosDir,
                StoragePaths.videosDir, StoragePaths.documentsDir, StoragePaths.audioDir};
        for (int i = 0; i < paths.length; i++) {
            // Each file gets its own size, 100 + i, so each copy can be matched to its source by
            // length alone.
            scan(write(ext(paths[i]), 100 + i, 0));
        }
        for (int i = 0; i < paths.length; i++) {
            File copy = new File(folders[i], ext(paths[i]).getName());
            int size = 100 + i;
            // The size is copied into an effectively final local so the lambda can use it.
            await(() -> copy.length() == size);
            // Saving shared media copies, so the source must still exist.
            assertTrue(ext(paths[i]).exists());
        }
    }

    @Test
    public void switchedOffKindsAndPathsOutOfTheFolderAreNotCopiedAndGalleryDuplicationDeletesTheSource() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // These four clicks switch the kinds off, so none of the four scans below may produce a
        // copy.
        for (int id : new int[]{R.id.btnimage, R.id.btnvideo, R.id.btnaudio, R.id.btndocument}) {
            settings.findViewById(id).performClick();
        }
        for (String path : new String[]{"WhatsApp Images/a.jpg", "WhatsApp Video/b.mp4", "WhatsApp Audio/c.mp3",
                "WhatsApp Documents/d.pdf"}) {
            scan(write(ext("WhatsApp/Media/" + path), 10, 0));
        }
        // Images go back on, and duplication is switched on through its confirmation dialog, so
        // image sources are deleted after copying.
        settings.findViewById(R.id.btnimage).performClick();
        settings.findViewById(R.id.toggle_duplication).performClick();
        confirm();
        // a path that walks out of the images folder into the app's own files is neither copied nor deleted
        File own = write(new File(app.getFilesDir(), "own.jpg"), 10, 0);
        File images = ext("WhatsApp/Media/WhatsApp Images");
        // The relative path climbs out of the images folder with ".." segments. The File looks as
        // if it lies under images but resolves to the app's own file.
        scan(new File(images, images.toPath().relativize(own.toPath()).toString()));
        File source = write(ext("WhatsApp/Media/WhatsApp Images/e.jpg"), 10, 0);
        scan(source);
        // With duplication on, the copy appears and the source is deleted.
        await(() -> new File(StoragePaths.imagesDir, "e.jpg").exists() && !source.exists());
        assertTrue(own.exists());
        // the copies run one after another: those switched off would be there by now
        assertArrayEquals(new String[]{"e.jpg"}, StoragePaths.imagesDir.list());
        assertEquals(0, StoragePaths.videosDir.list().length + StoragePaths.audioDir.list().length
                + StoragePaths.documentsDir.list().length);
    }

    @Test
    public void serviceInForegroundSavesStatusesAndVoiceNotesMovedIntoWatchedFolders() throws Exception {
        startService();
        // The notification ID is checked as given.
        assertEquals(99988303, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("WD Pro", notification.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification must be ongoing so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        String[] names = {"s.jpg", "v.opus", "t.mp4", "w.opus"};
        File[] saved = {StoragePaths.savedStatusesDir, StoragePaths.savedVoiceNotesDir};
        for (int i = 0; i < names.length; i++) {
            // Files are named by folder index: a status image, a voice note, then the Business
            // pair.
            moveInto(i, names[i]);
        }
        for (int i = 0; i < names.length; i++) {
            // Even indices save to statuses and odd ones to voice notes, each as a 10-byte copy.
            File copy = new File(saved[i % 2], names[i]);
            await(() -> copy.length() == 10);
        }
    }

    @Test
    public void switchesStopSavingOnlyMovesCopyAndNomediaIsDeleted() throws Exception {
        startService();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Status and voice saving are switched off, so the next two moves must be ignored. Status
        // saving is then switched back on.
        settings.findViewById(R.id.btnstatus).performClick();
        settings.findViewById(R.id.btnvoice).performClick();
        moveInto(0, "off.jpg");
        moveInto(1, "off.opus");
        settings.findViewById(R.id.btnstatus).performClick();

        write(ext(FOLDERS[0] + "/created.jpg"), 10, 0);
        // A CREATE report is not a move, so created.jpg must not be saved.
        watcher(0).onEvent(FileObserver.CREATE, "created.jpg");
        // A .nomedia file moved into the folder is deleted rather than saved.
        assertFalse(moveInto(0, ".nomedia").exists());
        moveInto(0, "on.jpg");
        await(() -> new File(StoragePaths.savedStatusesDir, "on.jpg").exists());
        // Only on.jpg is left: off.jpg arrived while saving was off, and created.jpg was only
        // created.
        assertArrayEquals(new String[]{"on.jpg"}, StoragePaths.savedStatusesDir.list());
        // Voice saving is still off, so nothing is saved there.
        assertEquals(0, StoragePaths.savedVoiceNotesDir.list().length);
    }

    private void scan(File file) {
        // The receiver is called directly with the scan intent, as the scan broadcast would
        // deliver it.
        new My_B_Receiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /** Starts the service with the four WhatsApp folders there; waits until it watches them all. */
    private void startService() throws Exception {
        for (String folder : FOLDERS) {
            ext(folder).mkdirs();
        }
        // The observers are only set up once the start command runs, so create alone is not
        // enough.
        service = Robolectric.buildService(NewfileReciever.class).create().startCommand(0, 1).get();
        // The observers are registered off the test thread, so the test waits until all four
        // folders are watched.
        await(() -> watcher(0) != null && watcher(1) != null && watcher(2) != null && watcher(3) != null);
    }

    /** The observer that the service keeps for its i-th folder: the one the system calls. */
    private FileObserver watcher(int i) {
        // The service field holds an object whose "observers" map goes from absolute folder path
        // to FileObserver; null means not set up yet.
        Object observer = ReflectionHelpers.getField(service, FIELDS[i]);
        if (observer == null) {
            return null;
        }
        Map<String, FileObserver> watched = ReflectionHelpers.getField(observer, "observers");
        // Locked on the map itself, because the await loop reads it while the service may still be
        // adding entries.
        synchronized (watched) {
            return watched.get(ext(FOLDERS[i]).getAbsolutePath());
        }
    }

    /** A file moved into the i-th folder, reported as the system does (Robolectric reports no moves). */
    private File moveInto(int i, String name) throws Exception {
        File file = write(ext(FOLDERS[i] + "/" + name), 10, 0);
        // MOVED_TO carries the bare name relative to the watched folder, as the system reports it.
        watcher(i).onEvent(FileObserver.MOVED_TO, name);
        return file;
    }
}
