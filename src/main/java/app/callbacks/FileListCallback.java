/*
 * Called once per loadFilesAsync call; when the folder cannot be listed, success is false and the
 * list is empty rather than null.
 */
package app.callbacks;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives a folder listing of MediaFiles.loadFilesAsync on the main thread.
 */
public interface FileListCallback {
    void onFilesLoaded(boolean success, ArrayList<File> files);
}
