/*
 * Holds process-wide static flags for camera, upload and service state, along with helpers that
 * persist booleans per logged-in account. Per-account values live in a preferences file named
 * after the stored "ftp_login" user, so switching users switches the file that every getter and
 * setter reads. The three play-state getters read the same key. playButtonStateWithNoUILock
 * combines the play, UI-lock and keep-recording flags into one effective state.
 */
package dhq.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import dhq.common.util.ApplicationBase;
import dhq.common.util.xlog.XLog;

public class CoreParams {
    public static boolean coreActivityIsRunning = false;

    public static boolean WithInternetIssue;
    public static boolean CameraIsRunning = false;
    /**
     * volatile makes a write from one thread visible to reads on other threads without locking.
     */
    public static volatile boolean isInCameraRestart = false;
    public static String ServicePathUsedLevel = "dhq.cloudcamera.CameraService";

    public static boolean Scan_Up_ImageThread = false;
    public static boolean Scan_Up_VideoThread = false;


    public final static boolean showFreeTrialAlarm = false;
    public final static boolean supportRTSP = false;

    /**
     * Evaluated once, when the class loads, from the running device's API level; it is true on API
     * 24 and above.
     */
    public final static boolean supportWebRTCByAPI = Build.VERSION.SDK_INT >= 24;

    public static boolean useLibYuv = true;

    /**
     * Both timestamps start at the time the class is first loaded, not at first upload.
     */
    public static long lastGenerateUpFileTime_Video = System.currentTimeMillis();
    public static long lastGenerateUpFileTime_Img = System.currentTimeMillis();
    public static int gUploadingCount = 0;

    private static boolean takeBooleanParamByAccount(String key, boolean defValue) {
        String userName = ApplicationBase.getInstance().getApplicationContext()
                .getSharedPreferences(CommonParams.SharedPreferencesName, Context.MODE_PRIVATE).getString("ftp_login", "");
        // The account file name is "<user>_webcamsettings". With no stored login the name is
        // "_webcamsettings", which all users without a login share.
        String preferName = userName + "_" + CommonParams.SharedPreferencesName;
        
        SharedPreferences sharedPreferences = ApplicationBase.getInstance().getApplicationContext()
                .getSharedPreferences(preferName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defValue);
    }

    private static void storeBooleanParamByAccount(String key, boolean value, int pos) {
        String userName = ApplicationBase.getInstance().getApplicationContext()
                .getSharedPreferences(CommonParams.SharedPreferencesName, Context.MODE_PRIVATE).getString("ftp_login", "");
        String preferName = userName + "_" + CommonParams.SharedPreferencesName;

        SharedPreferences sharedPreferences = ApplicationBase.getInstance().getApplicationContext()
                .getSharedPreferences(preferName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Log.e("store--set" + key, preferName + " / " + key + " ::: " + value + ", pos = " + pos);
        XLog.logINFOToFile("store--set" + key, preferName + " / " + key + " ::: " + value + ", pos = " + pos);
        editor.putBoolean(key, value);
        // commit writes synchronously, so the read in the log line below already sees the new
        // value.
        editor.commit();

        Log.e("store--set" + key, "playButtonStateWithNoUILock = " + playButtonStateWithNoUILock());
    }

    /**
     * is the camera preview running state?
     *
     * @return not about the recording task
     */
    public static boolean playBtnStateInfo() {
        // Defaults to true, so a fresh account reports the preview as running.
        return takeBooleanParamByAccount("buttonStateOn", true);
    }

    /**
     * is the camera preview running state?
     *
     * @return not about the recording task
     */
    public static boolean playButtonStateOn2() {
        return takeBooleanParamByAccount("buttonStateOn", true);
    }

    /**
     * is the camera preview running state?
     *
     * @return not about the recording task
     */
    public static boolean playButtonStateOn() {
        return takeBooleanParamByAccount("buttonStateOn", true);
    }

    public static final String playButtonStateWithNoUILock = "playButtonStateWithNoUILock";

    public static boolean playButtonStateWithNoUILock() {
        // The preview counts as playing only if the button state is on and either UI lock is off
        // or keep-recording is on. For example, play on, lock on and keep-recording off gives
        // false.
        boolean playstate = playButtonStateOn() && (!uiLockRecordStateOn() || keepRecordingStateOn());
        return playstate;
    }

    /**
     * save the camera preview state and do nothing about background recording task.
     *
     * @param fromPos for debug
     */
    public static void setPlayButtonStateOn(boolean on, int fromPos) {
        storeBooleanParamByAccount("buttonStateOn", on, fromPos);
    }

    /**
     * get the background recording state
     */
    public static boolean keepRecordingStateOn() {
        return takeBooleanParamByAccount("keepRecordingOn", false);
    }

    /**
     * set the background recording state
     */
    public static void setKeepRecordingStateOn(boolean val, int from) {
        storeBooleanParamByAccount("keepRecordingOn", val, from);
    }

    /**
     * get the UI LOCK state
     */
    public static boolean uiLockRecordStateOn() {
        return takeBooleanParamByAccount("uiLockRecordOn", false);
    }

    /**
     * set the UI LOCK state
     */
    public static void SetUiLockRecordStateOn(boolean val, int from) {
        storeBooleanParamByAccount("uiLockRecordOn", val, from);
    }

    
    
}
