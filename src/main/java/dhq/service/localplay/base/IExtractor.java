/*
 * Source of encoded samples for a decoder: reads buffers or single pictures, reports format, type
 * and sample flags, and supports a start position, seeking and stopping.
 */
package dhq.service.localplay.base;

import android.media.MediaFormat;

import dhq.service.localplay.playbase.SpeedManager;

import java.nio.ByteBuffer;

public interface IExtractor {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * array.
     */
    int[] result = { 0, 0, 0 };

    void init();
    public void setStartPos(long pos);
    int[] readBuffer(ByteBuffer byteBuffer);
    byte[] extractOnePic();

    DecodeType getDecodeType();
    int getSampleFlag();

    MediaFormat getFormat();

    long seek(long pos);

    void stop();

    SpeedManager getSpeedManager();

    long getCurrentTimestamp();
}
