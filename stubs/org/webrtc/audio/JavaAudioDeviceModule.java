// Stand-in for the custom WebRTC build's JavaAudioDeviceModule: records the microphone through android.media.AudioRecord (silence where none can be opened) in 10 ms buffers for the samples callback; nothing is sent over a network.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class JavaAudioDeviceModule {
    /** 0 while the app records video clips, 1 while it takes photos (set by the app). */
    public static int LocalRecordingMode = 0;

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;
        private final long captureTimeNs;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data, long captureTimeNs) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
            this.captureTimeNs = captureTimeNs;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }

        public long getCaptureTimeNs() {
            return captureTimeNs;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);

        void onWebRtcAudioRecordSamplesReady(byte[] audioFrame, long captureTimeNs);
    }

    public static class Builder {
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;
        private SamplesReadyCallback samplesReadyCallback;

        private Builder(Context context) {
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            useHardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            samplesReadyCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule(boolean isMaster) {
            return new JavaAudioDeviceModule(this, isMaster);
        }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    private final int audioSource;
    private final SamplesReadyCallback samplesReadyCallback;
    private final boolean isMaster;
    private volatile boolean aecEnabled;
    private volatile boolean noiseEnabled;
    private volatile boolean microphoneMute;
    private volatile boolean speakerMute;
    private volatile boolean sendLiveData = true;
    private volatile int callersNum;
    private volatile int sampleRate = 48000;
    private volatile boolean recording;
    private Thread recordThread;

    private JavaAudioDeviceModule(Builder builder, boolean isMaster) {
        audioSource = builder.audioSource;
        samplesReadyCallback = builder.samplesReadyCallback;
        aecEnabled = builder.useHardwareAcousticEchoCanceler;
        noiseEnabled = builder.useHardwareNoiseSuppressor;
        this.isMaster = isMaster;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public void initRecord(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void startRecord() {
        if (recording) return;
        recording = true;
        if (samplesReadyCallback == null) return;
        recordThread = new Thread(this::recordLoop, "standin-webrtc-audio-record");
        recordThread.setDaemon(true);
        recordThread.start();
    }

    public synchronized void stopRecord() {
        recording = false;
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
    }

    public void syncCallersNum(int num) {
        callersNum = num;
    }

    /** True: the microphone goes to the viewers; false: the audio given to sendAudioData does. */
    public void setSendLiveData(boolean sendLiveData) {
        this.sendLiveData = sendLiveData;
    }

    public void sendAudioData(byte[] data, int size, long timeStampNs) {
        // There is no network side here: injected audio is accepted and dropped.
    }

    /** "-1 ..." when the state stays as it was, else the new state. */
    public String setAECEnable(boolean enable) {
        if (aecEnabled == enable) return "-1: AEC unchanged (" + enable + ")";
        aecEnabled = enable;
        return "0: AEC " + (enable ? "on" : "off");
    }

    public String setNoiseEnable(boolean enable) {
        if (noiseEnabled == enable) return "-1: NS unchanged (" + enable + ")";
        noiseEnabled = enable;
        return "0: NS " + (enable ? "on" : "off");
    }

    public int getAudioRecordState() {
        return recording ? AudioRecord.RECORDSTATE_RECORDING : AudioRecord.RECORDSTATE_STOPPED;
    }

    private void recordLoop() {
        int rate = sampleRate;
        int chunk = rate / 100 * 2;
        AudioRecord audioRecord = null;
        try {
            int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, chunk * 4));
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            } else {
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Throwable t) {
            audioRecord = null;
        }
        long start = System.nanoTime();
        long buffers = 0;
        try {
            while (recording) {
                byte[] data = new byte[chunk];
                if (audioRecord != null) {
                    int read = audioRecord.read(data, 0, chunk);
                    if (read < 0) break;
                }
                if (microphoneMute) java.util.Arrays.fill(data, (byte) 0);
                buffers++;
                // Buffers leave at the pace the microphone fills them, 10 ms each.
                long due = start + buffers * 10_000_000L;
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
                        new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, rate, data, System.nanoTime()));
            }
        } catch (InterruptedException ignored) {
            // stopped
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Throwable ignored) {
                    // already stopped
                }
                audioRecord.release();
            }
        }
    }
}
