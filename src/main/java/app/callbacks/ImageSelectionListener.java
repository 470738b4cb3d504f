/*
 * deleteFilesAsync calls this once, on the main thread, after it has tried every file.
 */
package app.callbacks;

/**
 * Told when an action on selected files has finished, with a message for the user.
 */
public interface ImageSelectionListener {
    void onComplete(boolean success, String message);
}
