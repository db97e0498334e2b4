// Stand-in for WebRTC's VideoProcessor: a capturer observer that forwards to a sink.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
