package dhq.common.util.xlog;

import android.util.Log;

import dhq.common.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log: lines go to logcat and, for logINFOToFile, to PathUtil.GetAppPrivatePath()+"logfile/log",
 * the folder that SendMSG zips and CrashHandler attaches.
 */
public class XLog {

    public static final String LOG_FOLDER = "logfile/";
    private static final String LOG_FILE = "log";
    /** A log file that grows past this size is moved to "<name>.old", replacing an older one. */
    private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;
    private static final Object fileLock = new Object();

    public static void logINFOToConsole(String tag, String msg) {
        Log.i(tag == null ? "XLog" : tag, String.valueOf(msg));
    }

    public static void logINFOToFile(String tag, String msg) {
        logINFOToConsole(tag, msg);
        appendLine(LOG_FILE, tag, msg);
    }

    /**
     * Appends one time-stamped line "yyyy-MM-dd HH:mm:ss.SSS tag: msg" to logfile/fileName.
     * Returns false when the file can't be written (for example before the app has started).
     */
    public static boolean appendLine(String fileName, String tag, String msg) {
        try {
            String root = PathUtil.GetAppPrivatePath();
            if (root == null)
                return false;
            File folder = new File(root + LOG_FOLDER);
            if (!folder.exists())
                folder.mkdirs();
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + tag + ": " + msg + "\n";
            synchronized (fileLock) {
                File file = new File(folder, fileName);
                if (file.length() > MAX_FILE_SIZE) {
                    File old = new File(folder, fileName + ".old");
                    old.delete();
                    file.renameTo(old);
                }
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    writer.write(line);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("XLog", "write log failed: " + e.getMessage());
            return false;
        }
    }
}
