/*
 * Runs a one-time folder migration on its own thread, guarded so that only one mover exists at a
 * time. Callers take the mover from getInstance and call start. Further starts on a mover that is
 * already running do nothing, and the next getInstance replaces a finished mover with a fresh
 * thread.
 */
package app.util;

import android.util.Log;

import java.io.IOException;

import files.FileCopier;
import storage.StoragePaths;

/**
 * Moves the old app version's data ({@link StoragePaths#sourceDir}) into the app's folder
 * ({@link StoragePaths#targetDir}): files already there are kept, then the old folder is deleted.
 * One mover at a time: {@link #getInstance()} gives the current one until it has run.
 */
public class FileMoverThread extends Thread {

    /**
     * Read and replaced only under the class lock that getInstance holds.
     */
    private static FileMoverThread instance;

    private FileMoverThread() {
        super("FileMoverThread");
    }

    /** The current mover, or a new one when the last has run. */
    public static synchronized FileMoverThread getInstance() {
        if (instance == null || instance.getState() == State.TERMINATED) {
            instance = new FileMoverThread();
        }
        return instance;
    }

    /** Starts the mover; a mover that has already started is left running. */
    @Override
    public synchronized void start() {
        // Thread.start throws on a second call; checking for NEW makes extra calls harmless.
        if (getState() == State.NEW) {
            super.start();
        }
    }

    @Override
    public void run() {
        try {
            if (StoragePaths.sourceDir.exists()) {
                FileCopier.copyDirectory(StoragePaths.sourceDir, StoragePaths.targetDir);
                // Reached only when the copy completes; an IOException skips the delete, so the
                // old folder stays for the next run.
                FileCopier.deleteDirectory(StoragePaths.sourceDir);
            }
        } catch (IOException e) {
            Log.e("FileMoverThread", "move failed", e);
        }
    }
}
