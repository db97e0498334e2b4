/*
 * Checks at startup which native libraries can be loaded, stores each result as a boolean in the
 * shared preferences, then sends the user on. onResume builds a PhotoSettings and takes its
 * preferences. It then runs the FFmpeg, libyuv, WebRTC and OpenCV checks in that order. Last, it
 * starts either the settings screen or the main camera screen, based on the shouldSetFirst flag,
 * and finishes itself. Each check loads its dependency libraries before its JNI bridge library and
 * writes true on success. On any Throwable it writes false, and the checks that take a
 * PhotoSettings also clear its matching support field.
 */
package dhq.cloudcamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dhq.util.PhotoSettings;
import dhq.util.Utils;

public class CheckLibrary extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * All checks run here, and the method ends with finish(), so this activity does not stay on
     * the back stack once it has forwarded.
     */
    protected void onResume() {
        super.onResume();

        PhotoSettings PhotoSettings = new PhotoSettings(this);
        SharedPreferences prefs = PhotoSettings.getMSharedPrefs();

        checkFFMPEGLibs(prefs, PhotoSettings);
        checkLibYUVLibs(prefs, PhotoSettings);

        checkWebRTCLibs(prefs);
        checkLibOpenCVLibs(prefs, PhotoSettings);


        Intent intent;
        // shouldSetFirst defaults to false, so with no stored value the MobileWebCam screen is
        // opened.
        if (prefs.getBoolean("shouldSetFirst", false)) intent = Utils.GetDestActivityIntent("SettingsActivity");
        else
            intent = Utils.GetDestActivityIntent("MobileWebCam");
        // 2013 is the same flags value that CheckPermission passes when it forwards here.
        intent.putExtra("flags", 2013);
        startActivity(intent);
        finish();
    }


    public static void checkLibOpenCVLibs(SharedPreferences sharedPreferences, PhotoSettings PhotoSettings) {
        try {
            // The libraries load in the listed order; if any load fails, the ones after it are
            // skipped and the flag is recorded as false.
            System.loadLibrary("c++_shared");

            System.loadLibrary("opencv_java4");
            System.loadLibrary("OpenCV-jni");

            if (sharedPreferences != null) {
                // commit() writes synchronously, so the flag is stored before the next activity
                // starts and reads it.
                sharedPreferences.edit().putBoolean("OpenCV_Lib_Support", true).commit();
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("OpenCV_Lib_Support", false).commit();
            }
            if (PhotoSettings != null)
                PhotoSettings.openCVLibSupport = false;
        }
    }


    public static void checkLibYUVLibs(SharedPreferences sharedPreferences, PhotoSettings PhotoSettings) {
        try {
            System.loadLibrary("yuv");
            System.loadLibrary("yuvlib-jni");

            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("YUV_Lib_Support", true).commit();
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("YUV_Lib_Support", false).commit();
            }
            if (PhotoSettings != null) PhotoSettings.yuvLibSupport = false;
        }
    }


    /**
     * Loads nothing: it only records false when preferences are given, and onResume does not call
     * it.
     */
    public static void checkRTSPLibs(SharedPreferences sharedPreferences, PhotoSettings PhotoSettings) {
        if (sharedPreferences != null) sharedPreferences.edit().putBoolean("RTSP_Lib_Support", false).commit();
    }

    public static void checkFFMPEGLibs(SharedPreferences sharedPreferences, PhotoSettings PhotoSettings) {
        try {

            System.loadLibrary("avutil");
            System.loadLibrary("avcodec");
            System.loadLibrary("swresample");
            System.loadLibrary("avformat");
            System.loadLibrary("swscale");
            System.loadLibrary("postproc");
            System.loadLibrary("avfilter");

            // The JNI bridge is loaded last, after the seven component libraries; its result is
            // stored under the generic key library_Support.
            System.loadLibrary("ffmpeg-jni");
            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("library_Support", true).commit();
            }

        } catch (Throwable tr) {

            if (sharedPreferences != null)
                sharedPreferences.edit().putBoolean("library_Support", false).commit();
            if (PhotoSettings != null) PhotoSettings.librarySupport = false;

            tr.printStackTrace();
        }

    }

    /**
     * Takes no PhotoSettings, so a failure changes only the stored flag.
     */
    public static void checkWebRTCLibs(SharedPreferences sharedPreferences) {
        try {

            System.loadLibrary("jingle_peerconnection_so");


            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("webrtc_Support", true).commit();
            }

        } catch (Throwable tr) {

            if (sharedPreferences != null)
                sharedPreferences.edit().putBoolean("webrtc_Support", false).commit();

            tr.printStackTrace();
        }

    }

}
