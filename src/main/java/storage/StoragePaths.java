/*
 * Fixed File locations for the app's folders, all but sourceDir nested under rootDir, plus a
 * lookup of where the WhatsApp and WhatsApp Business folders sit. The fields are built from a
 * storage root read once, while the base-path lookups check the disk on every call.
 */
package storage;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders under the external storage root, one field per folder: every writer and
 * reader of a folder uses the same field. They are resolved once, when the class loads.
 */
public class StoragePaths {

    /**
     * Read once at class load. Every folder field below is built from this value, so none of them
     * follows a later change of the storage root.
     */
    private static final File EXTERNAL = Environment.getExternalStorageDirectory();

    /** The app's own folder; also holds the ".cache" icon folder of the old app version. */
    public static final File rootDir = new File(EXTERNAL, "WhatsDelete");
    /** Chat icons saved from notifications, as "&lt;title&gt;.png". */
    public static final File iconsDir = new File(rootDir, ".Profile Pictures");
    public static final File imagesDir = new File(rootDir, "WhatsDelete Images");
    public static final File videosDir = new File(rootDir, "WhatsDelete Videos");
    public static final File audioDir = new File(rootDir, "WhatsDelete Audio");
    public static final File documentsDir = new File(rootDir, "WhatsDelete Documents");
    public static final File savedVoiceNotesDir = new File(rootDir, "WhatsDelete Voice Notes");
    public static final File savedStatusesDir = new File(rootDir, "WhatsDelete Statuses");
    /** The old app version's folder, whose media are copied into {@link #targetDir}. */
    public static final File sourceDir = new File(EXTERNAL, ".WhatsDelete");
    /**
     * The same File object as rootDir, so copied media land directly in the app's own folder.
     */
    public static final File targetDir = rootDir;
    /** Exists while data of the old app version is still to be moved. */
    public static final File oldDataFile = sourceDir;

    /**
     * The part of the path between the external storage root and the "WhatsApp" folder: the
     * folder under Android/media when it exists (newer WhatsApp versions), else "".
     */
    public static String getWhatsAppBasePath() {
        return basePath("com.whatsapp", "WhatsApp");
    }

    /** Same as {@link #getWhatsAppBasePath()} for WhatsApp Business. */
    public static String getWhatsAppBusinessBasePath() {
        return basePath("com.whatsapp.w4b", "WhatsApp Business");
    }

    private static String basePath(String packageName, String folder) {
        // Example: for com.whatsapp this checks <root>/Android/media/com.whatsapp/WhatsApp and
        // returns "/Android/media/com.whatsapp" when that folder exists; otherwise "" leaves the
        // WhatsApp folder directly under the root.
        String mediaPath = "/Android/media/" + packageName;
        // The root is read again here rather than taken from EXTERNAL, and existence is checked
        // per call, so the answer follows the disk as it is now.
        File external = Environment.getExternalStorageDirectory();
        return new File(external, mediaPath + "/" + folder).exists() ? mediaPath : "";
    }
}
