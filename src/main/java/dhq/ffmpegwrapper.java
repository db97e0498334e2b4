/*
 * Records camera frames and audio into a file through native JNI methods, using a background
 * writer thread that consumes two concurrent queues. Producers call queueVideoData or
 * queueAudioData; queueCachedVideoData can fill the video queue before recording starts. Open sets
 * the output and preview sizes, opens the native file and starts a daemon writerProcess. That
 * thread converts and rotates each frame, optionally watermarks and hardware-encodes it, and
 * writes it with a timestamp relative to the first frame, then writes audio until audio has caught
 * up. Close stops the thread under the shared lock before the native file is closed.
 */
package dhq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import dhq.common.util.FileUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ffmpegwrapper {
    /**
     * Held weakly so this wrapper does not keep the Context alive; Destroy clears it.
     */
    private WeakReference<Context> contextRef;
    private AvcEncoder avcEncoder;
    private boolean canUseAVC = false;
    private boolean RemoveAVCModule = true;

    public ffmpegwrapper(Context context) {
        contextRef = new WeakReference<>(context);
        try {
            // Each FFmpeg library is loaded before the ffmpeg-jni bridge that the native methods
            // below bind to, so its dependencies are already present.
            System.loadLibrary("avutil");
            System.loadLibrary("avcodec");
            System.loadLibrary("swresample");
            System.loadLibrary("avformat");
            System.loadLibrary("swscale");
            System.loadLibrary("postproc");
            System.loadLibrary("avfilter");
            System.loadLibrary("ffmpeg-jni");
        } catch (Throwable e) {
            e.printStackTrace();
            Context contextLRef = contextRef.get();
            if (contextLRef != null) {
                Intent intent = new Intent();
                // Starts a fixed activity by package and class name; FLAG_ACTIVITY_NEW_TASK is
                // needed because the Context may not be an Activity.
                intent.setClassName("dhq.CloudCamera", "dhq.cloudcamera.Splash");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contextLRef.startActivity(intent);
            }
        }
        // The hardware encoder is only built when RemoveAVCModule is false; canUseAVC is then true
        // only when the encoder reports a colour format other than 0.
        if (!RemoveAVCModule) {
            avcEncoder = new AvcEncoder();
            canUseAVC = (avcEncoder.getSupportedColorFmt() != 0);
        }
    }

    /**
     * Volatile because producer threads, Close and the writer thread all read it, and the writer
     * loop exits as soon as it turns false.
     */
    private volatile boolean isRecording = false;

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Concurrent queues, because producers add from their own threads while the writer thread
     * polls.
     */
    private ConcurrentLinkedQueue<MediaInfo> videoDataQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<MediaInfo> audioDataQueue = new ConcurrentLinkedQueue<>();
    /**
     * The writer thread holds this lock for its whole run. Close sets isRecording to false and
     * then takes the lock, so it waits until the loop has ended before the native close runs.
     */
    private final Lock lock = new ReentrantLock();
    private final Lock audioLock = new ReentrantLock();

    public void clearAllCacheData() {
        videoDataQueue.clear();
        audioDataQueue.clear();
    }

    /**
     * The ordinal of each value is passed to native writevideo as its format code (YV12=0, NV21=1,
     * h264=2), so reordering these values changes what native code receives.
     */
    public enum DataFormat {
        YV12, NV21, h264
    }

    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * A square output counts as not horizontal, so its 0 and 180 degree frames are turned by a
     * further 90 degrees in the writer.
     */
    private boolean isHorizontal(){
        return mWidth > mHeight;
    }

    boolean isSupportYUVUtil = true;
    private long RecordingStartTime = 0l, RecordEndTime = 0l;
    private boolean waterSupport = true;
    public final long RecordTime = 1000 * 60;//60s
    private boolean includeAudio = true;
    private boolean shouldWriteAudio = true;

    public void setIncludeAudio(boolean includeAudio){
        this.includeAudio = includeAudio;
    }

    public boolean shouldIncludeAudio(){
        return this.includeAudio;
    }

    /**
     * videoHeight comes before videoWidth here and in native open. videoWidth and videoHeight set
     * the output size used for the watermark and the thumbnail. w and h are the preview frame size
     * used for NV21 conversion and rotation. The native result is returned, but the writer thread
     * is started whatever that result is.
     */
    public int Open(String fileName, int videoFrameRate,
                    int videoHeight, int videoWidth, int videoBitRate,
                    int audioSampleRate, int audioChannels, int audioBitRate,
                    int videoGop, int w, int h, boolean isSupportYUVUtil, boolean fixedGop,
                    boolean waterMarkSupport) {
        // A previous recording is closed first, so its writer thread stops and its native file is
        // closed before this one opens.
        if (isRecording) {
            try {
                Close();
            } catch (Exception ignored) {
            }
        }
        mWidth = videoWidth;
        mHeight = videoHeight;
        _preWidth = w;
        _preHeight = h;

        // Any existing file at the path is deleted, so native open starts from an empty file.
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        if (canUseAVC) {
            avcEncoder.StartEncoder(videoWidth, videoHeight, videoFrameRate, videoBitRate);
        }
        int ret = open(fileName, videoFrameRate, videoHeight, videoWidth, videoBitRate,
                audioSampleRate, audioChannels, audioBitRate, videoGop);
        waterSupport = waterMarkSupport;
        // isRecording must be true before the thread starts, or its loop would end at once.
        isRecording = true;
        this.isSupportYUVUtil = isSupportYUVUtil;
        writerProcess = new writerProcess();
        writerProcess.setName("video-writer-Process");
        writerProcess.setDaemon(true);
        writerProcess.start();
        // includeAudio is copied here, so a call to setIncludeAudio after Open only takes effect
        // at the next Open.
        shouldWriteAudio = includeAudio;
        return ret;
    }

    /**
     * Packs each 3-byte R,G,B triple into an opaque ARGB int. The byte 0xff sign-extends to -1, so
     * alpha << 24 gives 0xFF000000; for example R=0x12, G=0x34, B=0x56 gives 0xFF123456. rgb24Data
     * must hold at least 3*width*height bytes.
     */
    public Bitmap rgb24ToBitmap(byte[] rgb24Data, int width, int height) {
        int[] pixels = new int[width * height];
        int offsetBuffer = 0;
        int offsetBitmap = 0;
        byte alpha = (byte) 0xff;

        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                int R = rgb24Data[offsetBuffer] & 0xff;
                int G = rgb24Data[offsetBuffer + 1] & 0xff;
                int B = rgb24Data[offsetBuffer + 2] & 0xff;

                //calculate it by hand
                int color = (alpha << 24) | (R << 16) | (G << 8) | B;
                offsetBuffer += 3;
                offsetBitmap = i * width + j;
                pixels[offsetBitmap] = color;
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    int _preWidth, _preHeight;
    /**
     * Converts I420 to NV21, compresses it to a quality-100 JPEG through YuvImage, and decodes
     * that back into a Bitmap. Returns null when the conversion yields nothing.
     */
    public Bitmap I420ToNV21ToBitmap(byte[] data, int width, int height){
        byte[] nv21 = LibYUVUtil.I420ToNV21(data, width, height);
        int format = ImageFormat.NV21;
        Bitmap bmp = null;
        if (nv21 != null && nv21.length > 0) {
            YuvImage image = new YuvImage(
                    nv21,
                    format,
                    width, height,
                    null
            );
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(
                    new Rect(0, 0,
                            width,
                            height),
                    100,
                    stream
            );

            byte[] bytes = new byte[0];
            try {
                bytes = stream.toByteArray();
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                BitmapFactory.Options options = null;
                try {
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } catch (OutOfMemoryError e1) {
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 2;
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
            }
        }
        return bmp;
    }

    /**
     * quit interrupts any sleep in the writer and sets its flag. lock.lock then waits until run
     * releases the lock in its finally block. The short joins only cover the thread's exit after
     * that.
     */
    public void Close() throws InterruptedException {
        isRecording = false;
        try {
            lock.lock();
            writerProcess.quit();
            writerProcess.join(10);
            if (writerProcess.isAlive()) {
                Log.w("Close", "writerProcess still alive after 10ms, interrupt again");
                writerProcess.interrupt();
                writerProcess.join(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The times are reset so that recordedTime reports 0 after a close.
            RecordingStartTime = 0l;
            RecordEndTime = 0l;
            lock.unlock();
        }
        // Native close runs only after the writer has left its loop, so it never overlaps a
        // writevideo call.
        close();
    }

    public void cleanUP() {
        videoDataQueue.clear();
        audioDataQueue.clear();
    }

    private long lastQueueTime = System.currentTimeMillis();
    /**
     * The array is stored by reference, not copied. When not recording, audio older than the head
     * video frame plus 200 ms is dropped first. For example, with a video head at 1000 and audio
     * heads at 900, 1100 and 1250, the first two are dropped and 1250 is kept.
     */
    public void queueAudioData(byte[] data, int len, long time) {
        if (data == null || len == 0) return;
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.data = data;
        mediaInfo.len = len;
        mediaInfo.type = 1;
        mediaInfo.timestamp = time;
        try {
            while (audioDataQueue != null && !audioDataQueue.isEmpty() && audioDataQueue.peek() != null) {
                if (videoDataQueue == null || videoDataQueue.peek() == null ||
                        audioDataQueue.peek().timestamp - videoDataQueue.peek().timestamp >= 200 ||
                        isRecording) {
                    break;
                }
                audioDataQueue.poll();
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            if (audioDataQueue == null) {
                audioDataQueue = new ConcurrentLinkedQueue<>();
            }
        }

        audioDataQueue.add(mediaInfo);
    }

    /**
     * Frames are accepted only while recording. Any format other than YV12 is treated as NV21.
     */
    public void queueVideoData(byte[] data, long time, int r,
                               String timeStr, int format) {
        Log.e("WriteVideo-Tag", "fetch data add---" + (System.currentTimeMillis() - lastQueueTime));
        lastQueueTime = System.currentTimeMillis();
        if (!isRecording) return;
        if (data == null) return;

        int count = 0;
        try {
            while (videoDataQueue != null && !videoDataQueue.isEmpty() && videoDataQueue.peek() != null) {
                // When StorageUtil reports no cached memory space, at most two of the oldest
                // frames are dropped per call, so the queue shrinks gradually rather than being
                // emptied.
                if (!StorageUtil.hasCachedMemorySpace() && count < 2) {
                    videoDataQueue.poll();
                    count++;
                    continue;
                }
                break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (videoDataQueue == null) {
                videoDataQueue = new ConcurrentLinkedQueue<>();
            }
        }

        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.data = data;
        mediaInfo.timestamp = time;
        mediaInfo.type = 0;
        mediaInfo.rotation = r;
        mediaInfo.timeStr = timeStr;
        if (format == ImageFormat.YV12) {
            mediaInfo.dataFmt = DataFormat.YV12;
        } else {
            // ImageFormat.NV21
            mediaInfo.dataFmt = DataFormat.NV21;
        }
        videoDataQueue.add(mediaInfo);
    }

    /**
     * Builds a pre-recording buffer: it accepts frames only while not recording. Open does not
     * clear the queue, so these frames are later written first.
     */
    public void queueCachedVideoData(byte[] data, long time, int r,
                                     String timeStr, int format) {
        if (isRecording) return;
        if (data == null) return;

        int count = 0;
        try {
            while (videoDataQueue != null && !videoDataQueue.isEmpty() && videoDataQueue.peek() != null) {
                // Up to two head frames are dropped per call when they are more than 5 s older
                // than the new frame, or when memory is low. For example, with the new time at
                // 12000, a head at 6500 (5500 ms older) is dropped and a next head at 7100 (4900
                // ms) is kept.
                if ((time - videoDataQueue.peek().timestamp > 1000 * 5
                        || !StorageUtil.hasCachedMemorySpace()) && count < 2) {
                    videoDataQueue.poll();
                    count++;
                    continue;
                }
                break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (videoDataQueue == null) {
                videoDataQueue = new ConcurrentLinkedQueue<>();
            }
        }

        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.data = data;
        mediaInfo.timestamp = time;
        mediaInfo.type = 0;
        mediaInfo.rotation = r;
        mediaInfo.timeStr = timeStr;
        if (format == ImageFormat.YV12) {
            mediaInfo.dataFmt = DataFormat.YV12;
        } else {
            // ImageFormat.NV21
            mediaInfo.dataFmt = DataFormat.NV21;
        }
        videoDataQueue.add(mediaInfo);
    }

    private long cachedTime() {
        try {
            if (videoDataQueue != null && !videoDataQueue.isEmpty() &&
                    videoDataQueue.peek() != null) {
                return System.currentTimeMillis() - videoDataQueue.peek().timestamp;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (videoDataQueue == null) {
                videoDataQueue = new ConcurrentLinkedQueue<>();
            }
        }

        return 0;
    }

    /**
     * The span between the first and the latest written video timestamps; the writer uses it to
     * decide how much audio to write.
     */
    public long recordedTime() {
        return RecordEndTime - RecordingStartTime;
    }

    public void printEndTimes() {
        Log.e("writevideo", df.format(new Date(RecordEndTime)) + " )) : (( " + df.format(new Date(RecordingStartTime)));
    }

    /**
     * Stops the encoder if one was built and drops the Context. It does not call Close.
     */
    public void Destroy() {
        if (avcEncoder != null) avcEncoder.StopEncoder();
        contextRef.clear();
    }

    private native int open(String filename, int videoFrameRate,
                            int videoHeight, int videoWidth, int videoBitRate,
                            int audioSampleRate, int audioChannels, int audioBitRate,
                            int videoGop);

    private native String close();

    private native String writeTestData();

    private native int writevideo(byte[] data, long time, int format);

    private native int writeaudio(byte[] data, int length);

    private native int writeaudioRS(byte[] data, int resampleSize, int length);

    public native String stringFromJNI();

    public native boolean PCM2AACInit(int Audio_Channels, int Audio_SampleRate);

    public native byte[] encodePCM2AAC(byte[] Audio_data, int Ret_Size, int pts);

    public native void RtspCloseVideo();

    public native byte[] encodeYUV2H264(byte[] NV21Vid, int W, int H, boolean reverse, int ret_size);

    public native int getEncodeDataCount();

    public native int getAudioSamplesSize();

    public native void closeAudio();

    /**
     * A queued item; len is set only for audio, while rotation, timeStr and dataFmt are set only
     * for video.
     */
    public static class MediaInfo {
        public byte[] data;
        public long timestamp;
        public int type; // 0, 视频帧，1 音频帧
        public int rotation = 0;
        public int len;
        public DataFormat dataFmt = DataFormat.YV12;
        public String timeStr;
    }

    /**
     * 编码进程
     */
    private writerProcess writerProcess = null;
    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US);
    private long RecordingAudioStartTime = 0l, RecordingAudioEndTime = 0l;

    
    /**
     * One instance is created per Open, so the timing bases, counters and the thumbnail flag start
     * fresh for each recording.
     */
    class writerProcess extends Thread {

        private volatile boolean isQuit = false;


        /**
         * The interrupt ends a pending 3 ms sleep early; the loop then sees isQuit and exits.
         */
        public void quit() {
            isQuit = true;
            interrupt();
        }

        /**
         * onceVideoTime and onceAudioTime hold the first valid timestamps, and 0 means none has
         * been seen yet.
         */
        long onceVideoTime = 0l;
        long onceAudioTime = 0l;

        /**
         * These counters feed a log line about once a second; totalNum starts at 1 and is never
         * reset.
         */
        long lastWriteTime = System.currentTimeMillis();
        int writeNum = 0;
        int totalNum = 1;
        int logNum = 0;

        @Override
        public void run() {
            try {
                lock.lock();
                while (isRecording && !isQuit) {
                    MediaInfo m = videoDataQueue.poll();
                    // An empty or missing frame only causes a 3 ms sleep; the audio section below
                    // still runs on that pass.
                    if (m == null || m.data == null || m.data.length <= 0) {
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // continue here also skips the audio section for this pass.
                        if (m.timestamp <= 0L) {
                            Log.e("WriteVideo-Tag", "Invalid timestamp: " + m.timestamp);
                            continue;
                        }
                        Log.e("WriteVideo-Tag", "fetch data Yes---" + System.currentTimeMillis());
                        if (onceVideoTime == 0L) {
                            onceVideoTime = m.timestamp;
                            RecordingStartTime = m.timestamp;
                            RecordEndTime = m.timestamp;
                        }
                        int tmpRotate = m.rotation;
                        // horizontal output with a portrait rotation is written without rotating
                        boolean isFrameVertical = (isHorizontal() && (tmpRotate == 90 || tmpRotate == 270));
                        if (!isHorizontal() && (tmpRotate == 0 || tmpRotate == 180)) {
                            tmpRotate += 90;
                        }

                        long startTime = System.currentTimeMillis();
                        if (m.dataFmt == DataFormat.NV21) {
                            // NV21 is converted to I420 using the preview size; a null result
                            // drops the frame on the next line.
                            m.data = LibYUVUtil.NV21ToI420(m.data, _preWidth, _preHeight);
                        }
                        if (m.data == null) continue;

                        // Rotation runs only when it is needed, not skipped for a portrait frame
                        // in landscape output, and allowed by isSupportYUVUtil.
                        if (tmpRotate != 0 && !isFrameVertical && isSupportYUVUtil) {
                            m.data = LibYUVUtil.I420Rotate(m.data, _preWidth, _preHeight, tmpRotate);
                        }
                        if (m.data == null) continue;

                        // Only the first frame of each recording is used. It is copied because
                        // m.data is later watermarked and encoded on this thread while the copy is
                        // scaled on a separate thread.
                        if(!ThumbSaved && m.data.length > 0){
                            ThumbSaved = true;
                            ThumbProcessData = new byte[m.data.length];
                            System.arraycopy(m.data, 0, ThumbProcessData, 0, m.data.length);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Landscape output is fixed at 320 wide, so 1280x720 gives a
                                    // scale of 0.25 and a height of 180. Portrait output is fixed
                                    // at 240 high, so 720x1280 gives a scale of 0.1875 and a width
                                    // of 135. These locals shadow the fields of the same name.
                                    int targetWidth, targetHeight;
                                    if(mWidth >= mHeight){
                                        targetWidth = 320;
                                        float scale = 1f * (float) targetWidth / (float) mWidth;
                                        targetHeight = Math.round((float) mHeight * scale);
                                    }else{
                                        targetHeight = 240;
                                        float scale = 1f * (float) targetHeight / (float) mHeight;
                                        targetWidth = Math.round((float) mWidth * scale);
                                    }
                                    byte[] nv12 = LibYUVUtil.I420Scale(
                                            ThumbProcessData, mWidth, mHeight, targetWidth, targetHeight, 3
                                    );
                                    Bitmap bitmap = I420ToNV21ToBitmap(
                                            nv12,
                                            targetWidth,
                                            targetHeight
                                    );
                                    if (bitmap == null) return;
                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        // TimeFormat split on "_" gives the yyyy-MM-dd-HH part as
                                        // a folder and the minutes as the file name, so a second
                                        // recording in the same minute writes to the same path.
                                        String timeStr = new SimpleDateFormat(TimeFormat, Locale.US).format(new Date());
                                        String[] split = timeStr.split("_");
                                        String end = split[1] + ".jpg";
                                        String dirPath = PathUtil.GetTemporaryFolder("thumb") + split[0];
                                        FileUtil.mkdirs(dirPath);
                                        String filePath = dirPath + "/" + end;
                                        File file = new File(filePath);
                                        fileOutputStream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                                fileOutputStream);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (null != fileOutputStream) {
                                            try {
                                                fileOutputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                }
                            }).start();
                        }

                        if (waterSupport) {
                            // The watermark is drawn into m.data in place, using the output size
                            // and the frame's own timeStr.
                            WaterMarkUtil.waterMark(m.data, mWidth, mHeight, m.timeStr);
                        }
                        Log.e("AVC Encoder", " before");
                        // The encoder path converts the frame to NV12, encodes it, and marks the
                        // result as h264 so that native code receives format code 2.
                        if (canUseAVC) {
                            if (avcEncoder.encoderParams.started) {
                                m.data = LibYUVUtil.I420ToNV12(m.data, _preWidth, _preHeight);
                                m.data = avcEncoder.encodeFrame(m.data);
                                m.dataFmt = DataFormat.h264;
                            }
                        }
                        Log.e("AVC Encoder", " after");
                        Log.e("WriteVideo-Tag", "handle data middle ---" + (System.currentTimeMillis() - startTime));
                        // The timestamp is relative to the first frame; for example, a first frame
                        // at 5000 and this one at 5033 give 33.
                        if (isRecording && m.data != null) {
                            long budget = (m.timestamp);
                            writevideo(m.data, (m.timestamp - onceVideoTime), m.dataFmt.ordinal());
                            Log.e("WriteVideo-Tag", "just write num --- time :: " + budget);
                            writeNum++;
                            totalNum++;
                            if (System.currentTimeMillis() - lastWriteTime >= 1000) {
                                logNum++;
                                Log.e("WriteVideo-Tag", "just write num --- nums: " + logNum + "--------" + writeNum + " / " + totalNum);
                                writeNum = 0;
                                lastWriteTime = System.currentTimeMillis();
                            }
                            // RecordEndTime advances only for written frames, which grows
                            // recordedTime.
                            RecordEndTime = m.timestamp;
                        }
                        Log.e("WriteVideo-Tag", "handle data ---10010--" + (System.currentTimeMillis() - startTime));
                    }
                    /**
                     * Sync the timestamp of video and audio
                     * */
                    if (shouldWriteAudio) {
                        // The first valid audio chunk sets the audio base. An invalid head is
                        // dropped, and continue restarts the loop.
                        if(onceAudioTime == 0){
                            MediaInfo d = audioDataQueue.peek();
                            if(d != null){
                                if (d.timestamp <= 0L) {
                                    Log.e("WriteVideo-Tag", "Invalid timestamp: " + d.timestamp);
                                    audioDataQueue.poll();
                                    continue;
                                }
                                onceAudioTime = d.timestamp;
                                RecordingAudioStartTime = d.timestamp;
                                RecordingAudioEndTime = d.timestamp;
                            }
                        }
                        MediaInfo d;
                        // At least one chunk is polled on each pass. Polling continues while the
                        // written audio span is shorter than the written video span, and stops
                        // when the queue is empty. For example, with video at 1000 ms and audio at
                        // 980 ms, it polls again. A chunk polled after recording stops is
                        // discarded.
                        do{
                            d = audioDataQueue.poll();
                            if (isRecording && d != null && d.data.length > 0) {
                                Log.e("writeaudio", d.data.length + " : " + audioDataQueue.size() + " : " + df.format(new Date(d.timestamp)) + " : " + (d.timestamp - onceAudioTime));
                                writeaudio(d.data, d.len);
                                RecordingAudioEndTime = d.timestamp;
                            }
                        }while(d != null && RecordingAudioEndTime - RecordingAudioStartTime < recordedTime());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                lock.unlock();
            }
        }

        private final String TimeFormat = "yyyy-MM-dd-HH_mm";
        
        final int targetWidth = 320;
        final int targetHeight = 240;
        
        /**
         * Set on the first frame, so each writer thread saves one thumbnail.
         */
        boolean ThumbSaved = false;
        byte[] ThumbProcessData = null;
    }
}
