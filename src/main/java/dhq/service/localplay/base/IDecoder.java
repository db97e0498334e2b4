package dhq.service.localplay.base;

import android.media.MediaFormat;

/**
 * A decoder of one local recording (an mp4 track or a minute folder of photos) that runs on an
 * executor and reports its frames and states to an IDecoderStateListener.
 */
public interface IDecoder extends Runnable {
    void setStateListener(IDecoderStateListener listener);

    int getTrack();

    String getFilePath();

    int getWidth();

    int getHeight();

    int getRotationAngle();

    long getDuration();

    long getCurrentTimeStamp();

    long seekTo(long pos);

    long seekAndPlay(long pos);

    void pause();

    void resume();

    void stop();

    boolean isDecoding();

    boolean isStop();

    boolean isSeeking();

    MediaFormat getMediaFormat();
}
