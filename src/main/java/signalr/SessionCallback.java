package signalr;

/**
 * Events from the SignalR connection and the peer connections to the session that owns them.
 */
public interface SessionCallback {
    /**
     * type 0 or 7: connected, register the cameras; 1: logon failed (reason); 2: connection state
     * ("Connecting", "Connected", "Reconnecting", "Disconnected", "Closed"); 4: server message
     * "camID&lt;-:-&gt;viewerID&lt;-:-&gt;payload"; 5: session invalid; 8: check the camera status.
     */
    void messageReceived(Integer type, String message);

    int sendPropertiesToViewer(String camID, String viewerID, int cameraSelect, int recordState, String property, int setResult);

    void sendMsgToViewer(String viewerID, String msg);

    void sendAudioDataToService(byte[] data);

    boolean needDetectAudio();

    void notifyServicePcNum(int num);
}
