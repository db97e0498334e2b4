package dhq.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /** Creates the folder and its parents; true when the folder exists afterwards. */
    public static boolean mkdirs(String path) {
        File folder = new File(path);
        return folder.exists() || folder.mkdirs();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(File file) {
        if (file == null || !file.exists())
            return false;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Zips the given folders (each as a top-level entry named after it; missing ones are skipped)
     * into destDir/zipName, replacing an older archive. Returns false if the archive could not be
     * written.
     */
    public static boolean compressToZip(String[] srcDirs, String destDir, String zipName) {
        mkdirs(destDir);
        File zipFile = new File(destDir, zipName);
        if (zipFile.exists())
            zipFile.delete();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String src : srcDirs) {
                File source = new File(src);
                if (source.exists())
                    addToZip(zos, source, source.getName());
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "compressToZip failed: " + e.getMessage());
            zipFile.delete();
            return false;
        }
    }

    private static void addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            zos.putNextEntry(new ZipEntry(entryName + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    addToZip(zos, child, entryName + "/" + child.getName());
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                zos.write(buffer, 0, read);
        }
        zos.closeEntry();
    }
}
