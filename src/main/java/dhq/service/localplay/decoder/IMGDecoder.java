/*
 * Presents a folder of pictures as a decoder. run creates an IMGExtractor on the folder path, then
 * on each pass pulls one picture's bytes, reads width, height and an in-minute position through
 * readBuffer(null), and hands a DecodedFrame to the listener. After each frame the listener can
 * request a one-second sleep, and the loop ends when stop() is called or the extractor's sample
 * flag reads -1. Size, duration and seeking are not tracked, so those getters return zero and
 * getMediaFormat returns null.
 */
package dhq.service.localplay.decoder;

import android.media.MediaFormat;

import dhq.service.localplay.base.DecodeState;
import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.base.DecodedFrame;
import dhq.service.localplay.base.IDecoder;
import dhq.service.localplay.base.IDecoderStateListener;
import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.extrctor.IMGExtractor;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.service.webrtc.WebRTCUtil;

import java.util.concurrent.CountDownLatch;

/**
 * 图片序列需要模仿成一个媒体解码器
 */
public class IMGDecoder implements IDecoder {
    private final String mFolderName;
    private final String mFolderPath;
    private final String mLastFilePath;
    private final long mFolderStartTimeInMill;
    private DecodeState mState = DecodeState.STOP;
    private IExtractor mExtractor;
    private volatile boolean mIsRunning = true;
    private final CountDownLatch latch;
    public IDecoderStateListener mStateListener;
    private int decodeNum = 0;
    private boolean waiting = false;

    public IMGDecoder(String filePath, String lastPath, String FileName, CountDownLatch latch){
        this.mFolderPath = filePath;
        this.mLastFilePath = lastPath;
        this.mFolderName = FileName;
        // The start time is parsed from the folder name and serves as both the start time and the
        // last-modified value of every frame.
        this.mFolderStartTimeInMill = LocalPlayUtils.getFileCreateTime(mFolderName).getTime();
        this.latch = latch;
        decodeNum = 0;
    }

    /**
     * 主要是模拟了普通视频文件的run函数
     */
    @Override
    public void run() {

        // Same start rule as BaseDecoder: only a stopped decoder moves to START.
        if (mState == DecodeState.STOP){
            mState = DecodeState.START;
        }

        if (mStateListener != null) {
            mStateListener.decoderPrepare((IDecoder)this);
        }

        // 打开
        mExtractor = new IMGExtractor(mFolderPath);
        mExtractor.init();


        while (mIsRunning) {
            if (mState == DecodeState.STOP) {
                mIsRunning = false;
                break;
            }


            // 显示等待
            if (waiting){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waiting = false;
            }

            // 线程停止
            if (!mIsRunning){
                return;
            }

            byte[] data = mExtractor.extractOnePic();
            // A null picture delivers nothing and is logged, but the end check below still runs,
            // so the loop can finish.
            if(data != null) {
                // The returned array is read as width, height and the picture's millisecond
                // position within its minute.
                int[] wtph = mExtractor.readBuffer(null);

                DecodedFrame decodedFrame = new DecodedFrame();
                decodedFrame.mFileName = mFolderName;
                // Pictures bypass any codec, so the frame carries no buffer info.
                decodedFrame.setBufferInfo(null);
                decodedFrame.image = data;
                decodedFrame.width = wtph[0];
                decodedFrame.height = wtph[1];
                decodedFrame.fileStartTimeInMill = mFolderStartTimeInMill;
                decodedFrame.fileLastModify = mFolderStartTimeInMill;
                decodedFrame.lastSearchedFilePathStr = mLastFilePath;
                // The extractor timestamp is treated as absolute microseconds and only scaled to
                // nanoseconds, e.g. 5,000 µs becomes 5,000,000 ns.
                decodedFrame.FrameTimeStampInNanoAbsolute = mExtractor.getCurrentTimestamp() * 1000;
                decodedFrame.positionInMinInMill = wtph[2];
                // Counts delivered pictures only; null reads do not advance it.
                decodedFrame.position = decodeNum++;
                decodedFrame.decoderType = DecodeType.img;

                // 渲染视频
                if (mStateListener != null) {

                    mStateListener.decodeOneFrame(this, decodedFrame);

                    waiting = mStateListener.needWaiting();
                }
            }else{
                WebRTCUtil.log("--- meet mExtractor.extractOnePic() == null ---");
            }

            // 检查是否到数据尽头了
            if (mExtractor.getSampleFlag() == -1){
                if (mStateListener != null) {
                    mStateListener.decoderFinish(this, decodeNum);
                }
                break;
            }
        }

        release();
    }

    @Override
    public int getTrack() {
        return 0;
    }

    @Override
    public String getFilePath() {
        return mFolderPath;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getRotationAngle() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentTimeStamp() {
        return 0;
    }

    @Override
    public void setStateListener(IDecoderStateListener listener) {
        mStateListener = listener;
    }

    @Override
    public long seekTo(long pos) {
        return 0;
    }

    @Override
    public long seekAndPlay(long pos) {
        return 0;
    }

    @Override
    public void pause() {
        // pause and resume only record the state; the run loop tests only for STOP.
        mState = DecodeState.PAUSE;
    }

    @Override
    public void resume() {
        mState = DecodeState.DECODING;
    }

    @Override
    public void stop() {
        mState = DecodeState.STOP;
        mIsRunning = false;
    }

    @Override
    public boolean isDecoding() {
        return mState == DecodeState.DECODING;
    }

    @Override
    public boolean isStop() {
        return mState == DecodeState.STOP;
    }

    @Override
    public boolean isSeeking() {
        return mState == DecodeState.SEEKING;
    }

    @Override
    public MediaFormat getMediaFormat() {
        return null;
    }

    private void release() {
        // The latch is counted down first, then the state is reset, the extractor is stopped and
        // the listener cleared so no further callbacks arrive.
        if(this.latch != null) {
            this.latch.countDown();
        }
        mState = DecodeState.STOP;
        if (mExtractor != null) {
            mExtractor.stop();
        }
        mStateListener = null;
    }

}
