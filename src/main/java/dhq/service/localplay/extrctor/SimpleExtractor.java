package dhq.service.localplay.extrctor;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.playbase.SpeedManager;
import dhq.service.webrtc.WebRTCUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * android.media.MediaExtractor over one file, serving one track: the first call of
 * getVideoFormat or getAudioFormat selects that track.
 */
public class SimpleExtractor {
    private MediaExtractor mExtractor = null;
    private int mTrack = -1;
    private MediaFormat mFormat = null;
    private DecodeType mType = DecodeType.video;
    private long mCurSampleTime = 0;
    private int mCurSampleFlag = 0;
    private final SpeedManager speedManager = new SpeedManager();

    public SimpleExtractor(String path) {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            WebRTCUtil.logE("SimpleExtractor " + path + ": " + e.getMessage());
        }
    }

    public MediaFormat getVideoFormat() {
        return selectTrack("video/", DecodeType.video);
    }

    public MediaFormat getAudioFormat() {
        return selectTrack("audio/", DecodeType.audio);
    }

    private MediaFormat selectTrack(String mimePrefix, DecodeType type) {
        if (mFormat != null) {
            return mFormat;
        }
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                mTrack = i;
                mFormat = format;
                mType = type;
                mExtractor.selectTrack(i);
                break;
            }
        }
        return mFormat;
    }

    /** Reads the current sample into the buffer and moves on; -1 at the end. */
    public int readBuffer(ByteBuffer byteBuffer) {
        if (mTrack < 0) {
            return -1;
        }
        byteBuffer.clear();
        int size = mExtractor.readSampleData(byteBuffer, 0);
        if (size < 0) {
            return -1;
        }
        mCurSampleTime = mExtractor.getSampleTime();
        mCurSampleFlag = mExtractor.getSampleFlags();
        mExtractor.advance();
        return size;
    }

    /** Time in µs of the sample last read. */
    public long getCurrentTimestamp() {
        return mCurSampleTime;
    }

    public int getSampleFlag() {
        return mCurSampleFlag;
    }

    /** Seeks to the sync sample before pos (µs) and returns where it landed. */
    public long seek(long pos) {
        mExtractor.seekTo(pos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        return mExtractor.getSampleTime();
    }

    public void setStartPos(long pos) {
        seek(pos);
    }

    public DecodeType getDecoderSourceType() {
        return mType;
    }

    public SpeedManager getSpeedController() {
        return speedManager;
    }

    public void stop() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        mTrack = -1;
    }
}
