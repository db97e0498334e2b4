package dhq.service;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import dhq.data.CommonParams;
import dhq.data.RawAudioState;
import dhq.ffmpegwrapper;
import dhq.util.PhotoSettings;

/**
 * The microphone for the clips when audio does not come through WebRTC: 16-bit mono PCM at
 * CommonParams.SampleRateInHZ read by android.media.AudioRecord and queued into the
 * ffmpegwrapper, which writes it beside the video.
 */
public class RawRecorder {
    private static final String TAG = "RawRecorder";
    private final ffmpegwrapper mWrapper;
    private final PhotoSettings mSettings;
    private AudioRecord audioRecord = null;
    private int bufferSize = 0;
    private volatile RawAudioState state = RawAudioState.UNINITIALIZED;
    private Thread readThread = null;

    public RawRecorder(ffmpegwrapper wrapper, PhotoSettings settings) {
        mWrapper = wrapper;
        mSettings = settings;
    }

    public RawAudioState getState() {
        return state;
    }

    /** Creates the AudioRecord; READY when the device accepted it, else UNINITIALIZED. */
    @SuppressLint("MissingPermission")
    public synchronized RawAudioState initialize() {
        if (state == RawAudioState.READY || state == RawAudioState.RECORDING) {
            return state;
        }
        try {
            bufferSize = AudioRecord.getMinBufferSize(CommonParams.SampleRateInHZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize <= 0) {
                // 100 ms of 16-bit mono samples
                bufferSize = CommonParams.SampleRateInHZ / 10 * 2;
            }
            releaseRecord();
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, CommonParams.SampleRateInHZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? RawAudioState.READY : RawAudioState.UNINITIALIZED;
        } catch (Exception ex) {
            Log.e(TAG, "initialize: " + ex);
            state = RawAudioState.UNINITIALIZED;
        }
        return state;
    }

    /** Starts reading; rtsp is accepted for the RTSP sender, which this build has switched off. */
    public synchronized void start(boolean rtsp) {
        if (state != RawAudioState.READY || audioRecord == null) {
            return;
        }
        audioRecord.startRecording();
        state = RawAudioState.RECORDING;
        final AudioRecord record = audioRecord;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                long bytesRead = 0;
                while (state == RawAudioState.RECORDING) {
                    byte[] buffer = new byte[bufferSize];
                    int len = record.read(buffer, 0, buffer.length);
                    if (len > 0) {
                        if (mWrapper != null && mSettings.need_record_audio) {
                            mWrapper.queueAudioData(buffer, len, System.currentTimeMillis());
                        }
                        // A read that returns at once (no device behind it) is held to the pace
                        // of the sample rate.
                        bytesRead += len;
                        long ahead = bytesRead * 1000 / (CommonParams.SampleRateInHZ * 2) - (System.currentTimeMillis() - startTime);
                        if (ahead > 0) {
                            try {
                                Thread.sleep(ahead);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    } else if (len < 0) {
                        Log.e(TAG, "read: " + len);
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }, "RawRecorder-read");
        readThread.start();
    }

    public synchronized void release() {
        if (state == RawAudioState.RECORDING) {
            state = RawAudioState.STOPPED;
            try {
                audioRecord.stop();
            } catch (Exception ex) {
                Log.e(TAG, "stop: " + ex);
            }
        }
        releaseRecord();
        state = RawAudioState.UNINITIALIZED;
    }

    private void releaseRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
