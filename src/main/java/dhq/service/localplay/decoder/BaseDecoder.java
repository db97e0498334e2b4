/*
 * Runs one media file through an extract and decode loop inside run. run first calls init, which
 * opens the file through the subclass's createExtractor, reports readiness, reads the duration and
 * creates and starts a MediaCodec for the track's MIME type. The loop feeds extractor samples into
 * codec input buffers, drains output buffers, wraps each video image or audio chunk in a
 * DecodedFrame stamped with an absolute nanosecond time, and hands it to the state listener, which
 * can ask the loop to sleep for a second. When the loop ends, doneDecode runs, then the latch is
 * counted down and the extractor and codec are stopped.
 */
package dhq.service.localplay.decoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import dhq.service.localplay.base.DecodeState;
import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.base.DecodedFrame;
import dhq.service.localplay.base.IDecoder;
import dhq.service.localplay.base.IDecoderStateListener;
import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.service.webrtc.WebRTCUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public abstract class BaseDecoder implements IDecoder {

    protected final String TAG = "IDecoder";

    // 视音文文件路径
    private final String mFilePath;
    private final String mLastPath;
    private final String mFileName;


    // 视频宽高
    private int mVideoWidth;
    private int mVideoHeight;

    // 音视频时长
    private long mDuration;

    /**
     * Start time parsed from the file name and treated as milliseconds; every frame time is offset
     * from it.
     */
    private final long mFileStartTimeInMill;
    private final long mFileStartTimeInNano;

    private long mFileLastModify;

    private final MediaCodec.BufferInfo mBufferInfo;

    // 状态
    private DecodeState mState = DecodeState.STOP;

    /**
     * Written by stop() and read by the run loop; volatile so a stop from another thread is seen
     * on the next check.
     */
    private volatile boolean mIsRunning = true;

    // 媒体数据提取器
    private IExtractor mExtractor;

    // 解码器
    private MediaCodec mMediaCodec;

    /**
     * Set once an end-of-stream input buffer is queued; after that the loop stops feeding input
     * and only drains output.
     */
    private boolean mIsEOS = false;

    private long mStartPos = 0;

    // 解码后的帧的timeStamp
    private long frameStartTimeInMicro = 0;

    // 结束解码的timeStamp
    private long mEndPos = 0;

    // 回调接口
    public IDecoderStateListener mStateListener;

    // 是否解码需要同步
    private final CountDownLatch latch;

    // 解码器是否等待显示
    private boolean waiting = false;

    // 解码得到的图片序列号
    private int decodeNum = 0;

    // 录像fetch的频率
    private final int fetchRate;

    public BaseDecoder(String filePath, String lastPath, String fileName, CountDownLatch latch, int fetchRate){
        this.mFilePath = filePath;
        this.mLastPath = lastPath;
        this.mFileName = fileName;
        this.mFileStartTimeInMill = LocalPlayUtils.getFileCreateTime(mFileName).getTime();
        // One millisecond is 1,000,000 ns, so a start of 1,500 ms becomes 1,500,000,000 ns.
        this.mFileStartTimeInNano = mFileStartTimeInMill * 1000000L;
        this.mBufferInfo = new MediaCodec.BufferInfo();
        this.latch = latch;
        this.fetchRate = fetchRate;
        decodeNum = 0;
    }

    @Override
    public void setStateListener(IDecoderStateListener listener) {
        this.mStateListener = listener;
    }


    /**
     * A missing file returns without any error callback, leaving mMediaCodec null so run reports
     * the null codec instead; an empty path reports here and then again in run.
     */
    private void init(){
        if (TextUtils.isEmpty(mFilePath)){
            Log.w(TAG, "--decoder path is empty--");
                if (mStateListener != null) {
                    mStateListener.decoderError(this, "--decoder path is empty--");
                }
            return;
        }

        File file = new File(mFilePath);
        if (!file.exists()){
            return;
        }

        this.mFileLastModify = file.lastModified() + 5;

        mExtractor = createExtractor(mFilePath, fetchRate);
        if (mExtractor == null || mExtractor.getFormat() == null) {
            if (this.mStateListener != null) {
                this.mStateListener.decoderError(this, "NULL:: --mExtractor is failed create--");
            }
            return;
        }

        MediaFormat format = mExtractor.getFormat();
        if (mStateListener != null) {
            // Fires before the codec is created, so a ready notice can still be followed by a
            // codec error.
            mStateListener.decoderReady((IDecoder) this);
        }

        // The format duration is in microseconds; dividing by 1000 gives milliseconds, e.g.
        // 12,345,678 µs becomes 12,345 ms.
        mDuration = format.getLong(MediaFormat.KEY_DURATION) / 1000;

        // An end position of 0 means none was set, so the range defaults to the whole file.
        if (mEndPos == 0L){
            mStartPos = 0;
            mEndPos = mDuration;
        }

        // Only audio tracks get their format parsed; video needs nothing from it here.
        if (mExtractor.getDecodeType() == DecodeType.audio){
            initParams(format);
        }

        // When createDecoderByType throws IOException, mMediaCodec stays null and run turns that
        // into an error callback.
        try{
            mMediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            configCodec(mMediaCodec, format);
            mMediaCodec.start();
        }catch (IOException | NullPointerException e){
            WebRTCUtil.log(e.getMessage());
        }

    }


    @Override
    public void run() {
        // Only a stopped decoder moves to START; if stop() ran before run, the state becomes START
        // but mIsRunning is already false, so the loop body never executes.
        if (mState == DecodeState.STOP){
            mState = DecodeState.START;
        }

        if (mStateListener != null) {
            mStateListener.decoderPrepare((IDecoder)this);
        }

        init();
        if (mMediaCodec == null) {
            if (mStateListener != null) {
                mStateListener.decoderError(this, "NULL::--mMediaCodec is null--");
            }
            // The extractor may have been opened even though the codec was not, so it is stopped
            // here.
            if (mExtractor != null) {
                mExtractor.stop();
            }
            return;
        }


        // 开启解码
        while (mIsRunning) {
            // The loop ends on stop, or once the output buffer carrying end of stream is released.
            if (mState == DecodeState.STOP) {
                mIsRunning = false;
                break;
            }

            // 显示等待
            if (waiting){
                // The listener asked for a wait after the previous frame; the loop sleeps one
                // second once and clears the request.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waiting = false;
            }

            // 线程停止
            if (!mIsRunning){
                break;
            }

            boolean dropCurFrame = false;

            if (!mIsEOS) {
                // Waits up to 1000 µs; a negative id means no free input buffer this pass, and the
                // loop goes on to drain output.
                int inputBufferId = mMediaCodec.dequeueInputBuffer(1000);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);

                    int[] sizeAndDrop = mExtractor.readBuffer(inputBuffer);
                    // The sample is still queued to the codec; the flag only suppresses video
                    // delivery of the output dequeued in this same pass.
                    dropCurFrame = (sizeAndDrop[1] == LocalPlayUtils.dropFrameTag);

                    // A negative size means the extractor has no more samples, so an empty buffer
                    // carrying the end-of-stream flag is queued instead.
                    if (sizeAndDrop[0] < 0) {
                        mMediaCodec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mIsEOS = true;
                    } else {
                        mMediaCodec.queueInputBuffer(inputBufferId, 0, sizeAndDrop[0], mExtractor.getCurrentTimestamp(), 0);
                    }
                }
            }

            // Each negative status goes back to the loop top without releasing a buffer or testing
            // for end of stream.
            int outputBufferId = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 1000);
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "decoder没有output了！");
                continue;
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                Log.d(TAG,"decoder output format changed: " + newFormat);
                continue;
            } else if (outputBufferId < 0) {
                Log.d(TAG, "unexpected result from decoder.dequeueOutputBuffer");
                continue;
            }

            // The first output fixes the baseline timestamp that later frame times are measured
            // from.
            if (frameStartTimeInMicro == 0){
                frameStartTimeInMicro = mExtractor.getCurrentTimestamp();
            }

            if (mExtractor.getDecodeType() == DecodeType.video && !dropCurFrame) {

                Image image = mMediaCodec.getOutputImage(outputBufferId);

                if (image != null){
                    DecodedFrame decodedFrame = new DecodedFrame();
                    decodedFrame.mFileName = mFileName;
                    decodedFrame.setBufferInfo(mBufferInfo);
                    // The image data is copied into the frame because the buffer goes back to the
                    // codec at the release below.
                    decodedFrame.image = LocalPlayUtils.getDataFromImage(image, 2);
                    decodedFrame.width = image.getCropRect().width();
                    decodedFrame.height = image.getCropRect().height();
                    decodedFrame.fileStartTimeInMill = mFileStartTimeInMill;
                    decodedFrame.fileLastModify = mFileLastModify;
                    decodedFrame.lastSearchedFilePathStr = mLastPath;
                    // File start in ns plus elapsed µs times 1000: start 1,000 ms, current
                    // 2,500,000 µs and baseline 500,000 µs give 1,000,000,000 + 2,000,000,000 =
                    // 3,000,000,000 ns.
                    decodedFrame.FrameTimeStampInNanoAbsolute = mFileStartTimeInNano + (mExtractor.getCurrentTimestamp() - frameStartTimeInMicro) * 1000;
                    decodedFrame.position = decodeNum++;
                    decodedFrame.decoderType = DecodeType.video;

                    // 渲染视频
                    if (mStateListener != null) {
                        mStateListener.decodeOneFrame(this, decodedFrame);

                        try {
                            // An exception from needWaiting is printed and leaves the previous
                            // waiting value in place.
                            waiting = mStateListener.needWaiting();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }


            if (mExtractor.getDecodeType() == DecodeType.audio){
                ByteBuffer outPutBuffer = mMediaCodec.getOutputBuffer(outputBufferId);

                if (outPutBuffer != null) {

                    DecodedFrame decodedFrame = new DecodedFrame();
                    decodedFrame.mFileName = mFileName;
                    decodedFrame.setBufferInfo(mBufferInfo);
                    //  修改采样率和声道为统一的值
                    decodedFrame.setFrameData(LocalPlayUtils.convertSampleRateAndChannels(outPutBuffer));
                    decodedFrame.fileStartTimeInMill = mFileStartTimeInMill;
                    decodedFrame.fileLastModify = mFileLastModify;
                    decodedFrame.lastSearchedFilePathStr = mLastPath;
                    decodedFrame.decoderType = DecodeType.audio;
                    decodedFrame.position = decodeNum++;
                    // Same absolute-time formula as the video branch, based on the extractor's
                    // timestamp rather than the codec's presentation time.
                    decodedFrame.FrameTimeStampInNanoAbsolute = mFileStartTimeInNano + (mExtractor.getCurrentTimestamp() - frameStartTimeInMicro) * 1000;

                    // 渲染音频
                    if (mStateListener != null) {
                        mStateListener.decodeOneFrame(this, decodedFrame);
                        waiting = mStateListener.needWaiting();
                    }
                }


            }

            // Every dequeued output buffer is returned here, whether or not a frame was delivered,
            // so the codec can reuse it.
            mMediaCodec.releaseOutputBuffer(outputBufferId, true);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }

        // Only the last dequeued buffer is checked: decoderFinish fires when it carries the
        // end-of-stream flag, whatever other flags it has.
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.w(TAG, "解码结束");
            if (mStateListener != null) {
                mStateListener.decoderFinish(this, decodeNum);
            }
        }

        // The subclass tears down its own output first, before the latch is counted down and the
        // codec is stopped.
        doneDecode();
        release();
    }

    /**
     * Called from init; returning null, or an extractor with no format, ends the run with an error
     * callback.
     */
    public abstract IExtractor createExtractor(String filePath, int fetchRate);

    /**
     * Called only for audio tracks, before the codec is created.
     */
    public abstract void initParams(MediaFormat format);

    /**
     * Must call configure before init starts the codec; the returned value is not checked.
     */
    public abstract boolean configCodec(MediaCodec codec, MediaFormat format);

    public abstract void initRender();

    public abstract void render(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);

    /**
     * Called once at the end of run, just before release.
     */
    public abstract void doneDecode();



    private void release() {
        // Counted down first, so a thread waiting on the latch may resume before the codec is
        // stopped.
        if (this.latch != null) {
            this.latch.countDown();
        }

        mState = DecodeState.STOP;
        mIsEOS = true;
        if (mExtractor != null) {
            mExtractor.stop();
        }
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
        }

        // Cleared so no callbacks reach the listener after release.
        mStateListener = null;
    }

    @Override
    public int getWidth() {
        return mVideoWidth;
    }

    @Override
    public int getHeight() {
        return mVideoHeight;
    }

    @Override
    public int getRotationAngle() {
        return 0;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public long getCurrentTimeStamp() {
        // Presentation time in µs of the last output buffer dequeued by the loop.
        return mBufferInfo.presentationTimeUs;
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
        // The loop exits at its next check; decoderFinish is sent only if the last dequeued buffer
        // carried the end-of-stream flag.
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
        return mExtractor != null ? mExtractor.getFormat() : null;
    }

    @Override
    public int getTrack() {
        return 0;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

}
