/*
 * Recursive helpers that walk a folder tree with listFiles. copyDirectory mirrors each folder and
 * copies each regular file into the matching path. deleteDirectory removes children before their
 * parent, because a folder must be empty before it can be deleted.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies and deletes folder trees.
 */
public class FileCopier {

    /** Copies the tree of src into dst, keeping files that already exist in dst. */
    public static void copyDirectory(File src, File dst) throws IOException {
        copyDirectory(src, dst, false);
    }

    /**
     * Copies the tree of src into dst, creating folders as needed; an existing file in dst is
     * replaced only when overwrite is set. A missing src copies nothing.
     */
    public static void copyDirectory(File src, File dst, boolean overwrite) throws IOException {
        if (src.isDirectory()) {
            // Throws only when dst is neither an existing folder nor creatable; if dst is an
            // existing plain file, mkdirs fails and this throws.
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Cannot create " + dst);
            }
            File[] children = src.listFiles();
            // listFiles returns null on an I/O error or when access is refused, and that case is
            // treated as an empty folder.
            if (children != null) {
                for (File child : children) {
                    copyDirectory(child, new File(dst, child.getName()), overwrite);
                }
            }
        } else if (src.isFile() && (overwrite || !dst.exists())) {
            // A src that is neither a folder nor a file, such as a missing one, is skipped.
            // REPLACE_EXISTING only takes effect when overwrite is set, since otherwise an
            // existing dst never reaches this call.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes the folder and everything in it. */
    public static void deleteDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // A missing folder passes without error. A failed delete throws after the children are
        // already gone, leaving the folder empty but in place.
        if (dir.exists() && !dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }
}
