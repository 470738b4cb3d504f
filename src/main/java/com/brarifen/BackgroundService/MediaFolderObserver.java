/*
 * Watches a folder and every folder below it, and copies files that are moved into them to the
 * app's own storage when they sit under a status or voice-note folder and the matching setting is
 * on. The overridden startWatching walks the tree and gives each existing directory its own
 * SubdirectoryObserver, all kept in a shared map guarded by synchronizing on that map. Each
 * SubdirectoryObserver adds observers for new folders and drops its own when its folder is
 * deleted. Every event goes through dispatchEvent, which reports it to the listener and hands
 * MOVED_TO files to handleNewFile. handleNewFile reads three preference flags and starts a
 * background copy.
 */
package com.brarifen.BackgroundService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import storage.StoragePaths;
import app.util.AppUtils;
import app.util.MediaFiles;

public class MediaFolderObserver extends FileObserver {
    private Context context;
    private final int eventMask;
    private final FileEventListener listener;
    /**
     * Maps an absolute directory path to the observer watching it, so the same directory never has
     * two observers.
     */
    private final Map<String, FileObserver> observers;
    private SharedPreferences checkboxPrefs;
    private SharedPreferences statusPrefs;
    private SharedPreferences voiceNotesPrefs;
    /**
     * Kept so that event paths, which are relative, can be resolved against the top folder.
     */
    private final String rootPath;

    /**
     * Watches one directory only. Events for files inside it arrive with a name relative to the
     * directory, which is why both paths are joined below.
     */
    private class SubdirectoryObserver extends FileObserver {
        private String path;

        public SubdirectoryObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        public void onEvent(int event, String path) {
            File file;
            if (path == null) {
                file = new File(this.path);
            } else {
                file = new File(this.path, path);
            }
            // Masking with ALL_EVENTS drops flag bits above the event bits,
            // such as the bit that marks the subject as a directory.
            int action = event & ALL_EVENTS;

// FileObserver is normally set up to monitor a single object. In order to monitor an object and its subtree,
// as our app requires, we must monitor the subdirs individually
            if (action == DELETE_SELF) {
                // The watched directory itself is gone, so its observer is
                // stopped and removed.
                unwatchDirectory(this.path);
            } else if (action == CREATE) {
                // The "." and ".." check keeps the tree walk from climbing out of the subtree or
                // looping on itself.
                if (isWatchableDirectory(file)) {
                    watchDirectory(file.getAbsolutePath());
                }
            }
            // Runs after the observer bookkeeping, so a new subfolder is already being watched
            // when the listener hears about it.
            dispatchEvent(event, file);
        }
    }

    public interface FileEventListener {
        void onFileEvent(int event, File file);
    }

    /**
     * The constructor it delegates to runs first, so context stays null until that call returns.
     * Events can only start once startWatching is called.
     */
    public MediaFolderObserver(Context context, String path, FileEventListener listener) {
        this(path, ALL_EVENTS, listener);
        this.context = context;
    }



    private void handleNewFile(File file) {
        String absolutePath = file.getAbsolutePath();
        Log.e("MovedFile007", absolutePath);
        // Runs before any copy, because the copy opens its output file in those folders.
        MediaFiles.createAppDirectories();

        voiceNotesPrefs = context.getSharedPreferences("btnvoice", Context.MODE_PRIVATE);
        // Saving voice notes and statuses is on by default. Deleting the source after a copy is
        // off by default.
        boolean voiceNotesEnabled = voiceNotesPrefs.getBoolean("checked5", true);

        statusPrefs = context.getSharedPreferences("btnstatus", Context.MODE_PRIVATE);
        boolean statusEnabled = statusPrefs.getBoolean("checked6", true);

        checkboxPrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
        boolean deleteAfterCopy = checkboxPrefs.getBoolean("checked7", false);

        // The voice-note test comes first, so a path that matches both rules is copied as a voice
        // note.
        if ((absolutePath.contains("WhatsApp Business Voice Notes") || absolutePath.contains("WhatsApp Voice Notes")) && voiceNotesEnabled) {
            // Keeps the text after the last slash. For "/a/.Statuses/x.jpg" the name is "x.jpg",
            // and the copy keeps that same name in the destination folder.
            String fileName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
            copyMediaFile(context, absolutePath, fileName, StoragePaths.savedVoiceNotesDir.getPath(), deleteAfterCopy);

        } else if (absolutePath.contains(".Statuses") && statusEnabled) {

            String fileName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
            copyMediaFile(context, absolutePath, fileName, StoragePaths.savedStatusesDir.getPath(), deleteAfterCopy);

        }

    }

    /**
     * The listener being non-null also controls copying. With a null listener, nothing is copied
     * even for MOVED_TO events.
     */
    private void dispatchEvent(int event, File file) {
        FileEventListener fileEventListener = this.listener;
        if (fileEventListener != null) {
            int action = event & ALL_EVENTS;
            fileEventListener.onFileEvent(action, file);
            if (action == MOVED_TO) {
                handleNewFile(file);
            }
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    private void copyMediaFile(Context context, String sourceFilePath, String fileName, String destinationFolderPath, boolean deleteafterCopy) {
        Log.e("MyTestLogs11","start");

        // Files whose names contain ".nomedia" are never copied. They go straight to the delete
        // helper, whatever the delete setting is.
        if (fileName.toLowerCase().contains(".nomedia")) {
            AppUtils.deleteFileSafely(new File(sourceFilePath), context);
            return;
        }

        // The copy runs off the calling thread, because events arrive on the observer's own thread
        // and the file may be large.
        new AsyncTask<Void, Void, Void>() {

            public Void doInBackground(Void... params) {
                try {
                    InputStream input = null;

                    String documentUri = "";
                    // From Android 10 on, try reading through the content resolver first
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            documentUri = AppUtils.toDocumentUri(sourceFilePath);
                            Log.e("MyTestLogs11Tree", documentUri);

                            // If the document URI can't be built or opened, input stays null and
                            // the plain file stream below is used instead.
                            input = context.getContentResolver().openInputStream(Uri.parse(documentUri));
                        } catch (Exception e) {
                            Log.e("MyTestLogs11E", e.getMessage());
                        }

                    }
                        if(input == null ) {
                            input = new FileInputStream(sourceFilePath);
                        }
                        // Both streams close even when read or write throws. FileOutputStream
                        // truncates an existing copy with the same name, so a repeat event
                        // overwrites rather than appends.
                        try (InputStream source = input; OutputStream output = new FileOutputStream(destinationFolderPath + "/" + fileName)) {
                            byte buff[] = new byte[1024];
                            int length;
                            while ((length = source.read(buff)) != -1) {
                                output.write(buff, 0, length);
                            }
                            output.flush();
                        }
                        // Tells the media scanner about the new copy so gallery apps can list it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(destinationFolderPath + "/" + fileName)));
                        context.sendBroadcast(intent);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(destinationFolderPath + "/" + fileName))));
                        // Because this is reached only after the copy loop finished without an
                        // exception, a failed copy never removes the source.
                        if (deleteafterCopy) {
                            AppUtils.deleteFileSafely(new File(sourceFilePath), context);
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("MyTestLogs11", e.getMessage());
                    } catch (Exception e) {
                        Log.e("MyTestLogs11", e.getMessage());
                    }
                return null;
            }
        }.execute(new Void[0]);
    }

    public MediaFolderObserver(String path, int mask, FileEventListener fileEventListener) {
        super(path, mask);
        this.observers = new HashMap();
        this.rootPath = path;
        // CREATE and DELETE_SELF are always added so subtree tracking keeps working whatever mask
        // the caller passes.
        this.eventMask = mask | CREATE | DELETE_SELF;
        this.listener = fileEventListener;
    }

    private void watchDirectory(String path) {
        synchronized (this.observers) {
            // Any earlier observer for the same path is stopped first. Calling startWatching again
            // therefore replaces observers instead of doubling them.
            FileObserver removed = this.observers.remove(path);
            if (removed != null) {
                removed.stopWatching();
            }
            SubdirectoryObserver subdirectoryObserver = new SubdirectoryObserver(path, this.eventMask);
            subdirectoryObserver.startWatching();
            this.observers.put(path, subdirectoryObserver);
        }
    }

    private void unwatchDirectory(String path) {
        synchronized (this.observers) {
            FileObserver removed = this.observers.remove(path);
            if (removed != null) {
                removed.stopWatching();
            }
        }
    }

    private boolean isWatchableDirectory(File file) {
        return file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..");
    }

    /**
     * The overridden startWatching never calls super.startWatching, so events normally reach
     * listeners through the SubdirectoryObserver instances, not through this method.
     */
    public void onEvent(int event, String path) {
        dispatchEvent(event, path == null ? new File(this.rootPath) : new File(this.rootPath, path));
    }

    /**
     * Walks the tree depth first using an explicit stack instead of recursion. For a root /m with
     * children b and c, /m is watched, then c, then b, since the last folder pushed is popped
     * first.
     */
    public void startWatching() {
        Stack stack = new Stack();
        stack.push(this.rootPath);
        while (!stack.empty()) {
            String dirPath = (String) stack.pop();
            if (new File(dirPath).isDirectory()) watchDirectory(dirPath); // a missing folder has nothing to watch
            File[] listFiles = new File(dirPath).listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (isWatchableDirectory(file)) {
                        stack.push(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Stops every subdirectory observer and empties the map, so a later startWatching begins from
     * a clean state.
     */
    public void stopWatching() {
        synchronized (this.observers) {
            for (FileObserver observer : this.observers.values()) {
                observer.stopWatching();
            }
            this.observers.clear();
        }
    }
}
