// Stand-in for WebRTC's VideoSink: receives frames from a video track.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
