// Stand-in for WebRTC's AudioSource: the microphone side is the audio device module's.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
