/*
 * Wraps a SimpleExtractor built from the given path and forwards reading, seeking, timestamps,
 * sample flags and speed control to it, reporting that extractor's audio track as the format.
 * Because init does nothing, the wrapped extractor is usable as soon as the constructor returns.
 */
package dhq.service.localplay.extrctor;

import android.media.MediaFormat;

import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.playbase.SpeedManager;

import java.nio.ByteBuffer;

public class AudioExtractor implements IExtractor {

    private final SimpleExtractor mExtractor;

    public AudioExtractor(String parentPath) {
        mExtractor = new SimpleExtractor(parentPath);
    }

    @Override
    public void init() {

    }

    @Override
    public int[] readBuffer(ByteBuffer byteBuffer) {
        // Puts the byte count reported by the wrapped extractor into slot 0 of result and returns
        // that array, so the next call overwrites the value.
        result[0] = mExtractor.readBuffer(byteBuffer);
        return result;
    }

    @Override
    public byte[] extractOnePic() {
        // Audio has no single picture, so this returns an empty array rather than null.
        return new byte[0];
    }

    @Override
    public MediaFormat getFormat() {
        return mExtractor.getAudioFormat();
    }

    @Override
    public void stop() {
        mExtractor.stop();
    }

    @Override
    public long getCurrentTimestamp() {
        return mExtractor.getCurrentTimestamp();
    }

    @Override
    public long seek(long timeUs) {
        return mExtractor.seek(timeUs);
    }

    @Override
    public void setStartPos(long startPos) {
        mExtractor.setStartPos(startPos);
    }

    @Override
    public int getSampleFlag() {
        return mExtractor.getSampleFlag();
    }

    @Override
    public DecodeType getDecodeType() {
        return mExtractor.getDecoderSourceType();
    }

    @Override
    public SpeedManager getSpeedManager() {
        return mExtractor.getSpeedController();
    }
}
