/*
 * Gives the media-screen tests a shared fixture and small drivers. storage() empties the external
 * storage root before each test and clears FileProvider's cache. write and ext create files under
 * that root, openTab starts the main screen on a page, and fragment, mode, pick and confirm reach
 * into the screen the way a user would. Every action idles the main looper so posted work has run
 * before a test asserts, and await extends this to work on other threads by polling until a
 * deadline.
 */
package com.brarifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import files.FileCopier;
import storage.StoragePaths;

/** Helpers of the Media* tests. */
final class MediaTestSupport {
    /**
     * Authority that shared content URIs must carry; assertShared compares the first URI's
     * authority with it.
     */
    static final String PROVIDER = "the.hexcoders.whatsdelete.pro.my.package.name.provider";

    private MediaTestSupport() {
    }

    /**
     * A device keeps one external storage root; Robolectric gives each test a new one while
     * StoragePaths keeps the first. Each test gets StoragePaths' root, empty; FileProvider forgets
     * the root it cached before and after.
     */
    static TestRule storage() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                // The parent of StoragePaths.rootDir becomes the root, so Environment and
                // StoragePaths agree on where files live.
                File root = StoragePaths.rootDir.getParentFile();
                ShadowEnvironment.setExternalStorageDirectory(root.toPath());
                // Deleting and then recreating the root gives every test an empty tree, whatever
                // the previous test left behind.
                FileCopier.deleteDirectory(root);
                root.mkdirs();
                // Clearing here as well drops any FileProvider path mapping cached against an
                // earlier root, before the test's first share.
                after();
            }

            @Override
            protected void after() {
                ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            }
        };
    }

    /**
     * The system's storage documents provider where no WhatsApp folder was granted: no document
     * opens (ContentProvider's own openFile), so the app reads the file path. Without it
     * Robolectric hands out a stream that cannot be read.
     */
    public static class UngrantedDocuments extends ContentProvider {
        /**
         * Registering under the external storage documents authority makes resolver calls on that
         * authority reach this class.
         */
        static void install() {
            Robolectric.setupContentProvider(UngrantedDocuments.class, "com.android.externalstorage.documents");
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Query, type, insert, delete and update all return nothing, so the provider never reports
         * a document.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background work (AsyncTask, threads) makes the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds on nanoTime, so wall-clock changes do not shift it.
        long end = System.nanoTime() + 10_000_000_000L;
        // The condition is tested first, so a condition that is already true returns without
        // sleeping.
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.nanoTime() < end);
            // Sleeping lets other threads progress; the idle that follows then runs the
            // main-thread callbacks they posted, such as an AsyncTask's onPostExecute.
            Thread.sleep(10);
            idle();
        }
    }

    static File ext(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Writes a file of the size, with its folders, modified at the time when > 0. */
    static File write(File file, int size, long modified) throws Exception {
        // Parent folders are created first. The contents are size zero bytes, so a size of 0 gives
        // an empty file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // A modified value of 0 or less keeps the time the write set.
        if (modified > 0) {
            file.setLastModified(modified);
        }
        return file;
    }

    /** Starts MainActivity and swipes its pager to the page. */
    static MainActivity openTab(int page) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets the screen's posted start-up work run before the pager is moved.
        idle();
        MainActivity.viewPager.setCurrentItem(page);
        // The second idle lets the new page's fragments be created, so fragment() can find them.
        idle();
        return activity;
    }

    /** The fragment of the type among the screen's fragments and their children. */
    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            // Depth-first: a match is returned at once, otherwise its child fragments are searched
            // before the next sibling. Null means no match anywhere.
            T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The action mode the tab keeps in its field "actionMode". */
    static ActionMode mode(Object tab) {
        // Read by reflection. It is null while the tab has no action mode, so pick needs a
        // selection first.
        return ReflectionHelpers.getField(tab, "actionMode");
    }

    /** Taps an item of the tab's action mode. */
    static void pick(Object tab, int itemId) {
        mode(tab).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The screen started a chooser that shares n files as content URIs of the app's FileProvider. */
    static void assertShared(Activity activity, int n) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // start. The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(n, uris.size());
        assertEquals(PROVIDER, uris.get(0).getAuthority());
    }

    /** Taps the positive button of the last dialog. */
    static void confirm() {
        // Idling afterwards runs whatever the button's click handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
