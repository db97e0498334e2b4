package dhq.common.util;

import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    /** Recording keeps going only while the app's storage has at least this much free. */
    public static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    /** True while the storage that holds the app's recordings has room for more. */
    public static boolean hasCachedMemorySpace() {
        try {
            String root = PathUtil.GetAppPrivatePath();
            if (root == null)
                return true;
            StatFs stat = new StatFs(root);
            return stat.getAvailableBytes() >= MIN_FREE_BYTES;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Deletes a file, or a folder with its files; with recursive also the sub-folders' content.
     * A folder that still holds something stays.
     */
    public static void deleteFile(File file, boolean recursive) {
        if (file == null || !file.exists())
            return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile())
                        child.delete();
                    else if (recursive)
                        deleteFile(child, true);
                }
            }
        }
        file.delete();
    }
}
