/*
 * Decodes an audio track through the shared BaseDecoder loop by supplying an AudioExtractor,
 * reading channel count, sample rate and PCM encoding from the track format, and configuring the
 * codec with no surface. It can also open a streaming AudioTrack sized to the platform minimum
 * buffer, write decoded 16-bit samples into it, and stop and release that track when decoding
 * ends. initRender depends on initParams having filled in the rate, channels and encoding first.
 */
package dhq.service.localplay.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.extrctor.AudioExtractor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class AudioDecoder extends BaseDecoder{

    /**
     * Stays -1 until initParams reads the track format, so an AudioTrack built before that would
     * get an invalid rate.
     */
    private int mSampleRate = -1;
    private int mChannels = 1;
    // pcm编码位数
    private int mPCMEncodeBit = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mAudioTrack = null;
    private short[] mAudioOutTempBuf = null;

    private boolean isRender = true;

    /**
     * Passes a fetch rate of 0 to the base class; createExtractor below does not use it for audio.
     */
    public AudioDecoder(String filePath, String lastPath, String fileName,CountDownLatch latch, boolean isRender){
        super(filePath, lastPath, fileName,latch,0);
        this.isRender = isRender;
    }

    @Override
    public IExtractor createExtractor(String filePath, int fetchRate) {
        return new AudioExtractor(filePath);
    }

    @Override
    public void initParams(MediaFormat format) {
        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Resets to 16-bit when the format has no PCM encoding key, so a value from an earlier
        // format is not carried over.
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)){
            mPCMEncodeBit = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        }else{
            mPCMEncodeBit = AudioFormat.ENCODING_PCM_16BIT;
        }

        if (mStateListener != null) {
            mStateListener.decodeInfo("(mChannels, mSampleRate,mPCMEncodeBit) = (" + mChannels + ", " + mSampleRate + ", " + mPCMEncodeBit + ")");
        }
    }

    @Override
    public void initRender() {
        int channel;
        // Any count other than 1 is opened as stereo, so a 6-channel track is still played as two
        // channels.
        if (mChannels == 1) {
            channel = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channel = AudioFormat.CHANNEL_OUT_STEREO;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channel, mPCMEncodeBit);
        // The minimum size is in bytes and each 16-bit sample takes two, so 3528 bytes gives 1764
        // short slots.
        mAudioOutTempBuf = new short[minBufferSize / 2];
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channel, mPCMEncodeBit, minBufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    @Override
    public void render(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Grows the scratch array when a decoded chunk is larger and never shrinks it; an
        // 8192-byte chunk needs 4096 shorts.
        if (mAudioOutTempBuf.length < bufferInfo.size / 2) {
            mAudioOutTempBuf = new short[bufferInfo.size / 2];
        }
        ((Buffer) outputBuffer).position(0);
        outputBuffer.asShortBuffer().get(mAudioOutTempBuf, 0, bufferInfo.size / 2);
        // In stream mode the samples are queued to the track that initRender already started
        // playing.
        mAudioTrack.write(mAudioOutTempBuf, 0, bufferInfo.size / 2);
    }

    @Override
    public boolean configCodec(MediaCodec codec, MediaFormat format) {
        codec.configure(format, null, null, 0);
        return true;
    }

    @Override
    public void doneDecode() {
        // The track only exists once initRender has run, hence the null check.
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }
    }

    @Override
    public void stop() {
        super.stop();
    }

}
