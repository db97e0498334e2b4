package dhq.service.webrtc.custom;

import org.webrtc.PeerConnection;

/**
 * PeerConnection observer of one viewer's connection: keeps the viewer's key and the camera's
 * id for the callbacks that PCManager writes.
 */
public abstract class PCObserver implements PeerConnection.Observer {
    protected final String mKey;
    protected final String mCamID;

    public PCObserver(String key, String camID) {
        mKey = key;
        mCamID = camID;
    }
}
