/*
 * Reads the purchase flag that the billing code writes, creates the app's folders and lists saved
 * media by type. loadFilesAsync lists one folder in a background AsyncTask. It keeps the visible
 * files whose extension matches the type, as decided by isOfType. The list is then sorted newest
 * first and handed to the callback on the main thread.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.callbacks.FileListCallback;
import storage.StoragePaths;

/**
 * The purchase state, the app's folders and the per-type listing of saved media.
 */
public class MediaFiles {

    /**
     * Type codes accepted by loadFilesAsync; any code not matched by a case lists every file, as
     * documents do.
     */
    private static final int TYPE_IMAGES = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEOS = 3;
    private static final int TYPE_VOICE_NOTES = 4;
    private static final int TYPE_DOCUMENTS = 6;

    /**
     * Each list is matched against the lower-cased text after the last dot of a file name.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "opus", "amr", "flac");

    /** "Purchased" once a purchase has been bought; "" before. */
    public static String getPurchaseState(Context context) {
        return context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE).getString("Value", "");
    }

    /** Creates the app's folders that do not exist yet. */
    public static void createAppDirectories() {
        for (File dir : new File[]{StoragePaths.rootDir, StoragePaths.iconsDir, StoragePaths.imagesDir,
                StoragePaths.videosDir, StoragePaths.audioDir, StoragePaths.documentsDir,
                StoragePaths.savedVoiceNotesDir, StoragePaths.savedStatusesDir}) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Lists the files of one type in dir off the main thread, newest first, and reports on the
     * main thread: 1 images, 2 audio, 3 videos, 4 voice notes, 6 documents (any file). Hidden
     * files such as ".nomedia" are left out; success is false when dir cannot be listed.
     */
    @SuppressLint("StaticFieldLeak")
    public static void loadFilesAsync(Context context, final int type, final String dir, final FileListCallback callback) {
        new AsyncTask<Void, Void, ArrayList<File>>() {
            // Set in doInBackground and read in onPostExecute, which the task runs afterwards.
            private boolean success;

            @Override
            protected ArrayList<File> doInBackground(Void... voids) {
                ArrayList<File> files = new ArrayList<>();
                File[] listed = new File(dir).listFiles();
                // listFiles gives null when dir is not a directory or cannot be read; the callback
                // then gets false with an empty, non-null list.
                success = listed != null;
                if (listed != null) {
                    for (File file : listed) {
                        // Only regular files pass; subfolders and names starting with a dot are
                        // skipped.
                        if (file.isFile() && !file.getName().startsWith(".") && isOfType(file, type)) {
                            files.add(file);
                        }
                    }
                }
                // Sorted by modification time, newest first: files with times 200 and 100 come out
                // as 200, then 100.
                Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                return files;
            }

            @Override
            protected void onPostExecute(ArrayList<File> files) {
                callback.onFilesLoaded(success, files);
            }
        }.execute();
    }

    private static boolean isOfType(File file, int type) {
        String name = file.getName();
        // A name without a dot gives lastIndexOf -1, so the whole name is used: "clip" is not a
        // video but is kept as a document, and "A.MP4" becomes "mp4".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (type) {
            case TYPE_IMAGES:
                return IMAGE_EXTENSIONS.contains(extension);
            case TYPE_VIDEOS:
                return VIDEO_EXTENSIONS.contains(extension);
            // Audio and voice notes share one extension list.
            case TYPE_AUDIO:
            case TYPE_VOICE_NOTES:
                return AUDIO_EXTENSIONS.contains(extension);
            case TYPE_DOCUMENTS:
            default:
                return true;
        }
    }
}
