/*
 * Runs a background camera service on CameraX that turns each analysed frame into one I420 byte
 * array and hands it to up to three consumers: recording (per-image save jobs or the video source
 * queue), WebRTC viewers, and motion detection on a copy scaled down to a long side of 640.
 * onCreate builds the CameraXManager and registers its listeners. Once the provider reports ready,
 * tryOpenCam copies the settings into CameraParamHasSet, picks the YUV size and turns analysis on.
 * A self-reposting task on mHandler runs once a second to start or stop the camera, analysis and
 * audio, raise timed photo requests, and refresh the UI. That task and the frame callback share
 * timestamps, the takenOneActionIn request flag and the static CameraXManager.bestSize_YUV.
 */
package dhq.cloudcamera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.AudioRecord;
import android.util.Log;
import android.util.Size;
import android.view.View;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import dhq.Iface.IMSGUpdater;
import dhq.LibYUVUtil;
import dhq.WaterMarkUtil;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.LogUtil;
import dhq.common.util.PackageUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CameraModuleSelect;
import dhq.data.CameraParamHasSet;
import dhq.data.CoreParams;
import dhq.data.DataInfo;
import dhq.detection.DetectionCoreSets;
import dhq.service.WorkImageII;
import dhq.service.WorkImageXTaken;
import dhq.service.webrtc.PCManager;
import dhq.service.webrtc.SignalRWebRTCSession;
import dhq.service.webrtc.WebRTCUtil;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.CameraXManager;
import dhq.util.NotificationUtil;
import dhq.util.PhotoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/*!
 * 相机服务 - 使用Google CameraX。
 *
 * @brief 使用Google CameraX预览图形、采集音视频数据并分发的后台服务。
 */
public class CameraServiceX extends CameraLifecycleService implements CameraXManager.CameraDataListener {
    /**
     * Used three ways: as the delay of the maintenance loop, as the gate in handlePerSecondTask,
     * and as the length of the frame-counting window in onFrameReceived.
     */
    private static final long Check_State_INTERVAL_MS = 1000; // 1秒检查一次状态
    private static final long PC_CLEAN_INTERVAL = 3 * 60 * 1000; // 3分钟清理一次
    private static final long LIVE_UI_REFRESH_INTERVAL = 1500; // Live UI刷新间隔
    /**
     * 1000 / 200 means viewers receive at most five frames per second, measured from lastSendTime.
     */
    private static final long WEBRTC_SEND_INTERVAL = 200; // WebRTC发送间隔（200ms）
    private static final long MOTION_CHECK_INTERVAL = 1000; // 运动检测间隔（1秒）
    /**
     * 3,600,000 ms, the age at which an hourly periodic photo or periodic save is forced.
     */
    private final long oneHourMs = TimeUnit.HOURS.toMillis(1);
    /**
     * In image mode with mSelect_FrequencyII at or above 30000 ms, photos come from timed requests
     * in handlePerSecondTask instead of from every frame. Only above 30000 is motion detection
     * also skipped, so exactly 30000 uses requests and still runs detection.
     */
    private static final int TakenStrategy_Time_MS = 30 * 1000;
    /**
     * The issue tip is shown once three per-second checks in a row find the audio recorder not
     * recording.
     */
    private static final int AUDIO_WAIT_MAX_COUNT = 3; // 音频等待最大计数
    private CameraXManager cameraXManager;
    /**
     * Frames seen since the current one-second window opened; onFrameReceived resets it when the
     * window closes.
     */
    private int numOfFramesPerSecond = 0;
    /**
     * Starts at -2 and becomes -1 when the first window closes, because that window opens at time
     * 0 and its count is not a real rate. Afterwards it holds the last measured frames per second,
     * which is passed to ShouldFetchData.
     */
    private int numRule = -2;
    private long startTimeInMills = System.currentTimeMillis();
    /**
     * Starts at 0, so the first recorded frame in handleRecordImage runs the once-a-minute
     * periodic check at once.
     */
    private long checkPeriodTime = 0;
    private long checkPCStates = System.currentTimeMillis();// WebRTC,汇报连接状态，并及时清理废弃连接。
    /**
     * Consecutive per-second checks that found audio needed but not recording; tryShutdownCamera
     * also zeroes it.
     */
    private int waitAudioGap = 0; // 等待音频的看门狗
    // 来源数据分发时使用
    private final DataInfo lastVideoOriData = new DataInfo();// 用于源数据分发控制。
    // 用于WebRTC分发。
    private long lastSendTime = 0;
    /**
     * These timestamps start at 0, so the first check of each throttle passes immediately.
     */
    private long lastRefreshLiveUITime = 0;
    private long lastCheckMotionTime = 0;
    /**
     * Shared by the timed requests in handlePerSecondTask, the request handling in
     * handleRecordDataDelivery and the interval check in handleRecordImage, so each path pushes
     * back the others' next save.
     */
    private long lastSavePicTime = 0;
    /**
     * Single-element arrays act as mutable holders. This one starts at construction time, so the
     * first media-source recheck from handleVideoSourceQueue waits a full minute.
     */
    private final long[] lastCheckAudioTime = {System.currentTimeMillis()};
    /**
     * Holds a whole second (not milliseconds), so handleRecordImage decides recordOne at most once
     * per second.
     */
    private final long[] lastHisSavedTime = {0};
    /**
     * Each step sits in its own try block, so a failure in one step still lets the later steps and
     * the re-post run. The loop continues only while both cameraXManager and mHandler exist;
     * onCreate starts it and onDestroy removes it.
     */
    private final Runnable maintenanceRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here skips the re-post at the end, so the loop stays stopped until it is
            // posted again.
            if (cameraXManager == null || mHandler == null) return;
            long now = System.currentTimeMillis();
            try {
                // 按秒级检查录像开关、录音开关、播放开关情况
                try {
                    handlePerSecondTask(now);
                } catch (Exception ex) {
                    WebRTCUtil.logE(TAG + "handlePerSecondTask 异常" + ex);
                }
                // handlePerSecondTask 中可能已经关闭了相机
                if (cameraXManager == null) return;

                // 刷新LiveUI
                try {
                    refreshLiveUI(now);
                } catch (Exception ex) {
                    WebRTCUtil.logE(TAG + "refreshLiveUI 异常" + ex);
                }
                // 检查屏幕方向变化
                try {
                    handleOrientationChange();
                } catch (Exception ex) {
                    WebRTCUtil.logE(TAG + "handleOrientationChange 异常" + ex);
                }
                // The flag is cleared first, so one request causes exactly one refresh.
                if (refreshFootButtons) {
                    refreshFootButtons = false;
                    // 刷新按钮显示
                    if (uiCallback != null) {
                        uiCallback.refreshFootWithAccountTip();
                    }
                    if (mMsgUpdater != null) {
                        mMsgUpdater.ToastError(""); // 清空上面显示的文件名
                    }
                }
                // 录像设置中的周期性检查逻辑
                try {
                    checkIfRefreshLogical();
                } catch (Exception ex) {
                    WebRTCUtil.logE(TAG + "checkIfRefreshLogical 异常" + ex);
                }
                // 检查属性状态是否和内存保持一致。
                try {
                    checkPropertyState();
                } catch (Exception ex) {
                    WebRTCUtil.logE(TAG + "checkPropertyState 异常" + ex);
                }
                // 根据触摸和远程观看状态停止或恢复渲染
                try {
                    handleTouchRenderState();
                } catch (Exception ex) {
                    WebRTCUtil.logE(TAG + "handleTouchRenderState 异常" + ex);
                }
            } catch (Throwable e) {
                // Catches Throwable raised outside the per-step catches, such as from the
                // foot-button callbacks, so control still reaches the re-post below.
                WebRTCUtil.logE(TAG + "心跳任务严重异常" + e);
            }

            // 继续下一轮检查
            if (cameraXManager != null && mHandler != null) {
                // Re-posts itself one interval after this run ends, so drift builds up and two
                // runs are at least a second apart.
                mHandler.postDelayed(this, Check_State_INTERVAL_MS);
            }
        }
    };
    /**
     * Start of the current frame-counting window. Because it starts at 0, the very first frame
     * closes a window, which is why numRule goes from -2 to -1 first.
     */
    long lastCheckTime = 0;
    /**
     * Set by handlePerSecondTask and read and cleared on the frame path; volatile makes a write on
     * one thread visible to another. While it is set, NotUseTakenStrategy returns true, so the
     * next recorded frame is routed to a single taken photo.
     */
    public volatile boolean takenOneActionIn = false;

    /**
     * Only logs; all setup happens in onCreate.
     */
    public CameraServiceX() {
        XLog.logINFOToFile(TAG, ">>> CameraServiceX() init");
    }

    /**
     * Frames are needed when recording is on and frames drive recording (video mode, or image mode
     * not using timed requests), or when at least one real viewer is connected. In image mode with
     * a long frequency, a pending request makes this true, so the same per-second run that sets
     * takenOneActionIn turns analysis back on.
     */
    public boolean NeedDataBack() {
        return (CoreParams.playButtonStateWithNoUILock() && (mSettings.model_select == 0 || NotUseTakenStrategy(mSettings)))
                || (sRWebRTCSession != null && sRWebRTCSession.getViewNumReal() > 0);
    }

    /**
     * The camera is needed if recording is on, any real viewer exists, or a local preview is
     * attached (both uiCallback and mPreview set).
     */
    @Override
    public boolean NoNeedRunCam() {
        // 没有录制、远程观看和本地预览时不需要运行相机
        boolean ret = !CoreParams.playButtonStateWithNoUILock() && (sRWebRTCSession == null || sRWebRTCSession.getViewNumReal() <= 0) && (uiCallback == null || mPreview == null);
        return ret;
    }

    @Override
    public void onCreate() {
        TAG = getClass().getName();
        XLog.logINFOToFile(TAG, ">>>CameraServiceX>>>onCreate()" + PackageUtil.getVersionCode());
        super.onCreate();
        // The listeners are registered right after construction, before the provider can report
        // ready and call tryOpenCam.
        cameraXManager = new CameraXManager(this, this);
        cameraXManager.setCameraDataListener(this);
        cameraXManager.setCamSelector(mSettings.cameraSelect);
        // 添加预览绑定监听器
        cameraXManager.setPreviewBoundListener(new CameraXManager.CameraPreviewBoundListener() {
            @Override
            public void onPreviewBound() {
                if (uiCallback != null) {
                    uiCallback.refreshZoomBar();
                }
            }
        });
        // 添加Camerax的Provider初始化监听器
        cameraXManager.setProviderListener(new CameraXManager.CameraProviderListener() {
            @Override
            public void onProviderReady() {
                // The camera is opened only once the CameraX provider is ready; an earlier call
                // would have nothing to bind to.
                tryOpenCam();
            }

            @Override
            public void onProviderError(Exception error) {
                WebRTCUtil.logE(TAG + "相机Provider初始化失败：" + error.getMessage());
            }
        });

        // 创建通知渠道
        NotificationUtil.createNotificationChannel(this);
        // 开始统一的定时任务
        mHandler.post(maintenanceRunnable);
    }

    @Override
    public void onDestroy() {
        XLog.logINFOToFile(TAG, "----相机服务销毁---");
        // Ends recording and stops viewer audio while the manager still exists, then detaches the
        // listeners so no callback arrives during teardown.
        tryShutdownCamera(true);

        if (cameraXManager != null) {
            cameraXManager.setCameraDataListener(null);
            cameraXManager.setProviderListener(null);
            cameraXManager.setPreviewBoundListener(null);
            cameraXManager.releaseSessions(true);
            // Nulling the manager also stops the maintenance loop at its next guard, even if it
            // was posted again.
            cameraXManager = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(maintenanceRunnable);
        }
        super.onDestroy();
    }

    /**
     * Clears both queues so frames from an earlier session are not processed after a reopen.
     */
    @Override
    public void tryOpenCam() {
        LogUtil.log("相机开始初始化...");
        sourceQueue.clear();
        dataQueue.clear();
        // 文件浏览用到了CameraParamHasSet中的字段值，所以在使用CameraX或CameraService的时候都需要给它更新。
        try {
            // Any exception in this block, for example selectedLicense being null, is only logged
            // and the camera still opens.
            CameraParamHasSet.cameraSelect = mSettings.cameraSelect;
            CameraParamHasSet.model_select = mSettings.model_select;
            CameraParamHasSet.target_w = (mSettings.model_select == 0) ? mSettings.mSelectVideoW : mSettings.mSelectImageW;
            CameraParamHasSet.supportWebRTC_inset = mSettings.support_webrtc_inSettings;
            CameraParamHasSet.supportWebRTC_2way = mSettings.support_webrtc_2way;
            CameraParamHasSet.supportWebRTC_history = mSettings.support_webrtc_history;
            CameraParamHasSet.mLicensePwd = LicenseBindManager.selectedLicense.mFTPPwd;
            CameraParamHasSet.supportControlRemote = mSettings.support_set_property_remote; // 是否支持远程开启或关闭相机属性。
        } catch (Exception e) {
            XLog.logINFOToFile(TAG, "相机参数初始化失败：" + e.getMessage());
        }
        if (cameraXManager != null) {
            // The return value tells whether the selector changed; only then is the camera
            // switched.
            boolean camChanged = cameraXManager.setCamSelector(mSettings.cameraSelect);
            // A new camera takes the preview along with the analysis (one lifecycle owner, one camera).
            if (camChanged) cameraXManager.switchCamera(mSettings.cameraSelect, mSettings);
            int target_w = (mSettings.model_select == 0) ? mSettings.mSelectVideoW : mSettings.mSelectImageW;
            int target_h = (mSettings.model_select == 0) ? mSettings.mSelectVideoH : mSettings.mSelectImageH;
            // Model 0 requests the video size and any other model the image size; the nearest size
            // the camera supports is used.
            Size bestSize_YUV = cameraXManager.getClosestResolution(target_w, target_h, ImageFormat.YUV_420_888);
            // 切换了相机或分辨率发生变化时需要重新设置
            boolean bNeedFPS = !(!camChanged && (CameraXManager.bestSize_YUV == null || (bestSize_YUV.getWidth() == CameraXManager.bestSize_YUV.getWidth() && bestSize_YUV.getHeight() == CameraXManager.bestSize_YUV.getHeight())));
            // Stored statically so handlePerSecondTask can re-enable analysis at the same size
            // without choosing again.
            CameraXManager.bestSize_YUV = bestSize_YUV;

            // The last flag is true only when frames are wanted and the camera or size changed.
            cameraXManager.enableYUVAnalysis(NeedDataBack(), CameraXManager.bestSize_YUV.getWidth(), CameraXManager.bestSize_YUV.getHeight(), NeedDataBack() && bNeedFPS);
        }
        CoreParams.CameraIsRunning = true;
        tryCheckMediaSource(2);
    }

    @Override
    public void tryShutdownCamera(boolean isEndRecord) {
        if (cameraXManager != null) {
            cameraXManager.releaseSessions(false);
        }
        if (isEndRecord) {
            clearDataHandleLogical();
            CoreParams.CameraIsRunning = false;
            if (sRWebRTCSession != null) {
                sRWebRTCSession.stopAudio();
            }
        }
        hasSavedOneFrame = false;
        waitAudioGap = 0;
        // 清空缓存buffer，在下次启动时重新分配
        cacheBufferY = null;
        cacheBufferU = null;
        cacheBufferV = null;
    }

    @Override
    public void setPreview(IMSGUpdater update, View preview) {
        super.setPreview(update, preview);
        if (cameraXManager != null) {
            // The view is cast to PreviewView; a null view turns the preview off.
            cameraXManager.enablePreview(preview != null, (PreviewView) preview);
        }
    }

    @Override
    public CameraModuleSelect getCameraModuleType() {
        return CameraModuleSelect.CameraX;
    }

    @Override
    public void reOpenCam() {
        tryOpenCam();
    }

    @Override
    public boolean isZoomSupported() {
        return (cameraXManager != null && cameraXManager.isZoomSupported());
    }

    @Override
    public boolean isFlashLightSupported() {
        return (cameraXManager != null && cameraXManager.isFlashLightSupported());
    }

    @Override
    public void trySetZoom(int zoomPercent) {
        if (cameraXManager == null) {
            return;
        }
        // Maps a 0–100 percent to a 0.0–1.0 ratio; 50 becomes 0.5.
        cameraXManager.setZoomByPercent(zoomPercent / 100.0f);
    }

    @Override
    public boolean trySetFlashOnOff(int flashCmd) {
        // Command 1 turns the torch on and any other value turns it off; returns false when there
        // is no manager.
        return cameraXManager != null && cameraXManager.setTorchState((flashCmd == 1));
    }

    @Override
    public void switchCam(int id) {
        if (cameraXManager != null) {
            cameraXManager.switchCamera(id, mSettings);
        }
    }

    /**
     * Updating lastSendTime first throttles to WEBRTC_SEND_INTERVAL even when SendDataToViewer
     * drops this frame because a send is still running.
     */
    private void handleWebRTCStream(byte[] data, int width, int height, long now) {
        lastSendTime = now;
        DataInfo info = new DataInfo();
        info.data = data;
        info.size = new Size(width, height);
        info.timeStamp = now;
        info.rotation = CameraUtils.getDataRotation(mSettings, gOrientation);
        info.previewType = ImageFormat.YV12;
        SendDataToViewer(info);
    }

    /**
     * Saving runs on the image pool; with no executor nothing is saved.
     */
    private void saveFirstFrameAsync(Bitmap bitmap, int quality) {
        if (bitmap != null && IMG_Pool_Executor != null) {
            IMG_Pool_Executor.execute(() -> saveFirstFrame(bitmap, quality));
        }
    }

    // 按数据方向旋转后保存第一帧画面，完成后回收图片
    private void saveFirstFrame(Bitmap bitmap, int quality) {
        // Returns early for a missing or already recycled bitmap, since compressing a recycled
        // bitmap fails.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Bitmap rotatedBitmap = null;
        try {
            int rotation = CameraUtils.getDataRotation(mSettings, gOrientation);
            // Landscape frames at 90 or 270 are left unrotated. In portrait, 0 becomes 90 and 180
            // becomes 270: portrait at 0 is rotated 90, landscape at 180 is rotated 180.
            boolean bNeedRevert = !(isHorizontal(mSettings) && (rotation == 90 || rotation == 270));
            if (!isHorizontal(mSettings) && (rotation == 0 || rotation == 180)) {
                rotation += 90;// 竖屏时数据需要旋转角度。
            }
            if (rotation != 0 && bNeedRevert) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                rotatedBitmap = bitmap;
            }
            // Each camera start overwrites the same file in the app's private path.
            File file = new File(PathUtil.GetAppPrivatePath(), "frame_5.jpg");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            }
        } catch (Exception e) {
            WebRTCUtil.logE(TAG + "--首帧保存异常 : " + e);
        } finally {
            // Recycles the rotated copy only if it is a separate object, then the source, so
            // neither bitmap outlives the save.
            if (rotatedBitmap != null && rotatedBitmap != bitmap && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void handlePerSecondTask(long currentTime) {
        // The body runs only when a full second has passed since startTimeInMills, which is
        // updated near the end.
        if (currentTime - startTimeInMills >= Check_State_INTERVAL_MS) {// 1000毫秒也就是1秒钟
            CoreParams.CameraIsRunning = true;
            // 没有录制、观看和预览且不需要闪光灯时关闭相机；不需要音频时关闭音频。
            if (NoNeedRunCam() && !CameraUtils.shouldFlashOn()) {
                tryShutdownCamera(true);
                checkCameraStatusAndSend();
            } else if (!needRunAudio() && sRWebRTCSession != null) {
                sRWebRTCSession.stopAudio();
                tryCloseAudio_first();
            }

            // Raises timed photo requests in image mode while recording uses the request strategy.
            // An hour without output gives a periodic request; otherwise a request comes every
            // mSelect_FrequencyII ms, for example once a minute at 60000. The next frame consumes
            // it in handleRecordDataDelivery.
            if (mSettings.model_select == 1 && !NotUseTakenStrategy(mSettings) && CoreParams.playButtonStateWithNoUILock()) {
                if (currentTime - WorkImageXTaken.lastGenerateTime >= oneHourMs) {
                    XLog.logINFOToFile(TAG, "检测到超过1小时未生成录像，触发周期性拍照留存");
                    WorkImageXTaken.lastGenerateTime = currentTime;
                    WorkImageXTaken.needPeriod = true; // 设置为周期存储
                    takenOneActionIn = true;
                } else if (currentTime - lastSavePicTime >= mSettings.mSelect_FrequencyII) {
                    lastSavePicTime = currentTime;
                    WorkImageXTaken.lastGenerateTime = currentTime;
                    XLog.logINFOToFile(TAG, "----- Taken Strategy -----");
                    WorkImageXTaken.needPeriod = false;
                    takenOneActionIn = true;
                }
            }
            if (CameraXManager.bestSize_YUV != null) {
                // 不再需要数据时停止YUV分析
                if (cameraXManager.isCapturing && !NeedDataBack()) {
                    cameraXManager.enableYUVAnalysis(false, CameraXManager.bestSize_YUV.getWidth(), CameraXManager.bestSize_YUV.getHeight(), false);
                }
                // 需要数据时重新开启YUV分析
                if (!cameraXManager.isCapturing && NeedDataBack()) {
                    cameraXManager.enableYUVAnalysis(true, CameraXManager.bestSize_YUV.getWidth(), CameraXManager.bestSize_YUV.getHeight(), false);
                }
            }
            // 单位循环每秒调用开启音频
            if ((mSettings.model_select == 1) || (mSettings.model_select == 0 && !mSettings.librarySupport)) {
                if (needRunAudio()) tryCheckMediaSource(3);
            }
            if (callableNeedRefresh) {
                // The flag is cleared before use so that each request sends the two-way setting
                // once, as "1" or "0".
                callableNeedRefresh = false;
                if (sRWebRTCSession != null) {
                    sRWebRTCSession.setCallableStr(mSettings.support_webrtc_2way ? "1" : "0");
                }
            }

            // 校验当前状态是否和设置中的参数一致。
            checkSettingsState();

            startTimeInMills = currentTime;// 更新时间
            // 检查相机状态并发送更新
            checkCameraStatusAndSend();

            // Every three minutes, logs counts of all and real viewers and drops abandoned peer
            // connections.
            if (currentTime - checkPCStates >= PC_CLEAN_INTERVAL) {
                checkPCStates = currentTime;
                if (sRWebRTCSession != null) {
                    WebRTCUtil.log("WebRTC active connections: " + sRWebRTCSession.getViewNum() + "/" + sRWebRTCSession.getViewNumReal());
                    sRWebRTCSession.clearAbandonedPCs();
                }
            }
            // 看门狗逻辑，检查音频录制状态
            handleAudioStateCheck();
        }
    }

    /**
     * 屏幕方向变化时重新开始预览。
     */
    private void handleOrientationChange() {
        if (mCtx[0] != null) {
            try {
                int anInt = CameraUtils.getRotation(mCtx[0]);
                if (CameraUtils.rotationOuter != -1 && CameraUtils.rotationOuter != anInt) {
                    if (uiCallback != null) uiCallback.reStartPreview();
                }
            } catch (Exception e) {
                Log.e(TAG, "handleAudioStateCheck", e);
                WebRTCUtil.logE(TAG + "-handleOrientationChange : " + e.getMessage());
            }
        }
    }

    /**
     * 检查音频录制状态，连续多次未在录制时显示提示。
     */
    private void handleAudioStateCheck() {
        if (sRWebRTCSession != null && uiCallback != null) {
            try {
                if (!needRunAudio()) {
                    uiCallback.showHideIssue(false);
                    waitAudioGap = 0;
                } else if (sRWebRTCSession.getAudioRecorderState() == AudioRecord.RECORDSTATE_RECORDING) {
                    uiCallback.showHideIssue(false);
                    waitAudioGap = 0;
                } else {
                    if (++waitAudioGap >= AUDIO_WAIT_MAX_COUNT) {
                        waitAudioGap = 0;
                        uiCallback.showHideIssue(true);
                    }
                }
            } catch (Exception e) {
                WebRTCUtil.logE(TAG + "-handleAudioStateCheck : " + e.getMessage());
            }
        }
    }

    /**
     * The loop ticks every second but the interval is 1500 ms. A tick at 1000 ms fails (1000 <
     * 1500) and the tick at 2000 ms passes, so the UI refreshes about every two seconds.
     */
    private void refreshLiveUI(long now) {
        if (sRWebRTCSession != null && uiCallback != null) {
            if (now - lastRefreshLiveUITime >= LIVE_UI_REFRESH_INTERVAL) {
                lastRefreshLiveUITime = now;
                uiCallback.showLiveUI(sRWebRTCSession.getViewNum());
            }
        }
    }

    /**
     * The time is stamped before sending, so the next detection waits MOTION_CHECK_INTERVAL.
     */
    private void handleMotionDetection(byte[] nv21Bytes, int targetWidth, int targetHeight, long now) {
        lastCheckMotionTime = now;
        SendDataToDetection(nv21Bytes, new Size(targetWidth, targetHeight));
    }

    /**
     * Three outcomes. Video without librarySupport, or image frames not under the request
     * strategy, go to a pending taken photo or to handleRecordImage. Model 0 with librarySupport,
     * and any model other than 0 or 1, feed the video source queue. Image frames under the request
     * strategy with no pending request are dropped.
     */
    private void handleRecordDataDelivery(byte[] nv21Bytes, int targetWidth, int targetHeight, long now) {
        long nowInSec = TimeUnit.MILLISECONDS.toSeconds(now);
        String nowDateString = StringUtil.DateToStrWithFormat(new Date(), "yyyy-MM-dd-HH_mm");
        // 这里仅判定录像图片源数据的分发。
        if ((mSettings.model_select == 0 && !mSettings.librarySupport) || (mSettings.model_select == 1 && NotUseTakenStrategy(mSettings))) {
            if (takenOneActionIn) {
                takenOneActionIn = false;
                lastSavePicTime = now;
                // The taken photo is a full save with the taken flag set. It carries the motion
                // mark only for non-periodic requests when recording needs motion; afterwards the
                // period flag is cleared so the next request is ordinary.
                postImageWork(nv21Bytes, targetWidth, targetHeight, nowDateString, false, !WorkImageXTaken.needPeriod && mSettings.recordNeedMotion(), WorkImageXTaken.needPeriod, true);
                WorkImageXTaken.needPeriod = false;
                return;
            }
            handleRecordImage(nv21Bytes, targetWidth, targetHeight, now, nowInSec, nowDateString);
        } else if (mSettings.model_select != 1) {
            handleVideoSourceQueue(nv21Bytes, now, targetWidth, targetHeight);
        }
    }

    /**
     * Video mode always returns true. Image mode returns true when mSelect_FrequencyII is below
     * 30000 ms or a request is pending: 10000 gives true, and 60000 gives false unless a request
     * is waiting.
     */
    private boolean NotUseTakenStrategy(PhotoSettings settings) {
        return settings.model_select == 0 || (settings.model_select == 1 && (settings.mSelect_FrequencyII < TakenStrategy_Time_MS || takenOneActionIn));
    }

    /**
     * Video mode uses a 1000 ms period and image mode uses mSelect_FrequencyII. With a period of
     * 5000 ms, a full save posts when more than 5000 ms have passed, and each new second also
     * posts an action-only file. That happens because recordOne is true whenever the period is
     * above 1000 or motionAndRecordValue is 0.
     */
    private void handleRecordImage(byte[] nv21Bytes, int targetWidth, int targetHeight, long currentTime, long nowInSec, String nowDateString) {
        int period = (mSettings.model_select == 0) ? 1000 : mSettings.mSelect_FrequencyII;
        boolean recordOne = false;
        if (nowInSec != lastHisSavedTime[0]) {
            lastHisSavedTime[0] = nowInSec; // 记录后更新时间
            recordOne = mSettings.motionAndRecordValue() == 0 || period > 1000;
        }
        boolean savePeriod = false;
        // 每分钟检查一次是否需要周期保存
        if (currentTime - checkPeriodTime >= TimeUnit.MINUTES.toMillis(1)) {
            checkPeriodTime = currentTime;
            if ((period <= oneHourMs) && (currentTime - WorkImageII.lastPeriodGenerateTime >= oneHourMs)) {
                savePeriod = true;
            }
            if (savePeriod) {
                WorkImageII.lastPeriodGenerateTime = currentTime;
            }
        }
        // The comparison is strict, so with a 1000 ms period a frame arriving exactly 1000 ms
        // later waits for the next one.
        if (currentTime - lastSavePicTime > period || savePeriod) {
            lastSavePicTime = currentTime;// 记录后更新时间
            postImageWork(nv21Bytes, targetWidth, targetHeight, nowDateString, false, !savePeriod && mSettings.recordNeedMotion(), savePeriod, false);
        }
        if (recordOne) {
            postImageWork(nv21Bytes, targetWidth, targetHeight, nowDateString, true, false, false, false);
        }
    }

    /**
     * @param nowDateString       单次及周期保存文件前缀
     * @param only_action_file    定时拍照，高级逗延时，demo拍照(即只生成绿色文件，不生成红色文件)
     * @param need_action_moveKey 运动录像（两文件均生成，红色带运动标志）
     * @param bPeriod             是否是周期保存
     */
    private void postImageWork(byte[] data, int targetWidth, int targetHeight, String nowDateString, boolean only_action_file, boolean need_action_moveKey, boolean bPeriod, boolean bTaken) {
        // Locale.US keeps the digits of the millisecond timestamp ASCII whatever the device
        // language; the ".no.jpg" name and the minute-level prefix are both passed to the save
        // job.
        String dataTime = (new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss_SSS", Locale.US)).format(new Date()); // 设置时间格式
        String uploadBaseName = dataTime + ".no.jpg";
        // The job receives this array without a copy and runs on the image pool with quality 90.
        WorkImageII put2Save = new WorkImageII(mMsgUpdater, data, ImageFormat.YV12, new Size(targetWidth, targetHeight), 90, uploadBaseName, nowDateString, only_action_file, need_action_moveKey, bPeriod, bTaken);
        IMG_Pool_Executor.execute(put2Save);
    }

    private void handleVideoSourceQueue(byte[] nv21Bytes, long now, int targetWidth, int targetHeight) {
        // No frames are queued while the camera is restarting. Otherwise ShouldFetchData decides
        // from the measured frame rate, numRule and whether the configured interval has passed,
        // and once a minute the media source is rechecked.
        if (!CoreParams.isInCameraRestart) {
            boolean enough_time = now - lastVideoOriData.timeStamp >= mSettings.getSelect_Frequency_temp();
            boolean shouldFetchData = mSettings.ShouldFetchData(numOfFramesPerSecond, numRule, enough_time);
            if (shouldFetchData) {
                DataInfo saveInfo = new DataInfo();
                saveInfo.timeStamp = now;
                saveInfo.data = nv21Bytes;
                saveInfo.previewType = ImageFormat.YV12;
                saveInfo.rotation = CameraUtils.getDataRotation(mSettings, gOrientation);
                saveInfo.size = new Size(targetWidth, targetHeight);
                sourceQueue.offer(saveInfo);
                lastVideoOriData.timeStamp = now;
            }
            if (now - lastCheckAudioTime[0] >= TimeUnit.MINUTES.toMillis(1)) {
                lastCheckAudioTime[0] = now;
                tryCheckMediaSource(1);
            }
        }
    }

    /**
     * 长时间没有触摸和远程观看时停止渲染，否则恢复渲染。
     */
    private void handleTouchRenderState() {
        // 远程连接时更新移动时间
        if (sRWebRTCSession != null && !sRWebRTCSession.showedSets().isEmpty()) {
            DetectionCoreSets.lastMoveTime = System.currentTimeMillis();
        }

        // 自动恢复和停止
        if (System.currentTimeMillis() - DetectionCoreSets.lastTouchTime <= DetectionCoreSets.durationTouchTime ||
                System.currentTimeMillis() - DetectionCoreSets.lastMoveTime <= DetectionCoreSets.durationTouchTime) {
            if (uiCallback != null && uiCallback.getStopRenderState()) {
                uiCallback.setStopRenderState(false);
                uiCallback.startRender();
            }
        } else if (uiCallback != null) {
            if (!uiCallback.getStopRenderState() && !uiCallback.isRenderStopped()) {
                uiCallback.setStopRenderState(true);
                uiCallback.stopRender();
            }
        }
    }


    /**
     * Direct plane buffers reused by the send thread while the frame size stays the same;
     * tryShutdownCamera nulls them to force reallocation.
     */
    private ByteBuffer cacheBufferY;
    private ByteBuffer cacheBufferU;
    private ByteBuffer cacheBufferV;
    /**
     * -1 never equals a real size, so the first frame always allocates.
     */
    private int cacheSizeY = -1;
    private int cacheSizeUV = -1;
    // 将I420数据发送给WebRTC以做处理。
    @Override
    protected void SendDataToViewer(DataInfo info) {
        try {
            if (sendThread == null) {
                // Created on first use as a single named thread, so frame conversion and delivery
                // run one at a time off the caller's thread.
                sendThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SendDataToViewerThread"));
            }

            if (beforeSent) {
                sendThread.execute(() -> {
                    VideoFrame videoFrame = null;
                    JavaI420Buffer buffer = null;
                    beforeSent = false;
                    int newWidth = 0;
                    int newHeight = 0;
                    byte[] StitchedData = null;

                    try {
                        int rotation = info.rotation;
                        int width = info.size.getWidth();
                        int height = info.size.getHeight();
                        byte[] nv21Bytes = info.data;
                        // Same rotation rules as saveFirstFrame, so the live view and the saved
                        // first frame are oriented alike.
                        boolean bNeedRevert = !(isHorizontal(mSettings) && (rotation == 90 || rotation == 270));
                        if (!isHorizontal(mSettings) && (rotation == 0 || rotation == 180)) {
                            rotation += 90;// 竖屏时数据需要旋转角度。
                        }
                        // When the pixel data is rotated by 90 or 270, the frame dimensions swap,
                        // so 1280x720 becomes 720x1280.
                        boolean rotated = mSettings.yuvLibSupport && rotation != 0 && bNeedRevert;
                        // A 180 rotation keeps 1280x720. Without yuvLibSupport nothing is rotated,
                        // so the dimensions stay as received.
                        newWidth = (!rotated || rotation == 180) ? width : height;
                        newHeight = (!rotated || rotation == 180) ? height : width;
                        StitchedData = nv21Bytes;

                        if (mSettings.yuvLibSupport) {
                            // Rotation and watermark both need yuvLibSupport; the watermark is
                            // drawn after rotating, using the rotated dimensions.
                            StitchedData = rotation != 0 && bNeedRevert ? LibYUVUtil.I420Rotate(StitchedData, width, height, rotation) : StitchedData;
                            if (mSettings.watermark_on) {
                                String waterTip = StringUtil.getWaterTimeStr(mSettings.watermark_format, mSettings.watermark_org, AppBase.getAppBaseInstance());
                                WaterMarkUtil.waterMark(StitchedData, newWidth, newHeight, waterTip);
                            }
                        }

                        // 创建 ByteBuffers
                        int ySize = newWidth * newHeight;
                        // Chroma planes are half size, rounded up. For 1280x720, Y is 921600 and U
                        // and V are 640*360 = 230400 each, 1382400 bytes in all; for 641x481, U is
                        // 321*241.
                        int uSize = ((newWidth + 1) / 2) * ((newHeight + 1) / 2);
                        int vSize = uSize;

                        // 确保缓存Buffer的大小足够
                        if (cacheBufferY == null || cacheSizeY != ySize || cacheSizeUV != uSize) {
                            cacheBufferY = ByteBuffer.allocateDirect(ySize).order(ByteOrder.nativeOrder());
                            cacheBufferU = ByteBuffer.allocateDirect(uSize).order(ByteOrder.nativeOrder());
                            cacheBufferV = ByteBuffer.allocateDirect(vSize).order(ByteOrder.nativeOrder());
                            cacheSizeY = ySize;
                            cacheSizeUV = uSize;
                        }

                        // 清空缓存Buffer并填充新数据
                        cacheBufferY.clear();
                        cacheBufferU.clear();
                        cacheBufferV.clear();

                        // The array is contiguous I420: Y first, then U, then V. Each plane is
                        // copied from its offset and flipped so it reads from position 0.
                        cacheBufferY.put(StitchedData, 0, ySize).flip();
                        cacheBufferU.put(StitchedData, ySize, uSize).flip();
                        cacheBufferV.put(StitchedData, ySize + uSize, vSize).flip();

                        // 创建 I420 缓存
                        buffer = JavaI420Buffer.wrap(newWidth, newHeight, cacheBufferY, newWidth, cacheBufferU, (newWidth + 1) / 2, cacheBufferV, (newWidth + 1) / 2, null);
                        // The frame is stamped with System.nanoTime and a rotation of 0.
                        videoFrame = new VideoFrame(buffer, 0, System.nanoTime());

                        // 发送到所有的 PCManager
                        if (sRWebRTCSession != null && SignalRWebRTCSession.pcManagerSets != null) {
                            for (PCManager pcManager : SignalRWebRTCSession.pcManagerSets.values()) {
                                try {
                                    if (pcManager.webRTCResend != null && pcManager.isPlayWithLive()) {
                                        pcManager.webRTCResend.onFrameCaptured(videoFrame);
                                    }
                                } catch (Exception e) {
                                    WebRTCUtil.logE("CameraX send frame error: " + e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        WebRTCUtil.logE("WebRTC-SendDataToViewer_cameraX-Run--" + e.getMessage());
                    } finally {
                        // Releasing the frame releases its buffer; the buffer is released directly
                        // only if no frame was built. beforeSent is reset even after an error, so
                        // sending never stalls.
                        if (videoFrame != null) {
                            videoFrame.release();
                        } else if (buffer != null) {
                            buffer.release();
                        }
                        beforeSent = true;
                    }
                });

            }

        } catch (Exception e) {
            WebRTCUtil.logE("WebRTC-SendDataToViewer_cameraX--" + e.getMessage());
        }
    }

    /*
     * 关闭相机预览。
     */
    @Override
    protected void closePreview_cameraX() {
        // Uses the stored preview view, so it must be a PreviewView.
        if (cameraXManager != null) {
            cameraXManager.enablePreview(false, (PreviewView) mPreview);
        }
    }

    @Override
    protected void openPreview_cameraX() {
        if (cameraXManager != null) {
            cameraXManager.enablePreview(true, (PreviewView) mPreview);
        }
    }

    @Override
    public void onFrameReceived(ImageProxy imageProxy) {
        try {
            if (imageProxy == null || imageProxy.getPlanes() == null) return;

            long currentTime = System.currentTimeMillis();
            numOfFramesPerSecond++;

            // A window closes once at least a second has passed. The frame that closes it is
            // counted, so 30 frames in the window give numRule 30.
            if (currentTime - lastCheckTime >= Check_State_INTERVAL_MS) {
                lastCheckTime = currentTime;
                if (numRule == -2) {
                    numRule = -1;
                } else {
                    numRule = numOfFramesPerSecond;
                    Log.d(TAG, "numRule = " + numRule);
                }
                numOfFramesPerSecond = 0;
            }

            // 只保存一次读取到的第一帧画面
            if (!hasSavedOneFrame) {
                // The flag is set before the asynchronous save, so only one first frame is saved
                // per camera start.
                hasSavedOneFrame = true;
                Bitmap bitmap = imageProxy.toBitmap();
                saveFirstFrameAsync(bitmap, CameraUtils.getJPEGQuality(mSettings.model_select));
            }

            // WebRTC sending uses getViewNum here, while NeedDataBack uses getViewNumReal.
            boolean isTimeForWebRTC = (sRWebRTCSession != null && sRWebRTCSession.getViewNum() > 0) && (currentTime - lastSendTime >= WEBRTC_SEND_INTERVAL);
            boolean isTimeForMotionDetection = CoreParams.playButtonStateWithNoUILock() && mSettings.recordNeedMotion() && (currentTime - lastCheckMotionTime >= MOTION_CHECK_INTERVAL);
            boolean needRecordData = CoreParams.playButtonStateWithNoUILock();

            // Returns before any conversion when no consumer is due; the finally block still
            // closes the frame.
            if (!(isTimeForWebRTC || isTimeForMotionDetection || needRecordData)) return;

            byte[] nv21Bytes = LibYUVUtil.YUV_420_888_convertToI420(imageProxy);
            if (nv21Bytes == null) {
                return;
            }

            if (needRecordData || isTimeForWebRTC) {
                // One clone is shared by recording and WebRTC. The original array stays untouched
                // as the input for motion scaling.
                byte[] StitchedData = nv21Bytes.clone();
                if (needRecordData) handleRecordDataDelivery(StitchedData, imageProxy.getWidth(), imageProxy.getHeight(), currentTime);
                if (isTimeForWebRTC) handleWebRTCStream(StitchedData, imageProxy.getWidth(), imageProxy.getHeight(), currentTime);
            }

            // 运动检测使用长边缩放到640像素的数据
            if (isTimeForMotionDetection && !(mSettings.model_select == 1 && mSettings.mSelect_FrequencyII > TakenStrategy_Time_MS)) {
                int targetWidth, targetHeight;
                int originalWidth = imageProxy.getWidth();
                int originalHeight = imageProxy.getHeight();
                // The long side becomes 640 and the short side keeps the ratio: 1920x1080 gives
                // 640x360, and 1080x1920 gives 360x640.
                if (originalWidth > originalHeight) {
                    targetWidth = 640;
                    targetHeight = originalHeight * targetWidth / originalWidth;
                } else {
                    targetHeight = 640;
                    targetWidth = originalWidth * targetHeight / originalHeight;
                }
                // 确保宽、高都是偶数
                targetWidth = targetWidth & ~1;
                targetHeight = targetHeight & ~1;
                byte[] scaledYuv = LibYUVUtil.I420Scale(nv21Bytes, originalWidth, originalHeight, targetWidth, targetHeight, 3);
                handleMotionDetection(scaledYuv, targetWidth, targetHeight, currentTime);
            }
        } catch (Exception e) {
            Log.e(TAG, "帧处理异常-383", e);
        } finally {
            if (imageProxy != null) {
                try {
                    imageProxy.close();
                } catch (Exception e) {
                    Log.e(TAG, "帧处理异常-383", e);
                }
            }
        }
    }
}
