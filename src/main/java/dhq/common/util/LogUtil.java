package dhq.common.util;

import android.util.Log;

import dhq.common.util.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trace logs of the camera jobs, kept beside XLog's log in PathUtil.GetAppPrivatePath()+"logfile/".
 */
public class LogUtil {

    private static final String TAG = "LogUtil";
    /** Trace of camera renames and the upload folder steps that follow them. */
    private static final String EDIT_CAMERA_NAME_FILE = "EditCameraName_log";

    public static void log(String msg) {
        XLog.logINFOToFile(TAG, msg);
    }

    public static void editCameraNameInfo(String msg) {
        Log.i("editCameraName", String.valueOf(msg));
        XLog.appendLine(EDIT_CAMERA_NAME_FILE, "editCameraName", msg);
    }

    /** Appends msg to logfile/fileName (for example "WebRTC_log"). */
    public static void logInfoToFileTemp(String fileName, String msg) {
        Log.i(fileName, String.valueOf(msg));
        XLog.appendLine(fileName, TAG, msg);
    }

    /**
     * Writes "time [tag] sub: info" to logfile/fileName. Mode 0 appends the entry; any other mode
     * replaces the file's content with it.
     */
    public static void saveInfoToFile(int mode, String tag, String sub, String info, String fileName) {
        Log.i(tag, sub + ": " + info);
        if (mode == 0) {
            XLog.appendLine(fileName, "[" + tag + "] " + sub, info);
            return;
        }
        try {
            String root = PathUtil.GetAppPrivatePath();
            if (root == null)
                return;
            File folder = new File(root + XLog.LOG_FOLDER);
            folder.mkdirs();
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " [" + tag + "] " + sub + ": " + info + "\n";
            try (FileOutputStream out = new FileOutputStream(new File(folder, fileName), false)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(TAG, "saveInfoToFile failed: " + e.getMessage());
        }
    }
}
