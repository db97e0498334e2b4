/*
 * Plays recorded camera footage from local files through a callback, or marks the player as live
 * when no start time is set. A seek runs a file search on a single-thread executor that fills
 * filesQueue and starts a DecodeFiles thread. That thread decodes the head file (an .mp4 with a
 * video and an audio decoder, anything else with an image decoder) into the video and audio frame
 * queues, waits on a latch shared with the decoders, then moves on to the next file. After a
 * file's first frames arrive it starts one PlayFiles and one PlayAudios thread, which pace frames
 * against a wall-clock base set from video frame timestamps and the play speed. PlayFiles also
 * tops up the file queue with background searches and sends timestamp sync JSON; clearCurrentPlay
 * stops every worker, optionally keeping the queues so resume can continue.
 */
package dhq.service.localplay;

import android.text.TextUtils;
import android.util.Log;

import dhq.cloudcamera.CameraService;
import dhq.common.util.FileUtil;
import dhq.common.util.StringUtil;
import dhq.data.CoreParams;
import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.base.DecodedFrame;
import dhq.service.localplay.base.IDecoder;
import dhq.service.localplay.base.IDecoderStateListener;
import dhq.service.localplay.decoder.AudioDecoder;
import dhq.service.localplay.decoder.IMGDecoder;
import dhq.service.localplay.decoder.VideoDecoder;
import dhq.service.localplay.playbase.CustomThreadFactory;
import dhq.service.localplay.playbase.LocalPlayState;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.service.webrtc.WebRTCUtil;
import dhq.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlayer {

    /**
     * Live means no history start time is set: playStartTime is 0 after construction and -1 after
     * setPlayStartTime(null), so both count as live, while any positive epoch millisecond value
     * means history playback.
     */
    public boolean onLive() {
        return playStartTime <= 0;
    }

    /**
     * onVideoFrame and onAudioFrame are called from the PlayFiles and PlayAudios threads; the two
     * support flags are read each time a sync message is built.
     */
    public interface LocalPlayCallBack {
        void onVideoFrame(DecodedFrame frame);

        void onAudioFrame(DecodedFrame frame);

        void reachEnd();

        void syncTimeStampByChannel(String content);

        boolean supportLiveInSet();

        boolean supportHistoryInset();

        void sendMsgToViewer(String msg);
    }

    /**
     * Set to START by the decode thread while it has a file to work on, and to PAUSE when
     * filesQueue is empty or pauseAll runs.
     */
    private LocalPlayState playState = LocalPlayState.STOP;
    /**
     * Wall-clock millis of the last background search started by PlayFiles, used to space those
     * searches at least 10 seconds apart.
     */
    private long lastSearchTime = 0L;
    /**
     * Media-time divisor for pacing: a frame is due when its offset from the clock base divided by
     * this value has elapsed on the wall clock.
     */
    private float playSpeed = 1f;

    /**
     * Fallback search anchor recorded from the frame PlayFiles last peeked; its time is that
     * frame's file start plus 5 ms, so a search from it lands just past the file's start.
     */
    private String lastQueuedFilePath;
    private long lastQueuedFileTime;
    private long playStartTime = 0L;
    /**
     * Files still to decode; the head is the file in progress and is removed only after its
     * decoders release latch_dec.
     */
    private final ConcurrentLinkedDeque<File> filesQueue = new ConcurrentLinkedDeque();
    /**
     * Decoded video and image frames waiting to be shown, filled by the decoder listeners and
     * drained by PlayFiles.
     */
    private final ConcurrentLinkedDeque<DecodedFrame> videoFramesQueue = new ConcurrentLinkedDeque();
    private final ConcurrentLinkedDeque<DecodedFrame> audioFramesQueue = new ConcurrentLinkedDeque();
    private ThreadPoolExecutor decoderExecutor = null;
    private VideoDecoder mVideoDecoder = null;
    private AudioDecoder mAudioDecoder = null;
    private IMGDecoder mIMGDecoder = null;
    private final LocalPlayCallBack playCallBack;
    private ExecutorService searchExecutor;

    public LocalPlayer(LocalPlayCallBack playCallBack) {
        this.playCallBack = playCallBack;
        // A single thread, so file searches run one at a time; searchLocalFilesAndPlay also
        // cancels a pending one before submitting the next.
        searchExecutor = Executors.newSingleThreadExecutor();
        if (decoderExecutor == null) {
            LinkedBlockingDeque<Runnable> workQueue = new LinkedBlockingDeque<Runnable>(6);
            // Two core threads run the video and audio decoders of one file; further tasks wait in
            // the deque of capacity 6, and only once it is full does the pool grow toward 10
            // threads, idle extras ending after 3 seconds.
            decoderExecutor = new ThreadPoolExecutor(2, 10, 3, TimeUnit.SECONDS, workQueue, new CustomThreadFactory("LocalPlay---dec-av"));
        }
        WebRTCUtil.log("LocalPlayer on create --");
    }

    /**
     * Future of the latest submitted file search, cancelled with interruption when a newer search
     * arrives before it is done.
     */
    private Future<?> lastQuery = null;

    /**
     * Speeds above 4 are capped to 4; lower values are stored unchanged. Raising resetSpeed makes
     * PlayFiles re-base its clock on the next frame and holds PlayAudios until then, so queued
     * frames aren't judged against the old speed.
     */
    public void setPlaySpeed(float speed) {
        resetSpeed = true;
        if (speed > 4f) {
            speed = 4f;
        }
        this.playSpeed = speed;
    }

    /**
     * Stops the decoders and both player threads but keeps all three queues. The file being
     * decoded stays at the head of filesQueue because DecodeFiles only polls it while decode is
     * still true, so it is decoded again after resume.
     */
    public void pauseAll() {
        playState = LocalPlayState.PAUSE;
        clearCurrentPlay(true);
    }

    /**
     * Starts a decode thread only when none exists; PlayFiles and PlayAudios are recreated by that
     * thread once the head file yields its first frame.
     */
    public void resume() {
        if (mDecodeFiles == null) {
            mDecodeFiles = new DecodeFiles();
            LocalPlayUtils.runnableExc(mDecodeFiles, "LocalPlay---decodeFiles");
        }
    }


    /**
     * Clears every queue and worker, then shuts down both executors, giving each up to one second
     * before forcing shutdownNow; an interrupt during the wait forces it as well. Both executor
     * fields are left null afterwards.
     */
    public void destroy() {
        clearCurrentPlay(false);
        if (decoderExecutor != null) {
            decoderExecutor.shutdown();
            try {
                if (!decoderExecutor.awaitTermination(1L, TimeUnit.SECONDS)) {
                    decoderExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                decoderExecutor.shutdownNow();
            }
            decoderExecutor = null;
        }
        if (searchExecutor != null) {
            searchExecutor.shutdown();
            try {
                if (!searchExecutor.awaitTermination(1L, TimeUnit.SECONDS)) {
                    searchExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                searchExecutor.shutdownNow();
            }
            searchExecutor = null;
        }
        WebRTCUtil.log("LocalPlayer on destroy -- finish");
    }

    /**
     * pause true keeps the file and frame queues for resume; false empties them for a seek or
     * teardown. Cancelling DecodeFiles first releases its latch waits so its thread can exit, and
     * clearing isPlaying ends each player loop on its next pass.
     */
    public void clearCurrentPlay(boolean pause) {
        if (mDecodeFiles != null) {
            mDecodeFiles.cancel();
            mDecodeFiles = null;
        }
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }
        if (mIMGDecoder != null) {
            mIMGDecoder.stop();
            mIMGDecoder = null;
        }
        if (mPlayFiles != null) {
            mPlayFiles.isPlaying = false;
            mPlayFiles = null;
        }
        if (mPlayAudios != null) {
            mPlayAudios.isPlaying = false;
            mPlayAudios = null;
        }
        if (!pause) {
            filesQueue.clear();
            videoFramesQueue.clear();
            audioFramesQueue.clear();
        }
    }

    public void syncPlayNewStatesToViewer() {
        // Sends the current time with progress 0, viewStatus 1, speedMode 1, and cameraStatus 3
        // when the UI-lock-free play button state holds, otherwise 1.
        String dateStr = getSyncStartTimeContentStr(new Date(), 0, 1, 1, CoreParams.playButtonStateWithNoUILock() ? 3 : 1);
        playCallBack.sendMsgToViewer(dateStr);
    }

    public void syncPlayTimeToViewer(Date date, int hisPlayMode, int viewStatus, int liveMode, int remoteState) {
        String dateStr = getSyncStartTimeContentStr(date, hisPlayMode, viewStatus, liveMode, remoteState);
        playCallBack.sendMsgToViewer(dateStr);
    }

    /**
     * Clears current play and all queues before switching modes. A null fileTime stores -1, which
     * onLive treats as live, and only asks the camera service to refresh; otherwise a search
     * anchored at fileTime starts a new decode thread. playNow is only logged.
     */
    public void setPlayStartTime(Date fileTime, String searchDirection, boolean playNow) {
        clearCurrentPlay(false);
        playStartTime = fileTime == null ? -1 : fileTime.getTime();
        WebRTCUtil.log("playStartTime == " + playStartTime + ", onLive == " + onLive() + ", isMaster= " + playNow);
        if (onLive()) {
            //切换为实时播放模式，重新拉流。
            CameraService.callableNeedRefresh = true;
        } else {
            searchLocalFilesAndPlay(fileTime, null, true, searchDirection);
        }
    }

    private DecodeFiles mDecodeFiles = null;

    /**
     * Decodes the files of filesQueue one at a time on its own thread. latch_video and latch_audio
     * open at a file's first frame, and latch_IMG at the first image or when the image decoder
     * finishes. latch_dec is handed to the decoders themselves, and the loop waits on it before
     * dropping the file.
     */
    private class DecodeFiles implements Runnable {
        /**
         * Stops the loop and wakes every wait in run. latch_dec is counted down twice because the
         * .mp4 case creates it with count 2; an extra count on a count-1 latch has no effect.
         */
        public void cancel() {
            decode = false;
            try {
                if (latch_dec != null) {
                    latch_dec.countDown();
                    latch_dec.countDown();
                }
            } catch (Exception e) {
                Utils.log("LocalPlayer", e.getMessage());
            }
            if (latch_video != null) {
                latch_video.countDown();
            }
            if (latch_audio != null) {
                latch_audio.countDown();
            }
            if (latch_IMG != null) {
                latch_IMG.countDown();
            }
        }

        CountDownLatch latch_dec = null;
        CountDownLatch latch_video = null;
        CountDownLatch latch_IMG = null;
        CountDownLatch latch_audio = null;
        /**
         * Volatile because cancel runs on a different thread from the loop that reads it.
         */
        private volatile boolean decode = true;

        @Override
        public void run() {
            WebRTCUtil.log("DecodeFrame from files---begin");
            while (decode) {
                // With nothing to decode, the player is marked paused and the queue is polled
                // again every 5 ms.
                if (filesQueue.isEmpty()) {
                    playState = LocalPlayState.PAUSE;
                    try {
                        Thread.sleep(5);
                        continue;
                    } catch (InterruptedException e) {
                        WebRTCUtil.log(e.getMessage());
                    }
                }
                if (!decode) {
                    return;
                }
                playState = LocalPlayState.START;
                File firstFile = filesQueue.peek();
                File lastFile = filesQueue.peekLast();
                // A null real file means the head entry can't be played, so it is dropped and the
                // next one tried.
                File realFile = LocalPlayUtils.getRealPathWithNoSignal(firstFile);
                if (realFile == null) {
                    if (firstFile != null) {
                        filesQueue.remove(firstFile);
                    }
                    continue;
                }
                String fileName = realFile.getAbsolutePath();
                if (TextUtils.isEmpty(fileName)) {
                    continue;
                }
                String realFileName = realFile.getName();

                // Any path not ending in .mp4 is handed to the image decoder.
                if (fileName.endsWith(".mp4")) {
                    // Count 2 because both decoders receive this same latch; the final wait lasts
                    // until two counts are released or cancel runs.
                    latch_dec = new CountDownLatch(2);
                    // The path of the last queued file is passed to each decoder alongside the
                    // current one.
                    mVideoDecoder = new VideoDecoder(fileName, lastFile.getAbsolutePath(), realFileName, null, null, latch_dec, 5);
                    mAudioDecoder = new AudioDecoder(fileName, lastFile.getAbsolutePath(), realFileName, latch_dec, false);

                    latch_video = new CountDownLatch(1);
                    latch_audio = new CountDownLatch(1);
                    mVideoDecoder.setStateListener(new IDecoderStateListener() {
                        @Override
                        public void decoderPrepare(IDecoder decoder) {
                            WebRTCUtil.log("Begin to decode video frames from " + decoder.getFilePath());
                        }

                        @Override
                        public void decoderReady(IDecoder decoder) {
                        }

                        @Override
                        public void decoderRunning(IDecoder decoder) {
                        }

                        @Override
                        public void decoderPause(IDecoder decoder) {
                        }

                        @Override
                        public void decoderFinish(IDecoder decoder, int viewMode) {
                        }

                        @Override
                        public void decoderDestroy(IDecoder decoder) {
                        }

                        @Override
                        public void decoderError(IDecoder decoder, String msg) {
                            WebRTCUtil.log("meet error:: video" + msg);
                            // Only errors prefixed "NULL::" release the first-frame wait and one
                            // latch_dec count, letting the loop continue without a video frame;
                            // other errors release nothing.
                            if (msg != null && msg.startsWith("NULL::")) {
                                latch_video.countDown();
                                latch_dec.countDown();
                            }
                        }

                        @Override
                        public void decodeOneFrame(IDecoder decoder, DecodedFrame frame) {
                            // Position 0 marks a file's first frame, which releases the wait in
                            // run so the player threads can start.
                            if (frame.position == 0) {
                                WebRTCUtil.log("DecodeFrame oneFrame firstly --- from " + realFileName);
                                latch_video.countDown();
                            }
                            videoFramesQueue.add(frame);
                        }

                        @Override
                        public void decodeInfo(String info) {
                        }

                        @Override
                        public boolean needWaiting() {
                            // Returns true once 30 or more video or image frames are queued ahead
                            // of PlayFiles.
                            return videoFramesQueue.size() >= 30;
                        }
                    });

                    mAudioDecoder.setStateListener(new IDecoderStateListener() {
                        @Override
                        public void decoderPrepare(IDecoder decoder) {
                            WebRTCUtil.log("Begin to decode audio frames from " + decoder.getFilePath());
                        }

                        @Override
                        public void decoderReady(IDecoder decoder) {

                        }

                        @Override
                        public void decoderRunning(IDecoder decoder) {

                        }

                        @Override
                        public void decoderPause(IDecoder decoder) {
                        }

                        @Override
                        public void decoderFinish(IDecoder decoder, int viewMode) {
                        }

                        @Override
                        public void decoderDestroy(IDecoder decoder) {

                        }

                        @Override
                        public void decoderError(IDecoder decoder, String msg) {
                            WebRTCUtil.log("meet error audio::" + msg);
                            if (msg != null && msg.startsWith("NULL::")) {
                                latch_audio.countDown();
                                latch_dec.countDown();
                            }
                        }

                        @Override
                        public void decodeOneFrame(IDecoder decoder, DecodedFrame frame) {
                            if (frame.position == 0) {
                                latch_audio.countDown();
                            }
                            audioFramesQueue.add(frame);
                        }

                        @Override
                        public void decodeInfo(String info) {
                        }

                        @Override
                        public boolean needWaiting() {
                            try {
                                DecodedFrame first = audioFramesQueue.peekFirst();
                                DecodedFrame last = audioFramesQueue.peekLast();
                                // Measures the queued audio's time span only when the first and
                                // last frames come from the same file, returning true at 10
                                // seconds (10,000,000,000 ns); across a file boundary or with an
                                // empty queue it returns false.
                                if (first != null && last != null && first.fileStartTimeInMill == last.fileStartTimeInMill) {
                                    long gap = last.FrameTimeStampInNanoAbsolute - first.FrameTimeStampInNanoAbsolute;
                                    return gap >= 10000000000L;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                    WebRTCUtil.log("DecodeFrame from one form file named --- " + realFileName);

                    // Both decoders go to the pool; submission is skipped once destroy has shut it
                    // down.
                    if (!decoderExecutor.isShutdown()) {
                        decoderExecutor.execute(mVideoDecoder);
                    }
                    if (!decoderExecutor.isShutdown()) {
                        decoderExecutor.execute(mAudioDecoder);
                    }
                    try {
                        // Waits for the first video frame, then gives audio at most 1200 ms,
                        // polled every 50 ms, so a file whose audio yields no frame still starts
                        // playing.
                        latch_video.await();
                    } catch (InterruptedException e) {
                        WebRTCUtil.logE(e.getMessage());
                    }
                    long startTime = System.currentTimeMillis();
                    while (latch_audio.getCount() > 0 && (System.currentTimeMillis() - startTime) <= 1200) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            WebRTCUtil.logE("latch_audio.getCount()--- " + e.getMessage());
                        }
                    }

                } else {
                    // Image decoding uses a single decoder, so latch_dec has count 1.
                    latch_dec = new CountDownLatch(1);
                    mIMGDecoder = new IMGDecoder(fileName, lastFile.getAbsolutePath(), realFile.getName(), latch_dec);
                    latch_IMG = new CountDownLatch(1);

                    mIMGDecoder.setStateListener(new IDecoderStateListener() {
                        @Override
                        public void decoderPrepare(IDecoder decoder) {
                            WebRTCUtil.log("Begin to decode image frames from " + realFileName);
                        }

                        @Override
                        public void decoderReady(IDecoder decoder) {

                        }

                        @Override
                        public void decoderRunning(IDecoder decoder) {

                        }

                        @Override
                        public void decoderPause(IDecoder decoder) {

                        }

                        @Override
                        public void decoderFinish(IDecoder decoder, int imgSize) {
                            WebRTCUtil.log(imgSize + " images --- from folder: " + realFileName);
                            // Finishing also releases latch_IMG, so a folder that yields no image
                            // at position 0 doesn't block the loop.
                            latch_IMG.countDown();
                        }

                        @Override
                        public void decoderDestroy(IDecoder decoder) {

                        }

                        @Override
                        public void decoderError(IDecoder decoder, String msg) {
                        }

                        @Override
                        public void decodeOneFrame(IDecoder imgDecoder, DecodedFrame frame) {
                            if (frame.position == 0) {
                                WebRTCUtil.log("DecodeFrame one image firstly --- from " + realFileName);
                                latch_IMG.countDown();
                            }
                            videoFramesQueue.add(frame);
                        }

                        @Override
                        public void decodeInfo(String info) {
                        }

                        @Override
                        public boolean needWaiting() {
                            // Image frames may queue up to 90 before this returns true, three
                            // times the video limit.
                            return videoFramesQueue.size() >= 90;
                        }
                    });

                    if (!decoderExecutor.isShutdown()) {
                        decoderExecutor.execute(mIMGDecoder);
                    }
                    try {
                        latch_IMG.await();
                    } catch (InterruptedException e) {
                        WebRTCUtil.logE(e.getMessage());
                    }
                }
                // The player threads run once per play session; cancel and clearCurrentPlay null
                // them, so they are recreated after a pause or seek.
                if (mPlayFiles == null) {
                    mPlayFiles = new PlayFiles();
                    LocalPlayUtils.runnableExc(mPlayFiles, "LocalPlay---playVideo");
                }
                if (mPlayAudios == null) {
                    mPlayAudios = new PlayAudios();
                    LocalPlayUtils.runnableExc(mPlayAudios, "LocalPlay---playAudio");
                }
                try {
                    // Blocks until the decoders release latch_dec or cancel does; the head file is
                    // removed only when decode is still true, i.e. not after a cancel.
                    latch_dec.await();
                    if (decode) {
                        filesQueue.poll();
                    }
                } catch (InterruptedException e) {
                    WebRTCUtil.logE(e.getMessage());
                }
            }
            WebRTCUtil.log("---No files in queue--");
        }
    }


    /**
     * Clock state written by PlayFiles and read by PlayAudios: systemClockStartTime and
     * videoStartTimeInNano form the base pair, and elapsedTime_sys_one is wall time since that
     * base, refreshed on each video loop pass.
     */
    private long systemClockStartTime = -1L;
    private long videoStartTimeInNano = 0L;
    private long elapsedTime_sys_one = 0L;
    private long lastSyncTime = 0L;
    private long fileStartTimeInMill_video = 0L;
    /**
     * Set by setPlaySpeed and cleared by PlayFiles once it has re-based the clock.
     */
    boolean resetSpeed = false;
    private PlayFiles mPlayFiles = null;
    private PlayAudios mPlayAudios = null;

    /**
     * Shows video and image frames in time order and keeps the file queue topped up. When a frame
     * from a new file arrives or the speed changed, the current wall time and that frame's
     * timestamp become the base; later video frames wait until their offset divided by the speed
     * has passed. Image frames ignore that clock and are paced by sleeping between positions.
     */
    private class PlayFiles implements Runnable {
        public volatile boolean isPlaying = true;

        PlayFiles() {
            // Resetting to 0 makes the first frame's media time exceed it by more than 500 ms, so
            // a timestamp sync goes out at once.
            lastSyncTime = 0;
        }

        @Override
        public void run() {
            int lastPositionInMin = 0;
            boolean newFolder = false;
            while (isPlaying) {
                // With fewer than 3 files queued and no search in the last 10 s, searches on a new
                // thread for files following the last queued frame's file, with direction "2" and
                // without clearing current play.
                if (filesQueue.size() < 3 && (System.currentTimeMillis() - lastSearchTime) > 10000) {
                    // While live and with nothing left to play, the viewer gets a sync carrying
                    // the last synced time.
                    if (playCallBack != null && filesQueue.isEmpty() && videoFramesQueue.isEmpty() && isPlaying && onLive()) {
                        String startTimeStampStr = getSyncStartTimeContentStr(new Date(lastSyncTime), 2, 2, 2, CoreParams.playButtonStateWithNoUILock() ? 3 : 1);
                        playCallBack.syncTimeStampByChannel(startTimeStampStr);
                    }
                    lastSearchTime = System.currentTimeMillis();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getLast throws on an empty queue, which sends the search to the
                                // fallback anchor recorded from the last peeked frame.
                                DecodedFrame lastFrame = videoFramesQueue.getLast();
                                searchLocalFilesAndPlay(null, lastFrame.lastSearchedFilePathStr, false, "2");
                                Utils.log("searchLocalFilesAndPlay-", "get files --- " + lastFrame.lastSearchedFilePathStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Date date = new Date(lastQueuedFileTime);
                                Utils.log("searchLocalFilesAndPlay-", "get files 2--- " + lastQueuedFilePath);
                                searchLocalFilesAndPlay(date, lastQueuedFilePath, false, "2");
                            }
                        }
                    }).start();
                }
                DecodedFrame videoFrame = videoFramesQueue.peek();
                if (videoFrame == null) {
                    try {
                        Thread.sleep(5);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        if (!isPlaying) {
                            return;
                        }
                    }
                } else {
                    lastQueuedFilePath = videoFrame.lastSearchedFilePathStr;
                    lastQueuedFileTime = videoFrame.fileStartTimeInMill + 5L;
                }
                int sleepTime = 10;
                // A change of file start time marks a new file. Example: a frame whose file starts
                // 3000 ms after the previous one sets sleepTime to 1000, sends the viewer a time
                // sync since 3000 exceeds 2000, and re-bases the clock on this frame.
                if (videoFrame != null && (fileStartTimeInMill_video != videoFrame.fileStartTimeInMill || resetSpeed)) {
                    long diff = videoFrame.fileStartTimeInMill - fileStartTimeInMill_video;
                    if (diff > 1000) {
                        sleepTime = 1000;
                    }
                    if (videoFrame.fileStartTimeInMill - fileStartTimeInMill_video > 2000) {
                        syncPlayTimeToViewer(new Date(videoFrame.fileStartTimeInMill), 0, 2, 2, CoreParams.playButtonStateWithNoUILock() ? 3 : 1);
                    }
                    systemClockStartTime = System.nanoTime();
                    elapsedTime_sys_one = 0L;
                    fileStartTimeInMill_video = videoFrame.fileStartTimeInMill;
                    videoStartTimeInNano = videoFrame.FrameTimeStampInNanoAbsolute;
                    Log.e("positionInMin", "new folder ======" + videoFrame.mFileName + " --- speed = " + playSpeed);
                    resetSpeed = false;
                    newFolder = true;
                    lastPositionInMin = 0;
                }
                long frameTimeStampInNanoAbsolute_video = videoFrame.FrameTimeStampInNanoAbsolute;
                elapsedTime_sys_one = System.nanoTime() - systemClockStartTime;
                long absoluteOffset_video = frameTimeStampInNanoAbsolute_video - videoStartTimeInNano;
                long currentTime = frameTimeStampInNanoAbsolute_video / 1000000;
                // Sends a timestamp sync whenever the frame's media time has moved more than 500
                // ms past the last one sent.
                if (currentTime - lastSyncTime > 500) {
                    if (playCallBack != null) {
                        String dateStr = getSyncStartTimeContentStr(new Date(currentTime), 0, 2, 2, CoreParams.playButtonStateWithNoUILock() ? 3 : 1);
                        playCallBack.syncTimeStampByChannel(dateStr);
                    }
                    lastSyncTime = currentTime;
                }
                // Example: at speed 2, a frame 2 s after the base has offset 2,000,000,000 ns,
                // divided to 1,000,000,000, so it is shown once one second of wall time has
                // passed; until then it stays at the head and is checked again.
                if (videoFrame.decoderType == DecodeType.video && absoluteOffset_video / playSpeed <= elapsedTime_sys_one) {
                    try {
                        playVideoFrame(videoFrame);
                        videoFramesQueue.pop();
                    } catch (Exception e) {
                        WebRTCUtil.logE(e.getMessage());
                    }
                }
                if (videoFrame.decoderType == DecodeType.img) {
                    // The first image after a re-base waits sleepTime divided by the speed, at
                    // least 1 ms: 10 ms normally, or 1000 ms after a jump of over a second.
                    if (newFolder) {
                        try {
                            Log.e("positionInMin", videoFrame.positionInMinInMill + ", ---- size=" + videoFramesQueue.size());
                            int sleepTimeInMill = (int) (sleepTime / playSpeed);
                            Thread.sleep((long) (sleepTimeInMill > 0 ? sleepTimeInMill : 1));
                            lastPositionInMin = videoFrame.positionInMinInMill;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Log.e("positionInMin", videoFrame.positionInMinInMill + "----" + lastPositionInMin + "---- size=" + videoFramesQueue.size());
                            // Later images wait the gap between positions divided by the speed,
                            // clamped to 1..1000 ms, then divided by the speed again. Example: gap
                            // 400 at speed 2 gives 200, kept by the clamp, then a 100 ms sleep.
                            int sleepTimeInMill = (int) ((videoFrame.positionInMinInMill - lastPositionInMin) / playSpeed);
                            sleepTimeInMill = (sleepTimeInMill > 0 ? sleepTimeInMill : 1);
                            sleepTimeInMill = (sleepTimeInMill > 1000 ? 1000 : sleepTimeInMill);
                            Thread.sleep((long) (sleepTimeInMill / playSpeed));
                            lastPositionInMin = videoFrame.positionInMinInMill;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        playVideoFrame(videoFrame);
                        videoFramesQueue.pop();
                    } catch (Exception e) {
                        WebRTCUtil.logE(e.getMessage());
                    }
                    newFolder = false;
                }
            }
            WebRTCUtil.log("--- Finish Play Video---");
        }
    }

    /**
     * Releases audio frames against the clock that PlayFiles maintains, without a clock of its
     * own.
     */
    private class PlayAudios implements Runnable {
        public volatile boolean isPlaying = true;

        PlayAudios() {

        }

        @Override
        public void run() {
            while (isPlaying) {
                DecodedFrame audioFrame = audioFramesQueue.peek();
                // Waits while the queue is empty or a speed change has not yet been applied to the
                // clock.
                if (audioFrame == null || resetSpeed) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Audio from a file starting later than the video's current file is held until
                // video reaches that file.
                if (audioFrame.fileStartTimeInMill != fileStartTimeInMill_video && audioFrame.fileStartTimeInMill > fileStartTimeInMill_video) {
                    try {
                        Thread.sleep(5);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                // Offsets are measured from the video base timestamp, so audio from an older file
                // has a negative offset and is due at once.
                long audioAbsoluteOffset = audioFrame.FrameTimeStampInNanoAbsolute - videoStartTimeInNano;
                float compareValue = audioAbsoluteOffset / playSpeed;
                if (compareValue <= elapsedTime_sys_one) {
                    try {
                        // Audio is rendered only at speed 1; at any other speed due frames are
                        // popped without playing so the queue keeps pace with video.
                        if (playSpeed == 1) {
                            playAudioFrame(audioFrame);
                        }
                        audioFramesQueue.pop();
                    } catch (Exception e) {
                        WebRTCUtil.logE(e.getMessage());
                    }
                }
            }
            WebRTCUtil.log("--- Finish Play Audio ---");
        }
    }


    /**
     * Null frames are ignored; others go straight to the callback on the PlayFiles thread.
     */
    private void playVideoFrame(DecodedFrame videoFrame) {
        if (videoFrame == null) return;
        playCallBack.onVideoFrame(videoFrame);
    }

    private void playAudioFrame(DecodedFrame audioFrame) {
        if (audioFrame == null) return;
        playCallBack.onAudioFrame(audioFrame);
    }


    /**
     * fileTime是要搜索的时间点；若fileName存在，则从该文件之后搜索
     */
    private void searchLocalFilesAndPlay(final Date fileTime, final String fileName, final boolean isPlaying, final String searchDirection) {
        if (lastQuery != null && !lastQuery.isDone()) {
            lastQuery.cancel(true);
        }
        // Runs on the single search thread, after any unfinished earlier search has been
        // cancelled.
        lastQuery = searchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                searchFiles();
            }

            private void searchFiles() {
                // A file name that exists anchors the search at that file; otherwise fileTime
                // does, with searchDirection "1" passing true as the after-time flag and any other
                // value false.
                boolean afterTime = searchDirection.equalsIgnoreCase("1");
                WebRTCUtil.log("DecodeFrame-- in search files --- ...");
                File[] searchedFiles;
                if (fileName == null || !FileUtil.exists(fileName)) {
                    searchedFiles = LocalPlayUtils.getFilesAfterTime(fileTime, afterTime);
                } else {
                    searchedFiles = LocalPlayUtils.getFilesAfterName(fileName, isPlaying);
                }
                if (searchedFiles != null && searchedFiles.length > 0) {
                    WebRTCUtil.log("DecodeFrame-- in search files --- finish :: length = " + searchedFiles.length);
                    // isPlaying true is a new seek: current play is cleared and, after queuing, a
                    // fresh decode thread starts. False is a top-up from PlayFiles, whose files
                    // are appended for the running decode thread.
                    if (isPlaying) {
                        clearCurrentPlay(false);
                    }
                    filesQueue.addAll(Arrays.asList(searchedFiles));
                    if (isPlaying) {
                        mDecodeFiles = new DecodeFiles();
                        LocalPlayUtils.runnableExc(mDecodeFiles, "LocalPlay---decodeFiles");
                    }
                    // Any non-empty result also asks the camera service to refresh.
                    CameraService.callableNeedRefresh = true;
                } else {
                    // Only when nothing is queued or buffered does the viewer get progress 1.
                    if (filesQueue.isEmpty() && videoFramesQueue.isEmpty()) {
                        //没有历史视频
                        WebRTCUtil.log("DecodeFrame-- in search files --- finish :: length = 0");
                        syncPlayTimeToViewer(fileTime, 1, 2, 2, CoreParams.playButtonStateWithNoUILock() ? 3 : 1);
                    }
                }
            }
        });
    }


    // Builds the "syncVideoProgressByRemote" message sent to viewers.
    private String getSyncStartTimeContentStr(Date date, int hisPlayMode, int realPlayMode, int liveMode, int remoteState) {
        // Returns an empty string if building the JSON fails.
        String dateStr = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "syncVideoProgressByRemote");
            // Parameter names differ from the keys: hisPlayMode goes to progress, realPlayMode to
            // viewStatus, liveMode to speedMode and remoteState to cameraStatus, each sent as a
            // string; the date is converted from local time to UTC before formatting.
            jsonObject.put("tokenKey", StringUtil.DateToStr(StringUtil.LocalDateToUTC(date)));
            jsonObject.put("progress", String.valueOf(hisPlayMode));
            jsonObject.put("viewStatus", String.valueOf(realPlayMode));
            jsonObject.put("speedMode", String.valueOf(liveMode));
            jsonObject.put("cameraStatus", String.valueOf(remoteState));
            jsonObject.put("liveSupport", (playCallBack != null && playCallBack.supportLiveInSet()) + "");
            jsonObject.put("hisSupport", (playCallBack != null && playCallBack.supportHistoryInset()) + "");
            jsonObject.put("ver", "2");
            dateStr = jsonObject.toString();
        } catch (JSONException e) {
            WebRTCUtil.logE(e.getMessage());
        }
        return dateStr;
    }

    /**
     * Logs each file name in array order; files must not be null.
     */
    private void logFiles(File[] files) {
        WebRTCUtil.log("Get local files =======>");
        for (int i = 0, l = files.length; i < l; i++) {
            WebRTCUtil.log("Get local file---->" + files[i].getName());
        }
    }
}
