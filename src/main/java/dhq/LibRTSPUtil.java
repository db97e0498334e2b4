/*
 * Declares JNI entry points of a native RTSP server: instance methods set up and shut down the
 * server and its sources, and static ones query the source count and push data.
 */
package dhq;

public class LibRTSPUtil {
    public native boolean InitRTSPServer(String aacFilePath, int portNum, String username, String password);
    public native boolean InitOneRTSPSource(int id, String ip, int port, int devicechannel, boolean main);
    public native boolean ShutDownRTSPServer();
    public static native int GetOneRourceCount();
    public static native int RTSPsendData(byte[] recdata, long timestamp, int dwBufSize, int nDataType);
    public static native boolean ifContainsTest();
}
