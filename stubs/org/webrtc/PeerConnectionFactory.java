// Stand-in for WebRTC's PeerConnectionFactory (custom build): makes sources, tracks and stand-in peer connections; no native library.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean internalTracer;

    public static class InitializationOptions {
        final boolean enableInternalTracer;

        private InitializationOptions(boolean enableInternalTracer) {
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private boolean enableInternalTracer;

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(enableInternalTracer);
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
    }

    public static class Builder {
        private Options options;
        private JavaAudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setAudioEncoderFactoryFactory(BuiltinAudioEncoderFactoryFactory factoryFactory) {
            return this;
        }

        public Builder setAudioDecoderFactoryFactory(BuiltinAudioDecoderFactoryFactory factoryFactory) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory(boolean isMaster) {
            return new PeerConnectionFactory(options, audioDeviceModule, isMaster);
        }
    }

    final Options options;
    final JavaAudioDeviceModule audioDeviceModule;
    final boolean isMaster;
    private volatile boolean disposed;

    private PeerConnectionFactory(Options options, JavaAudioDeviceModule audioDeviceModule, boolean isMaster) {
        this.options = options;
        this.audioDeviceModule = audioDeviceModule;
        this.isMaster = isMaster;
    }

    public static void initialize(InitializationOptions options) {
        internalTracer = options.enableInternalTracer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
        internalTracer = false;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) return null;
        return new PeerConnection(rtcConfig, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** The custom build's dispose. */
    public void dispose2() {
        disposed = true;
    }
}
