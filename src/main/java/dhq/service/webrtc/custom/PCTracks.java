/*
 * Pairs a peer connection, fixed at construction, with a remote media track that starts null and
 * is set later through setRemoteTrack.
 */
package dhq.service.webrtc.custom;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

public class PCTracks {
    PeerConnection pc;
    public PCTracks(PeerConnection pc){
      this.pc = pc;
    }

    public PeerConnection getPc() {
        return pc;
    }

    public void setRemoteTrack(MediaStreamTrack remoteTrack) {
        this.remoteTrack = remoteTrack;
    }

    public MediaStreamTrack getRemoteTrack() {
        return remoteTrack;
    }

    MediaStreamTrack remoteTrack = null;
}
