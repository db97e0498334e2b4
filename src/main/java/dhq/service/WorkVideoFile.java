package dhq.service;

import android.content.Context;
import android.util.Log;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CameraLifecycleService;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.data.DataInfo;
import dhq.detection.DetectionCoreSets;
import dhq.detection.OpenCVMotionDetection;
import dhq.ffmpegwrapper;
import dhq.util.PhotoSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The video pipeline of the camera service: frames from its sourceQueue pass the motion gate
 * (WorkImage) into its dataQueue; the generator writes them through ffmpegwrapper into clips of
 * the set length ("video/<prefix>yyyy-MM-dd-HH_mm_ss.no.mp4", continuously or while motion or
 * sound was found); the uploader queues the finished clips for UploadFTPVideoTask.
 */
public class WorkVideoFile {
    private static final String TAG = "WorkVideoFile";
    private final CameraLifecycleService mService;
    private final ffmpegwrapper mWrapper;
    private final PhotoSettings mSettings;
    /** Shared with the upload scanner, which outlives a restart of the pipeline. */
    private static volatile IMSGUpdater mTextUpdater;

    private volatile boolean destroyed = false;
    private volatile boolean newFileToFire = false;
    private static volatile boolean uploadStopped = false;
    private Thread sourceThread, generateThread;
    private static Thread uploadThread;

    /** The clip being written, null between clips. */
    private static volatile String currentClip = null;
    private long clipStartTime = 0;
    private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);

    public WorkVideoFile(Context service, ffmpegwrapper wrapper) {
        mService = (CameraLifecycleService) service;
        mWrapper = wrapper;
        mSettings = new PhotoSettings(service);
    }

    public void setITextUpdater(IMSGUpdater updater) {
        mTextUpdater = updater;
    }

    /** The clip being written is closed at the next frame, so a new one starts. */
    public void setNewFileToFireFlag() {
        newFileToFire = true;
    }

    public void startUpload() {
        uploadStopped = false;
        UploadFTPVideoTask.StartFTP();
    }

    public void stopUpload() {
        uploadStopped = true;
        UploadFTPVideoTask.StopFTP();
    }

    /** sourceQueue -> WorkImage (motion and sound detection) -> dataQueue. */
    public synchronized void handleSourceQueue() {
        if (destroyed || (sourceThread != null && sourceThread.isAlive())) {
            return;
        }
        sourceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!destroyed) {
                    try {
                        DataInfo info = mService.sourceQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (info == null) {
                            continue;
                        }
                        if (info.size != null && (info.size.getWidth() != mSettings.previewW || info.size.getHeight() != mSettings.preViewH)) {
                            // The detector and the orientation checks read the frame size from
                            // these settings.
                            mSettings.SavePreferSettings("previewW", info.size.getWidth());
                            mSettings.SavePreferSettings("previewH", info.size.getHeight());
                        }
                        new WorkImage(mService, mTextUpdater, info).run();
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "handleSourceQueue: " + e);
                    }
                }
            }
        }, "WorkVideoFile-source");
        sourceThread.start();
    }

    /** dataQueue -> ffmpegwrapper, one clip of videoUploadFrequency seconds at a time. */
    public synchronized void startTdGenerateVideoFile() {
        if (destroyed || mWrapper == null || (generateThread != null && generateThread.isAlive())) {
            return;
        }
        generateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!destroyed) {
                    try {
                        DataInfo info = mService.dataQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (info == null || info.data == null) {
                            if (mWrapper.isRecording() && (newFileToFire || clipEnded())) {
                                finishClip();
                            }
                            continue;
                        }
                        String waterStr = StringUtil.getWaterTimeStr(mSettings.watermark_format, mSettings.watermark_org, mService);
                        boolean continuous = mSettings.motionAndRecordValue() == 1;
                        if (mWrapper.isRecording()) {
                            mWrapper.queueVideoData(info.data, info.timeStamp, info.rotation, waterStr, info.previewType);
                            if (newFileToFire || clipEnded()) {
                                finishClip();
                            }
                        } else if (continuous || DetectionCoreSets.isSceneInMotion()) {
                            newFileToFire = false;
                            openClip(info, continuous ? "" : DetectionCoreSets.mDetectSuffix);
                            mWrapper.queueVideoData(info.data, info.timeStamp, info.rotation, waterStr, info.previewType);
                        } else {
                            newFileToFire = false;
                            // Kept before the motion, written first when a clip opens.
                            mWrapper.queueCachedVideoData(info.data, info.timeStamp, info.rotation, waterStr, info.previewType);
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Throwable e) {
                        Log.e(TAG, "startTdGenerateVideoFile: " + e);
                        XLog.logINFOToFile(TAG, "generate video failed: " + e);
                        currentClip = null;
                    }
                }
            }
        }, "WorkVideoFile-generate");
        generateThread.start();
    }

    private boolean clipEnded() {
        long length = mSettings.videoUploadFrequency > 0 ? mSettings.videoUploadFrequency * 1000L : mWrapper.RecordTime;
        return System.currentTimeMillis() - clipStartTime >= length;
    }

    private void openClip(DataInfo info, String prefix) {
        int w = info.size != null ? info.size.getWidth() : mSettings.previewW;
        int h = info.size != null ? info.size.getHeight() : mSettings.preViewH;
        // The output turns with the data the same way the frames sent to viewers do.
        int rotation = info.rotation;
        boolean horizontal = CameraLifecycleService.isHorizontal(mSettings);
        if (!horizontal && (rotation == 0 || rotation == 180)) {
            rotation += 90;
        }
        boolean keep = (rotation == 0 || rotation == 180) || horizontal;
        int outW = keep ? w : h;
        int outH = keep ? h : w;
        int fps = Math.max(1, 1000 / mSettings.getSelect_Frequency_temp());

        String name = (prefix == null ? "" : prefix)
                + new SimpleDateFormat(CommonParams.videoName_TimeFormat, Locale.US).format(new Date()) + ".no.mp4";
        String path = PathUtil.GetTemporaryFolder("video") + name;
        mWrapper.setIncludeAudio(mSettings.need_record_audio);
        currentClip = path;
        clipStartTime = System.currentTimeMillis();
        int ret = mWrapper.Open(path, fps, outH, outW, outW * outH * 2, CommonParams.SampleRateInHZ, 1, 32000,
                fps * 2, w, h, mSettings.yuvLibSupport, true, mSettings.watermark_on);
        XLog.logINFOToFile(TAG, "open clip " + path + " " + outW + "x" + outH + "@" + fps + " -> " + ret);
    }

    private void finishClip() {
        newFileToFire = false;
        try {
            mWrapper.Close();
        } catch (Throwable e) {
            Log.e(TAG, "close clip: " + e);
        }
        XLog.logINFOToFile(TAG, "clip finished " + currentClip);
        currentClip = null;
        CoreParams.lastGenerateUpFileTime_Video = System.currentTimeMillis();
        CoreParams.gUploadingCount++;
        if (mSettings.motionAndRecordValue() != 1) {
            // The next clip needs new motion or sound.
            DetectionCoreSets.setSceneInMotion(false);
            OpenCVMotionDetection.checkedNumInOneClip = 0;
        }
        if (mTextUpdater != null) {
            mTextUpdater.UpdateText();
        }
    }

    /** Finished clips ("*.no.mp4" other than the one being written), oldest first. */
    private File[] finishedClips() {
        File[] files = new File(PathUtil.GetTemporaryFolder("video")).listFiles(
                f -> f.isFile() && f.getName().endsWith(".no.mp4") && !f.getAbsolutePath().equals(currentClip)
                        && !f.getName().startsWith(DetectionCoreSets.DetectSuffix.LocalStr));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files;
    }

    /**
     * Scans the finished clips and uploads them one at a time, while CoreParams.Scan_Up_VideoThread
     * stays set (it is cleared when the service starts again or switches to photos). Starting it (as a restart of the
     * camera does) lifts an earlier stopUpload.
     */
    public void startTdUploadVideoFile() {
        uploadStopped = false;
        synchronized (WorkVideoFile.class) {
            if (uploadThread != null && uploadThread.isAlive()) {
                return;
            }
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (CoreParams.Scan_Up_VideoThread) {
                        try {
                            if (!uploadStopped && !UploadFTPVideoTask.StopUploading && !uploadRunning.get()) {
                                if (UploadFTPVideoTask.uploadDirs.peek() == null) {
                                    File[] clips = finishedClips();
                                    for (int i = 0; i < clips.length && i < 4; i++) {
                                        UploadFTPVideoTask.uploadDirs.offer(clips[i].getAbsolutePath());
                                    }
                                }
                                if (UploadFTPVideoTask.uploadDirs.peek() != null) {
                                    uploadRunning.set(true);
                                    new UploadFTPVideoTask(mTextUpdater, mSettings) {
                                        @Override
                                        protected String doInBackground(String... params) {
                                            try {
                                                return super.doInBackground(params);
                                            } finally {
                                                uploadRunning.set(false);
                                            }
                                        }
                                    }.toUpExecute();
                                }
                            }
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        } catch (Exception e) {
                            uploadRunning.set(false);
                            Log.e(TAG, "startTdUploadVideoFile: " + e);
                        }
                    }
                }
            }, "WorkVideoFile-upload");
            uploadThread.start();
        }
    }

    public void Destroy() {
        destroyed = true;
        if (sourceThread != null) sourceThread.interrupt();
        if (generateThread != null) {
            generateThread.interrupt();
            try {
                generateThread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        if (mWrapper != null && mWrapper.isRecording()) {
            finishClip();
        }
    }
}
