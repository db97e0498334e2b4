/*
 * Runs one camera preview frame through motion and audio alarm checks, then hands the frame to the
 * camera service's data queue. The constructor reads PhotoSettings and creates the detector shared
 * in DetectionCoreSets if none exists yet. A static flag lets only one run() process a frame at a
 * time; a frame that arrives while another is in progress is dropped. The recording mode from
 * motionAndRecordValue() decides which checks run, and they update the shared scene-in-motion flag
 * and the file-name suffix.
 */
package dhq.service;

import android.content.Context;
import android.util.Log;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CameraService;
import dhq.common.util.LocalResource;
import dhq.data.DataInfo;
import dhq.detection.DetectionCoreSets;
import dhq.detection.OpenCVMotionDetection;
import dhq.detection.RgbMotionDetection;
import dhq.util.PhotoSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class WorkImage implements Runnable {

    /**
     * Static, so it is shared by every WorkImage; compareAndSet in run() admits one frame at a
     * time, and both exits of the try reset it.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    private final PhotoSettings mSettings;
    private final IMSGUpdater mTextUpdater;
    private final CameraService cameraService;

    private DataInfo mDataInfo;

    WorkImage(Context context, IMSGUpdater textUpdater, DataInfo dataInfo) {
        mDataInfo = dataInfo;
        mTextUpdater = textUpdater;
        // The context must be a CameraService or this cast throws ClassCastException; its
        // dataQueue receives the processed frames.
        cameraService = (CameraService) context;
        mSettings = new PhotoSettings(context);
        // The detector is created once and reused, so a later change to openCVLibSupport has no
        // effect while it exists.
        if (DetectionCoreSets.detector == null) {
            if (mSettings.openCVLibSupport) {
                DetectionCoreSets.detector = new OpenCVMotionDetection(CameraService.openCVUtil);
            } else {
                DetectionCoreSets.detector = new RgbMotionDetection();
            }
        }
    }

    @Override
    public void run() {

        // With no frame, only JobFinished is signalled; nothing is queued and the processing flag
        // is left untouched.
        if (mDataInfo == null || mDataInfo.data == null) {
            if (mTextUpdater == null)
                Log.v("CameraService", "PhotoLock released!");
            else
                Log.v("MobileWebCam", "PhotoLock released!");
            if (mTextUpdater != null)
                mTextUpdater.JobFinished();
            return;
        }

        // skip this frame while a previous one is still being processed
        if (!processing.compareAndSet(false, true))
            return;

        try {

            // Mode 1 records continuously, so the motion flag is cleared and no detection runs.
            if (mSettings.motionAndRecordValue() == 1) {
                if (mTextUpdater != null)
                    mTextUpdater.Toast(LocalResource.getInstance().GetString("record_in"), 1000);
                DetectionCoreSets.setSceneInMotion(false);
            } else {
                /*
                 * 当前处于移动中
                 */
                if (DetectionCoreSets.isSceneInMotion()) {
                    if (mTextUpdater != null)
                        mTextUpdater.Toast(LocalResource.getInstance()
                                .GetString("record_in"), 1000);

                    // In mode 2 while motion is ongoing, detection keeps running only while
                    // checkedNumInOneClip is below 20.
                    if (mDataInfo.data != null && mSettings.motionAndRecordValue() == 2
                            && OpenCVMotionDetection.checkedNumInOneClip < 20/* 如果检测次数已达20次 则不用再检测 */) {
                        DetectionCoreSets.detector.detect(mDataInfo.data, mSettings.previewW, mSettings.preViewH,
                                mSettings.mMotionPixels);
                    }
                    /*
                     * 如果未检测
                     */
                } else {
                    // audio or picture detection triggered an alarm
                    if (mDataInfo.data != null
                            && (mSettings.motionAndRecordValue() == 3 || mSettings.motionAndRecordValue() == 2)
                            && (DetectionCoreSets.AudioCheckedIn200ms() || DetectionCoreSets.detector.detect(
                            mDataInfo.data, mSettings.previewW, mSettings.preViewH, mSettings.mMotionPixels))) {
                        // 移动报警中
                        if (mTextUpdater != null)
                            mTextUpdater.Toast(LocalResource.getInstance()
                                    .GetString("record_in"), 1000);
                        // Reached in mode 2 or 3 when audio was detected in the last 200 ms or the
                        // detector fired; because of ||, the detector isn't called once audio has
                        // already triggered.
                        DetectionCoreSets.setSceneInMotion(true);
                        DetectionCoreSets.refreshDetectSuffix();
                    } else if (
                            mDataInfo.data != null && mSettings.motionAndRecordValue() == 0
                                    && DetectionCoreSets.detector.detect(mDataInfo.data,
                                    mSettings.previewW, mSettings.preViewH, mSettings.mMotionPixels)) {
                        // 图像报警中
                        if (mTextUpdater != null)
                            mTextUpdater.Toast(LocalResource.getInstance()
                                    .GetString("record_in"), 1000);
                        DetectionCoreSets.setSceneInMotion(true);
                        // Mode 0 alarms on the picture only.
                        DetectionCoreSets.mDetectSuffix = "Alarm_motion_";
                    } else if (
                            mDataInfo.data != null && mSettings.motionAndRecordValue() == 4 && DetectionCoreSets.AudioCheckedIn200ms()) {
                        // 声音报警中
                        if (mTextUpdater != null)
                            mTextUpdater.Toast(LocalResource.getInstance().GetString("record_in"), 1000);
                        DetectionCoreSets.setSceneInMotion(true);
                        // Mode 4 alarms on audio only.
                        DetectionCoreSets.mDetectSuffix = "Alarm_audio_";
                    } else if (!mSettings.isAlwaysRecordingTwoScene()) {
                        // 无报警
                        if (mTextUpdater != null)
                            mTextUpdater.Toast(LocalResource.getInstance()
                                    .GetString("no_motion_detect"), 1000);
                        // When always-recording is on, this branch is skipped and the previous
                        // suffix stays.
                        DetectionCoreSets.mDetectSuffix = "";
                    }
                }


            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception drops this frame: the null check below then skips queueing.
            mDataInfo = null;
            // clean up for the next run
            processing.set(false);
        }

        System.gc();
        if (mDataInfo != null) {
            Log.e("WriteVideo-Tag", "fetch data add outre---" + System.currentTimeMillis() + "---time: " + mDataInfo.timeStamp);
            // The frame is queued whatever the detection result; the alarm outcome only travels
            // through the shared DetectionCoreSets state.
            cameraService.dataQueue.offer(mDataInfo);
        } else
            Log.e("UploadFTPVideoTask", "Skipped image of size 0!");

        Log.v("MobileWebCam", "PhotoLock released!");

        // clean up for the next run
        processing.set(false);

    }

}
