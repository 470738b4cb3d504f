/*
 * Creates the app's folders through MediaFiles and only then calls AppUtils.createNoMediaFiles, so
 * the folders exist first.
 */
package storage;

import android.content.Context;

import app.util.AppUtils;
import app.util.MediaFiles;

/**
 * First-run storage setup of the main screen.
 */
public class StorageInit {

    /** Creates the app's folders and keeps galleries out of the icons folder. */
    public static void initStorage(Context context) {
        MediaFiles.createAppDirectories();
        AppUtils.createNoMediaFiles(context);
    }
}
