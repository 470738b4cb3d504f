package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.callbacks.ImageSelectionListener;
import files.FileCopier;
import storage.StoragePaths;

import the.hexcoders.whatsdelete.pro.R;

/**
 * Static helpers shared by the screens, services and adapters: small preference flags, date
 * formatting, dialogs, file deletion and the storage-access document URI of a file.
 */
public final class AppUtils {

    /** Preferences of the flags kept here (folder grants, lock screen, privacy, screen width). */
    private static final String PREFS = "app_utils";
    /**
     * Authority of the system's external storage documents provider; every document and tree URI
     * built here uses it.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    /** Timestamps stored with the chats ("yyyy-MM-dd HH:mm:ss" with or without milliseconds). */
    private static final String STORED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * No instances: all members are static.
     */
    private AppUtils() {
    }

    /**
     * Every flag below reads and writes this same file in private mode.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- preference flags ----

    /** The folder tree granted for a WhatsApp package, or "" when none has been granted. */
    public static String getWaDirPref(Context context, String packageName) {
        // The key includes the package name, so each package keeps its own tree.
        return prefs(context).getString("wa_dir_" + packageName, "");
    }

    public static void saveWaDirPref(Context context, String treeUri, String packageName) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value in memory.
        prefs(context).edit().putString("wa_dir_" + packageName, treeUri).apply();
    }

    /** True once the folder step of the setup pages has been passed (granted or "Not Now"). */
    public static boolean isWaDirPermSkipped(Context context) {
        return prefs(context).getBoolean("wa_dir_skipped", false);
    }

    public static void setWaDirPermSkipped(Context context, boolean skipped) {
        prefs(context).edit().putBoolean("wa_dir_skipped", skipped).apply();
    }

    /** Whether the fingerprint overlay is still to be passed in this start of the app. */
    public static boolean isLockScreenEnabled(Context context) {
        return prefs(context).getBoolean("lock_screen", false);
    }

    public static void setLockScreenEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("lock_screen", enabled).apply();
    }

    /** Whether the consent SDK asks for a privacy-options entry in settings. */
    public static boolean isPrivacyRequired(Context context) {
        return prefs(context).getBoolean("privacy_required", false);
    }

    public static void setPrivacyRequired(Context context, boolean required) {
        prefs(context).edit().putBoolean("privacy_required", required).apply();
    }

    /** Stores the width of the activity's screen in pixels. */
    public static void saveScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Takes the default display's width at the time of the call; a later change is not stored
        // until this runs again.
        prefs(activity).edit().putInt("screen_width", metrics.widthPixels).apply();
    }

    /** The stored screen width in pixels; the current display width while none is stored. */
    public static int getSavedScreenWidth(Context context) {
        return prefs(context).getInt("screen_width", context.getResources().getDisplayMetrics().widthPixels);
    }

    // ---- dates ----

    /** Reformats a stored chat timestamp with the given pattern; the input when it cannot be read. */
    public static String convertDateFormat(String dateTime, String pattern) {
        try {
            // A new formatter is made on each call, since SimpleDateFormat is not safe to share
            // between threads; parse reads from the start and ignores trailing text, so a
            // millisecond suffix such as ".123" is dropped.
            Date date = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.getDefault()).parse(dateTime);
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        } catch (Exception e) {
            // Any parse or pattern error returns the input unchanged, so an unreadable value is
            // shown exactly as stored.
            return dateTime;
        }
    }

    /** The time of day as "HH:mm" (24-hour), e.g. "03:00". */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    // ---- views and dialogs ----

    /** Shows the empty-state view when the list holds no item, hides it otherwise. */
    public static void setViewVisible(int count, View emptyView) {
        // For example, a count of 0 makes the view VISIBLE and a count of 5 makes it GONE.
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows an alert in the app's dialog style. Both buttons report to the listener
     * (BUTTON_POSITIVE / BUTTON_NEGATIVE); the negative one is shown when showNegative is set.
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveText,
                                       String negativeText, boolean showNegative, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        // The same listener serves both buttons; callers tell them apart by the which argument.
        builder.setTitle(title).setMessage(message).setPositiveButton(positiveText, listener);
        if (showNegative) {
            builder.setNegativeButton(negativeText, listener);
        }
        AlertDialog dialog = builder.create();
        // The dialog's window exists once create has run, so the background is set before show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorDialogBackground)));
        dialog.setCancelable(cancelable);
        // One flag governs both dismissal by the back key and dismissal by a touch outside.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    /** The text sent along with shared files. */
    public static String getShareText() {
        return "Shared via WD Pro: https://play.google.com/store/apps/details?id=the.hexcoders.whatsdelete.pro";
    }

    /** Converts density-independent pixels to pixels. */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The drawable drawn into a bitmap of its intrinsic size (1x1 when it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap drawable's own bitmap is returned directly, without drawing.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, e.g. a ColorDrawable; clamping to 1 keeps
        // createBitmap from rejecting a non-positive size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable draws into an empty rectangle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 checks only whether the package is present; an unknown package throws
            // NameNotFoundException, which counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- files ----

    /**
     * The storage-access document URI of a file under the external storage root. Under a
     * WhatsApp ".../Media" folder it is built within that folder's tree, the tree the setup page
     * lets the user grant.
     */
    public static String toDocumentUri(String path) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // A path outside the root is used whole as the relative part.
        String relative = path.startsWith(root) ? path.substring(root.length()) : path;
        String documentId = "primary:" + relative;
        // Example with root R: R/App/Media/Images/a.jpg gives the relative path
        // "App/Media/Images/a.jpg", where "/Media/" is found at index 3, so the tree id is
        // "primary:App/Media" and the document id is "primary:App/Media/Images/a.jpg".
        int media = relative.indexOf("/Media/");
        if (media < 0) {
            // A path with no Media folder gets a plain document URI that is not inside any tree.
            return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, documentId).toString();
        }
        // Adding "/Media".length() cuts the relative path just after "Media", so the tree is the
        // Media folder itself, the folder a grant covers.
        Uri tree = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY,
                "primary:" + relative.substring(0, media + "/Media".length()));
        return DocumentsContract.buildDocumentUriUsingTree(tree, documentId).toString();
    }

    /**
     * Deletes a file; when the file system refuses (a WhatsApp folder under scoped storage) the
     * file is deleted through its document URI. Returns whether the file is gone.
     */
    public static boolean deleteFileSafely(File file, Context context) {
        try {
            // A file that is already gone counts as deleted, so the document fallback runs only
            // while the file still exists.
            if (file.delete() || !file.exists()) {
                return true;
            }
            // Works only through a tree the user has granted; any exception on this path is logged
            // and reported as false.
            return DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(toDocumentUri(file.getAbsolutePath())));
        } catch (Exception e) {
            Log.e("AppUtils", "delete failed: " + file, e);
            return false;
        }
    }

    /** Deletes the files off the main thread, then reports on the main thread. */
    public static void deleteFilesAsync(Context context, List<File> files, ImageSelectionListener listener) {
        // Only the application context goes to the thread, so the thread does not keep the
        // caller's activity.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            int failed = 0;
            for (File file : files) {
                if (!deleteFileSafely(file, appContext)) {
                    failed++;
                }
            }
            boolean success = failed == 0;
            // Example: 5 files with 2 failures give false and "2 file(s) could not be deleted"; an
            // empty list gives true and "0 file(s) deleted".
            String message = success ? files.size() + " file(s) deleted" : failed + " file(s) could not be deleted";
            // Posted to the main looper so the listener can touch views.
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(success, message));
        }).start();
    }

    /** Puts a ".nomedia" file into the saved profile pictures folder, so galleries skip it. */
    public static void createNoMediaFiles(Context context) {
        File noMedia = new File(StoragePaths.iconsDir, ".nomedia");
        try {
            // The folder is created first when it is missing; createNewFile leaves an existing
            // ".nomedia" as it is.
            if (StoragePaths.iconsDir.isDirectory() || StoragePaths.iconsDir.mkdirs()) {
                noMedia.createNewFile();
            }
        } catch (IOException e) {
            Log.e("AppUtils", "no .nomedia in " + StoragePaths.iconsDir, e);
        }
    }

    /**
     * Moves the chat icons still waiting in the old cache folder (".cache" in the app's folder)
     * into the icons folder and removes the cache folder. Files already in the icons folder are
     * replaced. The old app version's media stay where they are: the mover takes them at night
     * or on "Move now!".
     */
    public static void moveAllPendingFiles() {
        File cacheDir = new File(StoragePaths.rootDir, ".cache");
        try {
            // The cache folder is deleted only after the copy finishes; an IOException from the
            // copy skips the delete, so the cache folder stays in place.
            FileCopier.copyDirectory(cacheDir, StoragePaths.iconsDir, true);
            FileCopier.deleteDirectory(cacheDir);
        } catch (IOException e) {
            Log.e("AppUtils", "pending icons not moved", e);
        }
    }
}
