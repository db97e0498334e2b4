// Stand-in for WebRTC's RtpSender: the local track of one m-line (runs and tests read the sent frames through it).
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
