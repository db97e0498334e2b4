package dhq.common.util;

import android.content.Context;

import java.io.File;

/**
 * The app's folders. Its private root is the app's external files folder (internal files folder
 * when there is no external storage); it holds logfile/, crash/, thumb/, image/, video/, frame
 * pictures and the per-login serialized objects. Temporary files to share live in the cache folder.
 * Every folder returned exists and ends with "/".
 */
public class PathUtil {

    private static Context context() {
        return ApplicationBase.getInstance();
    }

    /** The app's private root, or null before the application has started. */
    public static String GetAppPrivatePath() {
        Context ctx = context();
        if (ctx == null)
            return null;
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null)
            dir = ctx.getFilesDir();
        return ensureFolder(dir.getAbsolutePath() + "/");
    }

    /** A working folder of the app, e.g. "thumb", "image", "video", "crash". */
    public static String GetTemporaryFolder(String subFolder) {
        return ensureFolder(GetAppPrivatePath() + subFolder + "/");
    }

    /** A folder in the app's cache for files made only to be shown or shared, e.g. "cc", "fm". */
    public static String GetTempFileFolder(String subFolder) {
        Context ctx = context();
        File dir = ctx.getExternalCacheDir();
        if (dir == null)
            dir = ctx.getCacheDir();
        return ensureFolder(dir.getAbsolutePath() + "/" + subFolder + "/");
    }

    /** The file that keeps an object of class objName serialized for the account login. */
    public static String getObjSerializePath(String login, String objName) {
        String owner = (login == null || login.trim().isEmpty()) ? "_" : login.trim().replace('/', '_').replace('\\', '_');
        return ensureFolder(GetAppPrivatePath() + "obj/" + owner + "/") + objName;
    }

    private static String ensureFolder(String path) {
        File folder = new File(path);
        if (!folder.exists())
            folder.mkdirs();
        return path;
    }
}
