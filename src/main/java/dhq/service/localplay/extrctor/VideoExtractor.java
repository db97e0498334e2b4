/*
 * Wraps a SimpleExtractor for the video track and thins frames when the source frame rate is above
 * a cap. The constructor reads the frame rate, defaulting to 10 FPS, and works out the frame
 * interval at that rate and at the cap. Each readBuffer checks the upcoming sample's timestamp
 * against the next allowed time and writes the byte count to result[0] and either
 * LocalPlayUtils.dropFrameTag or 0 to result[1]. Seeking, timestamps, flags, format and speed
 * control pass straight to the wrapped extractor.
 */
package dhq.service.localplay.extrctor;

import android.media.MediaFormat;

import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.service.localplay.playbase.SpeedManager;
import dhq.service.webrtc.WebRTCUtil;

import java.nio.ByteBuffer;

public class VideoExtractor implements IExtractor {

    private final SimpleExtractor mExtractor;
    int frameRate; // video frame rate
    int fetchMaxFrame; // 发送流的最高帧率
    long frameTimeUs; // 1s = 1000ms, 1000ms * 1000 --> 1000*1000us
    long maxFrameTimeUs; // 最大帧率的每帧时间间隔

    /**
     * Decided before each read, from the timestamp of the sample about to be read.
     */
    boolean dropFrameFlag = false;
    long presentationTimeUs, lastPresentationTimeUs;
    /**
     * Earliest timestamp that is not tagged; starting at 0 lets the first sample through.
     */
    long nextSampleTimeUs = 0;
    final boolean shouldDropFrame;

    /**
     * maxFrame must be nonzero, since the cap interval divides by it.
     */
    public VideoExtractor(String parentPath, int maxFrame) {
        mExtractor = new SimpleExtractor(parentPath);
        final MediaFormat videoFormat = mExtractor.getVideoFormat();
        if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            WebRTCUtil.log("Get Video Frame Rate: " + frameRate + " FPS");
        } else {
            frameRate = 10; // default: 10 FPS
            WebRTCUtil.log("Default Video Frame Rate: " + frameRate + " FPS");
        }
        this.fetchMaxFrame = maxFrame;
        final long durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);
        WebRTCUtil.log("Get Video duration: " + (durationUs / 1000) + " ms");
        // For 30 FPS this is 33333 µs; a cap of 15 gives a cap interval of 66666 µs.
        frameTimeUs = 1000000 / frameRate;
        maxFrameTimeUs = 1000000 / fetchMaxFrame;
        // Tagging is on only when the source is strictly faster than the cap; equal rates are
        // never tagged.
        shouldDropFrame = frameRate > fetchMaxFrame;
    }

    @Override
    public void init() {

    }

    @Override
    public int[] readBuffer(ByteBuffer byteBuffer) {
        if (shouldDropFrame) {
            presentationTimeUs = mExtractor.getCurrentTimestamp();
            // With 30 FPS and a cap of 15: the sample at 0 passes and moves the next time to
            // 66666, the one at 33333 is tagged, and the one at 66666 passes and moves it to
            // 133332.
            if (presentationTimeUs < nextSampleTimeUs) {
                dropFrameFlag = true;
            } else {
                dropFrameFlag = false;
                nextSampleTimeUs += maxFrameTimeUs;
            }
        }
        result[0] = mExtractor.readBuffer(byteBuffer);
        // Only reads that returned data are tagged; a zero or negative count always gets 0 in slot
        // 1.
        if (shouldDropFrame && result[0] > 0) {
            if (dropFrameFlag) {
                result[1] = LocalPlayUtils.dropFrameTag;
            } else {
                result[1] = 0;
            }
        } else {
            result[1] = 0;
        }
        return result;
    }

    @Override
    public byte[] extractOnePic() {
        return new byte[0];
    }

    @Override
    public MediaFormat getFormat() {
        return mExtractor.getVideoFormat();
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
