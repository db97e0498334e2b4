// Stand-in for WebRTC's Logging (the native library is not available here): keeps the chosen level only.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity debugOutputSeverity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }
}
