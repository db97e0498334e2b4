/*
 * Sends WebRTC messages both to a temporary log file and to logcat.
 */
package org.webrtc.audio;

import android.util.Log;

import dhq.common.util.LogUtil;

public class WebRTCUtils {
    public static void log(String log) {
        try {
            LogUtil.logInfoToFileTemp("WebRTC_log", log);
            Log.d("WebRTC::Log::", log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike log, this has no try/catch, so a logging exception reaches the caller.
     */
    public static void logE(String log) {
        LogUtil.logInfoToFileTemp("WebRTC_log", "Error:: " + log);
        Log.d("WebRTC::Error::", log);
    }
}
