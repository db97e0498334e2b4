/*
 * Runs the camera app's background pipeline as a lifecycle-aware Android service. It wires
 * together a WebRTC signalling session for remote viewers, audio capture through an ffmpeg wrapper
 * or the WebRTC session, motion and audio-level detection, video and image file generation with
 * FTP upload, and Wi-Fi and wake locks. Start intents carry actions that restart the camera,
 * toggle recording or pause and resume uploads. Each start, unless it returns early, then re-sends
 * status, the live and history flags, the audio state and orientation tracking. Remote viewers
 * change camera, flash, screen and record settings through the ServiceCallback from
 * defineServiceCallBack. Camera-control methods such as tryOpenCam, switchCam and trySetFlashOnOff
 * do nothing or return fixed values in this class, so real camera work depends on overrides.
 */
package dhq.cloudcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import dhq.Iface.IMSGUpdater;
import dhq.LibRTSPUtil;
import dhq.LibYUVUtil;
import dhq.OpenCVUtil;
import dhq.WaterMarkUtil;
import dhq.common.data.Customers;
import dhq.common.data.LicenseObj;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileUtil;
import dhq.common.util.ImageUtils;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.LimitBlockingQueue;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CameraDeviceStatus;
import dhq.data.CameraModuleSelect;
import dhq.data.CameraParamHasSet;
import dhq.data.CameraRestartType;
import dhq.data.CommonParams;
import dhq.data.ConfigurableParams;
import dhq.data.CoreParams;
import dhq.data.DataInfo;
import dhq.data.DebugParams;
import dhq.data.RawAudioState;
import dhq.detection.DetectionCoreSets;
import dhq.detection.OpenCVMotionDetection;
import dhq.detection.RgbMotionDetection;
import dhq.ffmpegwrapper;
import dhq.service.RawRecorder;
import dhq.service.RunnableGetSettings;
import dhq.service.UploadFTPPhotoTask;
import dhq.service.UploadFTPVideoTask;
import dhq.service.WorkImageFile;
import dhq.service.WorkVideoFile;
import dhq.service.callback.MscUICallback;
import dhq.service.callback.ServiceCallback;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.service.thread.ReturnThumbRunnable;
import dhq.service.thread.ThreadPool_fixed;
import dhq.service.webrtc.PCManager;
import dhq.service.webrtc.SignalRWebRTCSession;
import dhq.service.webrtc.WebRTCUtil;
import dhq.ui.AppBase;
import dhq.util.APPLiveMsgWorker;
import dhq.util.CameraUtils;
import dhq.util.NotificationUtil;
import dhq.util.PhotoSettings;
import dhq.util.ScreenUtils;
import dhq.util.Utils;
import dhq.views.AttachLayoutWindow;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;

public class CameraLifecycleService extends LifecycleService implements CameraServiceImp {

    //Audio
    public static final LimitBlockingQueue<byte[]> audioBytesQueue = new LimitBlockingQueue<>(5);
    /**
     * Set in onCreate from the settings' audio-detection flag, and only when both WebRTC support
     * flags are on; otherwise it keeps its false default.
     */
    public static boolean needQueueAudio = false;

    //Shared:
    public static boolean refreshFootButtons = false;
    /**
     * One OpenCV helper for the whole process; onCreate passes it to OpenCVMotionDetection when
     * OpenCV support is enabled.
     */
    public static final OpenCVUtil openCVUtil = new OpenCVUtil();//For OpenCV

    public static boolean callableNeedRefresh = false;
    /**
     * Starts at class-load time rather than zero, so checkIfRefreshLogical's first balance refresh
     * waits 1 minute (with an internet issue) or 3 minutes (without).
     */
    public static long lastCheckRefreshTime = System.currentTimeMillis();
    /**
     * Zero makes the first checkIfRefreshLogical call run the thumbnail cleanup at once, because
     * the elapsed time already exceeds the 12-hour window.
     */
    public static long lastCheckThumbs = 0L;

    //Common items
    protected String TAG = this.getClass().getName();
    /**
     * Latest raw device orientation in degrees, written by the OrientationEventListener created in
     * onStartCommand and read by isHorizontal through CameraUtils.getDataRotation.
     */
    public static int gOrientation = 0;
    public OrientationEventListener mOrientationListener = null;
    /**
     * Static, so the 1-second throttle in checkSettingsState is shared by every instance; -1 lets
     * the first call through.
     */
    public static long lastCheckSettingsTime = -1;
    private static int testCrashNum = 0;

    // Handler for delayed operations
    protected Handler mHandler;
    private HandlerThread mHandlerThread;

    // 30 seconds time window for throttling
    private static final long THROTTLE_WINDOW_MS = 30 * 1000; // 30s

    // Runnable to check settings changes every 30s (only refresh when sessionID changed)
    final Runnable mSettingsCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if sessionID has changed
            if (sRWebRTCSession != null
                    && !TextUtils.isEmpty(sRWebRTCSession.usedSessionID)
                    && !TextUtils.isEmpty(AppBase.getInstance().sessionID)
                    && !sRWebRTCSession.usedSessionID.equalsIgnoreCase(AppBase.getInstance().sessionID)) {
                sRWebRTCSession.RefreshSignalRSessionID();
            }

            // Schedule next check after 30s
            if (mHandler != null) {
                mHandler.postDelayed(this, THROTTLE_WINDOW_MS);
            }
        }
    };

    /**
     * Runs before onCreate, so the library checks and the restart flag reset happen before any
     * lifecycle work. The two pools must be created here because their fields are final; onDestroy
     * shuts them down.
     */
    public CameraLifecycleService() {
        CheckLibrary.checkFFMPEGLibs(null, null);
        CheckLibrary.checkLibYUVLibs(null, null);
        CheckLibrary.checkWebRTCLibs(null);
        CheckLibrary.checkLibOpenCVLibs(null, null);
        CoreParams.isInCameraRestart = false;
        IMG_Pool_Executor = new ThreadPool_fixed();
        Audio_Detect_Pool_Executor = new ThreadPool_fixed();
    }

    /**
     * Loaded lazily by getPhotoSettings; most methods read it without a null check and rely on
     * onCreate having loaded it first.
     */
    protected PhotoSettings mSettings;

    /**
     * Creates the settings object only once, so repeated calls keep the same instance and any
     * values already changed on it.
     */
    private void getPhotoSettings() {
        if (mSettings == null) {
            mSettings = new PhotoSettings(this);
        }
    }

    /**
     * Counts as logged on only when both FTP login and password are non-empty; expects mSettings
     * to be loaded already.
     */
    protected boolean IsLogon() {
        return !mSettings.mFTPLogin.isEmpty() && !mSettings.mFTPPassword.isEmpty();
    }

    /* Video. */

    protected volatile ffmpegwrapper mWrapper = null;

    /**
     * Created in tryCheckMediaSource only when WebRTC audio is unavailable, and released and
     * nulled by tryCloseAudio_first during a camera restart.
     */
    protected RawRecorder rawRecorder = null;

    public RawRecorder getRawRecorder() {
        return rawRecorder;
    }

    /**
     * Volatile because it is set and cleared in startGenerateUploadThread and
     * clearDataHandleLogical while other threads, such as the record-stop path and the
     * camera-switch callback, read it.
     */
    protected volatile WorkVideoFile workVideoFile = null;
    protected WorkImageFile workImageFile = null;


    /* Motion Detection. */
    public final LimitBlockingQueue<DataInfo> sourceQueue = new LimitBlockingQueue<>(20); // 视频文件缓存队列
    /**
     * Cleared together with sourceQueue on a camera switch without UI and in
     * clearDataHandleLogical, so frames from an old camera session are not kept.
     */
    public final LimitBlockingQueue<DataInfo> dataQueue = new LimitBlockingQueue<>(20); // 视频文件缓存队列
    public Context[] mCtx = new Context[1];

    /**
     * On a new thread, maps support_webrtc_history to "1" or "0" and pushes it to the session only
     * when it differs from the cached mHistoryAbleStr. The cache changes only when
     * setHisPlaybackState returns 0, so a failed or skipped push (no session yet) is retried on
     * the next call. The initial "-1" means the first call always pushes.
     */
    public void checkAndSetHisPlayBackable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String state = "";
                if (mSettings.support_webrtc_history) {
                    state = "1";
                } else {
                    state = "0";
                }

                if (!TextUtils.isEmpty(state)) {
                    if (!mHistoryAbleStr.equalsIgnoreCase(state)) {
                        try {
                            if (sRWebRTCSession != null) {
                                // A return of 0 counts as success; any other code leaves the cache
                                // unchanged.
                                int suc = sRWebRTCSession.setHisPlaybackState(state);
                                if (suc == 0) {
                                    mHistoryAbleStr = state;
                                }
                            }
                        } catch (Exception ex1) {
                            Utils.log(TAG, ex1.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Same pattern as checkAndSetHisPlayBackable, but for support_webrtc_inSettings through
     * setLiveState, with mLiveAbleStr as the cache; checkUpdateCamStatus empties the cache to
     * force a resend.
     */
    public void checkAndSetLiveable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String state = "";
                if (mSettings.support_webrtc_inSettings) {
                    state = "1";
                } else {
                    state = "0";
                }

                if (!TextUtils.isEmpty(state)) {
                    if (!mLiveAbleStr.equalsIgnoreCase(state)) {
                        try {
                            if (sRWebRTCSession != null) {
                                int suc = sRWebRTCSession.setLiveState(state);
                                if (suc == 0) {
                                    mLiveAbleStr = state;
                                }
                            }
                        } catch (Exception ex1) {
                            Utils.log(TAG, ex1.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Time at which a viewer last set the screen state; -1 means no keep-screen-on period is
     * pending for checkPropertyState to end.
     */
    private long setScreenStateTime = -1;

    /**
     * Ends a viewer's keep-screen-on request 180000 ms (3 minutes) after it was made. For example,
     * a request at t=0 is still active when checked at t=170000 but is turned off at t=190000. The
     * stop flag also ends the once-a-second loop started in setProperty, and all viewers are then
     * told the new properties with the ScreenState key.
     */
    void checkPropertyState() {
        if (setScreenStateTime != -1 && System.currentTimeMillis() - setScreenStateTime > 180000) {
            ScreenUtils.mScreenOnInBG = false;
            ScreenUtils.removeScreenOnInBG();
            setScreenStateTime = -1;

            int camSelect = 0;
            try {
                SharedPreferences preferences = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                // The stored camera index is a string; a missing or unparsable value leaves
                // camSelect at 0.
                camSelect = Integer.parseInt(preferences.getString("camera_select", "0"));
            } catch (Exception ex) {
            }

            int playState = CoreParams.playButtonStateWithNoUILock() ? 1 : 0;
            if (sRWebRTCSession != null) {
                sRWebRTCSession.sendAllPropertiesToViewer("", "", camSelect, playState, ConfigurableParams.ScreenState, 0, "");
            }
        }
    }

    /**
     * Audio is needed in two cases: recording in model 0 with audio recording on, or at least one
     * real viewer connected with audio sending on. Reads mSettings directly, so it expects
     * onCreate to have loaded it.
     */
    public boolean needRunAudio() {
        if ((CoreParams.playButtonStateWithNoUILock() && mSettings.model_select == 0 && mSettings.need_record_audio)
                ||
                (sRWebRTCSession != null && sRWebRTCSession.getViewNumReal() > 0 && mSettings.need_send_audio)) {
            return true;
        }

        return false;
    }

    /**
     * Loads settings first, so it works even if called before onCreate has run.
     */
    public boolean needAudioDetect() {
        getPhotoSettings();
        return mSettings.needAudioDetection();
    }

    /* Lifecycle. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Settings must exist before anything below, since every following step reads mSettings.
        getPhotoSettings();

        try {
            // The license is read once per process from a serialized file under the login's path;
            // a read failure is only logged and leaves selectedLicense null.
            if (LicenseBindManager.selectedLicense == null) {
                String licenseFilePath = PathUtil.getObjSerializePath(mSettings.mFTPLogin, LicenseObj.class.getName());
                LicenseBindManager.selectedLicense = LicenseObj.deserialize(licenseFilePath);
            }
        } catch (Exception ex4) {
            WebRTCUtil.logE("LicenseObj.deserialize-- " + ex4.getMessage());
        }

        // The WebRTC session is created only when both the API-level flag and the library flag
        // allow it; openNum is 0 for model 0 and 1 for every other model.
        if (CoreParams.supportWebRTCByAPI && mSettings.webRTCLibSupport) {
            supportWebRTC(mSettings.model_select == 0 ? 0 : 1, mSettings.support_webrtc_2way ? "1" : "0", mSettings.support_webrtc_inSettings);

            needQueueAudio = mSettings.needAudioDetection();
        }

        // Copies the FTP credentials into the app's customer record only when no username is set
        // yet, so an existing username and password are never overwritten here.
        if (!mSettings.mFTPLogin.isEmpty() && !mSettings.mFTPPassword.isEmpty()) {
            if (AppBase.getInstance().Customer == null) {
                AppBase.getInstance().Customer = new Customers();
            }
            if (AppBase.getInstance().Customer.Username == null) {
                AppBase.getInstance().Customer.Username = mSettings.mFTPLogin;
                AppBase.getInstance().Customer.Password = mSettings.mFTPPassword;
            }
        }

        // The detector is static and chosen once per process: OpenCV when its library is
        // supported, otherwise RGB comparison.
        if (DetectionCoreSets.detector == null) {
            if (mSettings.openCVLibSupport) {
                DetectionCoreSets.detector = new OpenCVMotionDetection(openCVUtil);
            } else {
                DetectionCoreSets.detector = new RgbMotionDetection();
            }
        }

        // Clearing both scan flags makes the next startGenerateUploadThread start the matching
        // upload thread again instead of assuming one is already running.
        CoreParams.Scan_Up_VideoThread = false;//每次重启，都需要初始化这两个值
        CoreParams.Scan_Up_ImageThread = false;
        PCManager.syncWebRTCWithRecodingMode(mSettings);

        // The Wi-Fi lock follows the active network type, while the partial wake lock is acquired
        // unconditionally here and held until onDestroy.
        setLocks_Wifi();
        setLocks_Power();
        logExitInfo();

        APPLiveMsgWorker.schedulePeriodicWork(15);

        UploadFTPVideoTask.portUse = mSettings.FTPPortUse;


        // Registered only on API 24 and above, matching the same check in onDestroy; each network
        // gain or loss re-runs setLocks_Wifi.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        // Posted 180000 ms after a viewer turns the flash on. It turns the flash off, then on a
        // new thread sends the updated properties to each entry recorded in
        // lastSetFlashOnViewerIDS and clears the record. The value -2 in that call differs from
        // the 0 and 1 used by setProperty.
        offFlashRunnable = new Runnable() {
            @Override
            public void run() {
                trySetFlashOnOff(0);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int camSelect = 0;
                        try {
                            SharedPreferences preferences = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                            camSelect = Integer.parseInt(preferences.getString("camera_select", "0"));
                        } catch (Exception ex) {
                        }

                        int playState = CoreParams.playButtonStateWithNoUILock() ? 1 : 0;
                        if (!CameraUtils.lastSetFlashOnViewerIDS.isEmpty()) {
                            for (Map.Entry<String, String> entry : CameraUtils.lastSetFlashOnViewerIDS.entrySet()) {
                                String vID = entry.getKey();
                                String vType = entry.getValue();
                                sRWebRTCSession.sendAllPropertiesToViewer(vID, vType, camSelect, playState, "", -2, "");
                            }
                        }

                        //置空
                        CameraUtils.lastSetFlashOnTime = -1;
                        CameraUtils.lastSetFlashOnViewerIDS.clear();
                    }
                }).start();
            }
        };

        // The handler is created last in onCreate, so delayed work posted during onCreate itself
        // would find mHandler still null.
        mHandlerThread = new HandlerThread("CameraService-HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Specific callbacks are removed first, then every remaining message, so no delayed
        // flash-off or settings check runs after destroy; mHandler is nulled so the self-reposting
        // settings check stops scheduling.
        if (mHandler != null) {
            mHandler.removeCallbacks(mSettingsCheckRunnable);
            mHandler.removeCallbacks(offFlashRunnable);
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mHandlerThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }

        // shutdown lets a frame job that is already queued finish but accepts no new ones.
        if (sendThread != null && !sendThread.isShutdown()) {
            sendThread.shutdown();
        }

        // unregisterNetworkCallback throws IllegalArgumentException for a callback that was never
        // registered, for example below API 24, so the call is wrapped.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        if (IMG_Pool_Executor != null) {
            IMG_Pool_Executor.shutdown();
        }
        if (Audio_Detect_Pool_Executor != null) {
            Audio_Detect_Pool_Executor.shutdown();
        }

        // Locks are released before super.onDestroy, so they are not held past the end of the
        // service.
        releaseLocks_Power();
        releaseLocks_Wifi();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LifecycleService.onBind must be called so the lifecycle observers, including the WebRTC
        // session, receive their start event.
        super.onBind(intent);

        LogUtil.log("<<<CameraService})onBind():: ");

        // Each bind gets a new Binder whose getService returns this instance directly, which works
        // only for clients in the same process.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log("CameraService >>> onUnbind():: ");

        return super.onUnbind(intent);
    }

    /**
     * Routes start intents by action; a null intent keeps action "" and still runs the shared
     * tail. An intent without an action is treated as "dhq.cloudcamera". The upload actions return
     * early, the restart paths skip startGenerateUploadThread, and every path returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = "";
        String target = "";
        boolean needRetart = false;
        if (intent != null) {
            action = intent.getAction();
            target = intent.getStringExtra("from");
            WebRTCUtil.log("----onStartCommand --- intent != null， action =" + action);
            if (TextUtils.isEmpty(action)) {
                action = "dhq.cloudcamera";
            }

            // Read once before branching, so record.start acts only while not recording and
            // record.stop only while recording; a repeated start or stop falls through to the
            // shared tail.
            boolean recordState = CoreParams.playButtonStateWithNoUILock();
            if ("dhq.cloudcamera.record.restart".equals(action)) {
                // needRetart suppresses the startGenerateUploadThread call at the end, since
                // reStartCamera already calls it.
                reStartCamera();
                needRetart = true;
            } else if ("dhq.cloudcamera.upload.stop".equals(action)) {
                // Pausing uploads skips the shared tail, so no notification, status update or
                // audio check follows.
                if (workVideoFile != null) {
                    workVideoFile.stopUpload();
                }
                if (workImageFile != null) {
                    workImageFile.stopUpload();
                }
                return Service.START_NOT_STICKY;

            } else if ("dhq.cloudcamera.upload.start".equals(action)) {
                if (workVideoFile != null) {
                    workVideoFile.startUpload();
                }
                if (workImageFile != null) {
                    workImageFile.startUpload();
                }
                return Service.START_NOT_STICKY;

            } else if ("dhq.cloudcamera.record.start".equals(action) && !recordState) {
                // The play-button state is set to on before reStartCamera, so the restart's
                // startGenerateUploadThread passes its recording check and builds the upload
                // workers.
                CoreParams.SetUiLockRecordStateOn(false, 5);
                CoreParams.setPlayButtonStateOn(true, 1);
                App.cancelNotifyByID(NotificationUtil.BigTextNotifyID);

                reStartCamera();
                needRetart = true;

                // Runs after the restart so a freshly created workVideoFile and rawRecorder exist
                // when audio and video generation are started.
                StopOrStartPhotoService(true);

                if (uiCallback != null) {
                    uiCallback.recordBtnClick();
                }
            } else if ("dhq.cloudcamera.record.stop".equals(action) && recordState) {
                // The play-button state is set to off first, then the current video file is
                // flagged so a new file is started and the one being written is closed off.
                CoreParams.SetUiLockRecordStateOn(false, 4);
                CoreParams.setPlayButtonStateOn(false, 0);
                App.cancelNotifyByID(NotificationUtil.BigTextNotifyID);
                needRetart = true;

                if (getWorkVideoFile() != null) {
                    getWorkVideoFile().setNewFileToFireFlag();
                }

                StopOrStartPhotoService(false);

                if (uiCallback != null) {
                    uiCallback.recordBtnClick();
                }
            }
        }

        // Shared tail for every action except the upload ones: re-sync WebRTC with the recording
        // mode, show the notification, then refresh server status, flags, audio and orientation.
        PCManager.syncWebRTCWithRecodingMode(mSettings);
        // Bind starts are not shown; other starts display "action : from", e.g.
        // "dhq.cloudcamera.record.restart : boot", or " : " for a null intent.
        if (!action.equalsIgnoreCase("dhq.cloudcamera.service.bind")) {
            NotificationUtil.showBKGMessage(this, action + " : " + target, false);
        }

        checkCameraStatusAndSend();
        checkAndSetLiveable();
        checkAndSetHisPlayBackable();

        // Source 0 in the log marks this caller; this creates the ffmpeg wrapper if needed and
        // starts audio when needRunAudio allows.
        tryCheckMediaSource(0);

        // The listener is created once per service instance but enabled on every start; enable is
        // wrapped because an exception from it would otherwise abort the start.
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(CameraLifecycleService.this.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    CameraLifecycleService.gOrientation = orientation;
                }
            };
        }
        try {
            mOrientationListener.enable();
        } catch (Exception ex) {
            LogUtil.log(ex.toString());
        }

        if (needRetart) {
            return Service.START_NOT_STICKY;
        }
        Log.w("workVideoFile--", "start GenerateUploadThread -1");
        // Only starts that did not restart the camera reach here; the method itself returns at
        // once when not recording.
        startGenerateUploadThread();

        return Service.START_NOT_STICKY;
    }


    /**
     * Builds a device description and the hub URL, then creates the signalling session and
     * attaches it as a lifecycle observer so it follows the service's lifecycle. For example, the
     * name becomes "<app>; <version>; Android_<release>; <model>; <device name>' android". Local
     * host builds use http; all others use https to the API host.
     */
    void supportWebRTC(int openNum, String local2Way, boolean enableLiveViewing) {
        String deviceTypeStr = ApplicationBase.getInstance().getApplicationName() + "; " + ApplicationBase.getInstance().GetAppVersion();
        deviceTypeStr = deviceTypeStr + "; Android_";
        deviceTypeStr = deviceTypeStr + Build.VERSION.RELEASE;
        deviceTypeStr = deviceTypeStr + "; " + Build.MODEL;
        deviceTypeStr = deviceTypeStr + "; " + StringUtil.getDeviceName();

        deviceTypeStr = deviceTypeStr + "' android";
        String onlineHost = "https://" + LocalResource.getInstance().GetString("API_Host") + "/PersistentConn/CamRTCHub";
        String theHost = dhq.common.util.Utils.isLocalHost() ?
                "http://" + LocalResource.getInstance().GetString("API_Host") + "/PersistentConn/CamRTCHub" : onlineHost;
        String appendUrl = "&source=camera&computerName=" + deviceTypeStr
                + "&SupportPlaybackLocalFile=" + mSettings.support_webrtc_history
                + "&EnableLiveViewing=" + enableLiveViewing + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(this);
        // Set before the session is created, so the session sees the current audio-sending choice
        // from its start.
        PCManager.sendWebRTCAudio = mSettings.need_send_audio;
        sRWebRTCSession = new SignalRWebRTCSession(this, theHost, appendUrl, "CamRTCHub", defineServiceCallBack(), openNum, local2Way, mSettings);
        getLifecycle().addObserver(sRWebRTCSession);
    }


    /**
     * Reads the last saved frame file, scales it to width by height, encodes it as Base64 JPEG at
     * quality 90 and sends an ADMIN_THUMB_RESULT message. When scaling throws, the thumbnail field
     * is "" and message carries the exception text. The callback passes the viewer ID as
     * sourceType.
     */
    protected void sendThumbToServer(String camID, String sourceType, int width, int height) {
        String thumbFullPath = PathUtil.GetAppPrivatePath() + "/frame_5.jpg";
        Bitmap dealtBMP = null;
        String error = "";
        try {
            dealtBMP = ImageUtils.createThumbnail(thumbFullPath, width, height);
        } catch (Exception ex) {
            error = ex.getMessage();
        }

        String needSent = "";
        if (TextUtils.isEmpty(error))
            needSent = ImageUtils.bitmapToBase64(dealtBMP, Bitmap.CompressFormat.JPEG, 90);

        try {
            JSONObject respons = new JSONObject();
            respons.put("type", "ADMIN_THUMB_RESULT");
            respons.put("cameraID", camID);
            respons.put("thumbnail", needSent);
            respons.put("width", width);
            respons.put("height", height);
            respons.put("message", error == null ? "" : error);
            sRWebRTCSession.sendMsgToServer(camID, sourceType, respons.toString());
        } catch (Exception ex2) {
            WebRTCUtil.logE(TAG + " :: " + ex2.getMessage());
        }
    }

    /**
     * The callback object the signalling session uses to reach the service: it reads settings,
     * changes camera properties, feeds audio for detection and serves thumbnails.
     */
    private ServiceCallback defineServiceCallBack() {
        return new ServiceCallback() {

            @Override
            public Activity getUIHandler() {
                if (uiCallback != null) {
                    return uiCallback.getActivity();
                }
                return null;
            }

            // Matches the setting key case-insensitively against each ConfigurableParams name.
            // Each matching block may set needRefreshViewer, and the final send passes 0 when a
            // refresh is needed and 1 otherwise. camSelect comes from stored preferences, not from
            // mSettings.
            @Override
            public void setProperty(String settings, String needSet, String viewerType, String viewID) {
                boolean needRefreshViewer = false;
                int camSelect = 0;
                try {
                    SharedPreferences preferences = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                    camSelect = Integer.parseInt(preferences.getString("camera_select", "0"));
                } catch (Exception ex) {
                }

                if (ConfigurableParams.CamSelect.equalsIgnoreCase(settings)) {
                    needRefreshViewer = true;
                    CameraUtils.lastSetFlashOnTime = -1;

                    // Toggles between the two cameras, e.g. stored "1" gives 2 % 2 = 0, so viewers
                    // are told the index of the camera being switched to.
                    camSelect++;
                    camSelect = camSelect % 2;

                    // With a UI attached, switching is left to the UI; otherwise the service
                    // clears frame queues, closes the wrapper, saves the other camera index and
                    // reopens the camera itself.
                    if (uiCallback != null) {
                        uiCallback.switchCam();
                    } else {
                        sourceQueue.clear();
                        dataQueue.clear();
                        try {
                            if (getWrapper() != null) {
                                getWrapper().Close();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            WebRTCUtil.logE("cameraService  getWrapper().Close();::" + e.getMessage());
                        }

                        // Toggles from mSettings.cameraSelect, which can differ from the
                        // preference value read above if the two are out of sync.
                        int camera_select = mSettings.cameraSelect == 0 ? 1 : 0;
                        mSettings.SavePreferSettings("camera_select", camera_select + "");
                        // The default module type is Camera1, so this class takes the tryOpenCam
                        // path, which is empty here.
                        if (getCameraModuleType() == CameraModuleSelect.Camera1) {
                            tryOpenCam();
                        } else {
                            switchCam(camera_select);
                        }

                        if (isZoomSupported()) {
                            // Each camera has its own stored zoom, capped at 100, e.g. a stored
                            // 150 is applied as 100.
                            int needZoom = camera_select == 0 ? mSettings.zoomNum_0 : mSettings.zoomNum_1;

                            if (needZoom > 100) {
                                needZoom = 100;
                            }
                            trySetZoom(needZoom);
                        }

                        // Starting a new video file at the switch keeps each file to frames from
                        // one camera.
                        if (getWorkVideoFile() != null) {
                            getWorkVideoFile().setNewFileToFireFlag();
                        }
                    }
                }

                // Flash can be turned on only when cameraSelect is 0; any other camera clears the
                // records and reports no refresh. An off request turns the flash off and clears
                // the records.
                if (ConfigurableParams.FlashState.equalsIgnoreCase(settings)) {
                    needRefreshViewer = true;
                    if (needSet.equalsIgnoreCase("1")) {
                        if (mSettings.cameraSelect == 0) {
                            CameraUtils.lastSetFlashOnTime = System.currentTimeMillis();
                            CameraUtils.lastSetFlashOnViewerIDS.put(viewerType, viewID);

                            // The viewer refresh follows the flash result; on failure the on-time
                            // is reset. In this class trySetFlashOnOff always returns false.
                            needRefreshViewer = trySetFlashOnOff(1);
                            if (!needRefreshViewer) {
                                CameraUtils.lastSetFlashOnTime = -1;
                            }

                            // Each on request restarts the 180000 ms auto-off timer, so the flash
                            // turns off 3 minutes after the most recent request.
                            mHandler.removeCallbacks(offFlashRunnable);
                            mHandler.postDelayed(offFlashRunnable, 180000);
                        } else {
                            mHandler.removeCallbacks(offFlashRunnable);
                            //置空
                            CameraUtils.lastSetFlashOnViewerIDS.clear();
                            CameraUtils.lastSetFlashOnTime = -1;
                            needRefreshViewer = false;
                        }
                    } else {
                        trySetFlashOnOff(0);
                        //置空
                        CameraUtils.lastSetFlashOnTime = -1;
                        CameraUtils.lastSetFlashOnViewerIDS.clear();
                    }
                }

                // The request time is stored even for "0"; the off branch resets it at once, so
                // only an on request leaves a 3-minute period for checkPropertyState.
                if (ConfigurableParams.ScreenState.equalsIgnoreCase(settings)) {
                    needRefreshViewer = true;

                    setScreenStateTime = System.currentTimeMillis();
                    if (needSet.equalsIgnoreCase("1")) {//不熄屏
                        // The flag guards against a second loop thread; the loop re-applies the
                        // screen-on state every second until the flag is cleared here or in
                        // checkPropertyState.
                        if (!ScreenUtils.mScreenOnInBG) {
                            ScreenUtils.mScreenOnInBG = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (ScreenUtils.mScreenOnInBG) {
                                        ScreenUtils.makeScreenOnInBG(getApplication());
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            WebRTCUtil.logE(" getWrapper().Close();" + e.getMessage());
                                        }
                                    }
                                }
                            }).start();
                        }
                    } else {
                        ScreenUtils.mScreenOnInBG = false;
                        ScreenUtils.removeScreenOnInBG();
                        setScreenStateTime = -1;
                    }
                }


                boolean playState = CoreParams.playButtonStateWithNoUILock();
                // Reports the toggled state ahead of the change, while App.startCameraService(3)
                // requests the actual record change.
                if (ConfigurableParams.RecordState.equalsIgnoreCase(settings)) {
                    needRefreshViewer = true;
                    playState = !playState;
                    App.startCameraService(3);
                }

                if (sRWebRTCSession != null) {
                    // Sends all current properties to the requesting viewer, with the key and
                    // value that were set, whether or not a setting matched.
                    sRWebRTCSession.sendAllPropertiesToViewer(viewerType, viewID, camSelect, playState ? 1 : 0, settings, needRefreshViewer ? 0 : 1, needSet);
                }
            }

            @Override
            public void sendAudioDataToService(byte[] data) {
                audioBytesQueue.offer(data);
                if (Audio_Detect_Pool_Executor != null) {
                    Audio_Detect_Pool_Executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The task takes whatever is at the head of the queue rather than the
                            // buffer offered above, and it keeps it in a local variable of this
                            // task.
                            byte[] byteBuff = audioBytesQueue.poll();
                            if (byteBuff != null) {
                                int value = 0;
                                int numofb = byteBuff.length;
                                int sidx = 0;
                                byte[] buffer = byteBuff;
                                short[] shorts = new short[numofb / 2];
                                // little-endian 16-bit PCM samples
                                for (int i = 0; i < shorts.length; i++) {
                                    // The low byte is masked to stop sign extension, while the
                                    // high byte keeps its sign, so bytes 0x00,0x80 give -32768.
                                    shorts[i] = (short) ((buffer[i << 1] & 0xff) | (buffer[(i << 1) + 1] << 8));
                                }

                                int maxMicrophoneValue = 0;
                                for (sidx = 0; sidx < numofb / 2; sidx++) {
                                    // Each short is widened to int before abs, so -32768 becomes
                                    // 32768, and the later scaling gives 100 instead of
                                    // overflowing.
                                    int s = Math.abs(shorts[sidx]);
                                    if (s > maxMicrophoneValue) {
                                        maxMicrophoneValue = s;
                                    }
                                }
                                // Scales the peak to a 0-100 level, e.g. a peak of 16384 gives
                                // 1638400 / 32767 = 50, which becomes 95 after the offset.
                                value = maxMicrophoneValue * 100 / 32767;
                                if (value > 0) {
                                    value = value + 45;// offset non-zero levels before comparing with the threshold
                                }

                                // With mAudioValue 10, the threshold is 90, so the level 95 above
                                // records an audio event; silence (0) triggers only when
                                // mAudioValue is 100 or more.
                                if (value >= 100 - mSettings.mAudioValue) {
                                    DetectionCoreSets.setLastAudioCheckedTime(System.currentTimeMillis());
                                }
                            }
                        }
                    });
                }

            }

            @Override
            public boolean needDetectAudio() {
                return needAudioDetect();
            }

            @Override
            public boolean noNeedRunCam() {
                return NoNeedRunCam();
            }

            @Override
            public boolean supportFlashlight() {
                try {
                    return isFlashLightSupported();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }

                return false;
            }

            @Override
            public void notifyServicePcNum(int pcNum) {
                // Any peer connection count above zero makes sure the camera is running; zero or
                // negative counts do nothing.
                if (pcNum > 0) {
                    reStartCameraIfNot();
                }
            }

            @Override
            public void checkUpdateCamStatus() {
                // Resetting the cached status and flag strings forces checkCameraStatusAndSend and
                // both flag checks to send again, even when nothing changed.
                cameraStatus = CameraDeviceStatus.Unknown;
                checkCameraStatusAndSend();
                mLiveAbleStr = "";
                mHistoryAbleStr = "";
                checkAndSetLiveable();
                checkAndSetHisPlayBackable();
            }

            @Override
            public boolean getSupportWebRTC() {
                if (mSettings != null) {
                    return mSettings.support_webrtc_inSettings;
                }

                return false;
            }

            @Override
            public boolean getSupportHistory() {
                if (mSettings != null) {
                    return mSettings.support_webrtc_history;
                }
                return false;
            }

            // On a new thread: if hasSavedOneFrame is false, the thumbnail is sent now from the
            // saved frame file. Otherwise the flag is cleared and the request is stored as
            // "camID-_-viewID-_-width-_-height", e.g. "c1-_-v2-_-320-_-240". The return value is
            // always false.
            @Override
            public boolean getThumbForServer(String camID, String viewID, int width, int height) {
                new Thread(new ReturnThumbRunnable(camID, viewID, width, height) {
                    @Override
                    public void run() {
                        if (!hasSavedOneFrame)
                            sendThumbToServer(camID, viewID, width, height);
                        else {
                            hasSavedOneFrame = false;
                            needSendThumbToServer = camID + "-_-" + viewID + "-_-" + width + "-_-" + height;
                        }
                    }
                }, "getThumb for server").start();

                return false;
            }
        };
    }

    /* Screen Capture. */

    protected long lastSavePicTime = 0L;
    protected long lastSendTime = 0L;
    protected long lastRefreshLiveUITime = 0L;
    protected long lastCheckMotionTime = 0L;
    /**
     * Used by the thumbnail callback to choose between sending now and storing the request in
     * needSendThumbToServer.
     */
    protected boolean hasSavedOneFrame = false;
    protected String needSendThumbToServer = "";
    /**
     * Sends one preview frame to every live viewer on a single background thread. While a frame is
     * in progress beforeSent is false, so newer frames are dropped instead of queued. The executor
     * is created on the first call.
     */
    protected void SendDataToViewer(DataInfo dataInfo) {
        try {
            if (sendThread == null) {
                sendThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "SendDataToViewerThread"));
            }
            if (beforeSent) {
                sendThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        beforeSent = false;
                        int rotation = dataInfo.rotation;

                        boolean hasDealt = false;
                        // In landscape, a frame rotated by 90 or 270 is marked as already handled
                        // and is not rotated again. In portrait, a 0 or 180 frame gets 90 more
                        // degrees.
                        if (CameraLifecycleService.isHorizontal(mSettings) && (rotation == 90 || rotation == 270)) {
                            hasDealt = true;
                        } else if (!CameraLifecycleService.isHorizontal(mSettings) && (rotation == 0 || rotation == 180)) {
                            rotation += 90;
                        }

                        int dataW = 0;
                        int dataH = 0;
                        // Output dimensions swap for 90 and 270 rotations, e.g. a 640x480 preview
                        // rotated 90 gives dataW 480 and dataH 640.
                        if (rotation == 0 || rotation == 180) {
                            dataW = mSettings.previewW;
                            dataH = mSettings.preViewH;
                        } else {
                            dataH = mSettings.previewW;
                            dataW = mSettings.preViewH;
                        }

                        // Without the YUV library, the raw preview bytes are passed on unrotated
                        // and without a watermark.
                        if (mSettings.yuvLibSupport) {
                            byte[] i420 = null;

                            // Frames are either NV21 or treated as YV12; both are converted to
                            // I420 so rotation and watermarking work on one layout.
                            if (dataInfo.previewType == ImageFormat.NV21) {
                                i420 = LibYUVUtil.NV21ToI420(dataInfo.data, mSettings.previewW, mSettings.preViewH);
                            } else {//YV12
                                i420 = LibYUVUtil.YV12ToYU12(dataInfo.data, mSettings.previewW, mSettings.preViewH);
                            }

                            if (rotation != 0 && !hasDealt) {
                                i420 = LibYUVUtil.I420Rotate(i420, mSettings.previewW, mSettings.preViewH, rotation);
                            }

                            if (mSettings.watermark_on) {
                                String watermarkStr = StringUtil.getWaterTimeStr(mSettings.watermark_format, mSettings.watermark_org, AppBase.getAppBaseInstance());
                                // The watermark is drawn after rotation, so it uses the rotated
                                // dimensions dataW and dataH.
                                WaterMarkUtil.waterMark(i420, dataW, dataH, watermarkStr);
                            }

                            dataInfo.data = LibYUVUtil.I420ToNV21(i420, mSettings.previewW, mSettings.preViewH);
                        }

                        // Create a NV21 VideoFrame with the empty frame.
                        VideoFrame sourceFrame = new VideoFrame(
                                new NV21Buffer(
                                        dataInfo.data, dataW, dataH, null),
                                0, System.nanoTime());
                        // The same frame object goes to every peer connection that has a resend
                        // path and is in live play; an exception from one connection is logged and
                        // the rest still receive the frame.
                        if (sRWebRTCSession != null && SignalRWebRTCSession.pcManagerSets != null && SignalRWebRTCSession.pcManagerSets.size() > 0) {
                            for (PCManager manager : SignalRWebRTCSession.pcManagerSets.values()) {
                                try {
                                    if (manager.webRTCResend != null && manager.isPlayWithLive()) {
                                        manager.webRTCResend.onFrameCaptured(sourceFrame);
                                    }
                                } catch (Exception ex3) {
                                    WebRTCUtil.logE("webRTCResend.onFrameCaptured::" + ex3.toString());
                                }
                            }
                        }

                        // Reset only at the end, so the next incoming frame is accepted once this
                        // one has been delivered.
                        beforeSent = true;
                    }
                });
            }
        } catch (Exception ex) {
            WebRTCUtil.logE("WebRTC-SendDataToViewer--" + ex.getMessage());
        }
    }

    /* Jpeg. */
    protected boolean beforeSent = true;
    /**
     * Single-thread executor for SendDataToViewer, created lazily and shut down in onDestroy.
     */
    protected ExecutorService sendThread = null;
    protected final ThreadPool_fixed IMG_Pool_Executor;
    /**
     * Runs the audio level tasks from sendAudioDataToService; created in the constructor and shut
     * down in onDestroy.
     */
    protected final ThreadPool_fixed Audio_Detect_Pool_Executor;
    /* Jpeg motion detection. */
    private boolean hasSent = true;
    /**
     * Daemon worker for SendDataToDetection, created lazily on the first frame.
     */
    private ExecutorService sendDetectThread = null;

    /**
     * Passes one frame at a time to the shared motion detector, using mMotionPixels as its
     * threshold. Frames arriving while a detection runs are dropped because hasSent is false.
     * Detector exceptions are logged and hasSent is still reset.
     */
    protected void SendDataToDetection(byte[] data, Size size) {
        try {
            if (sendDetectThread == null) {
                sendDetectThread = Executors.newSingleThreadExecutor(r -> {
                    Thread thread = new Thread(r, "Detection-Worker");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            if (hasSent) {
                sendDetectThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        hasSent = false;
                        try {
                            DetectionCoreSets.detector.detect(data, size.getWidth(), size.getHeight(), mSettings.mMotionPixels);
                        } catch (Exception ex) {
                            WebRTCUtil.logE("DetectionCoreSets.detector.detect--" + ex.getMessage());
                        }
                        hasSent = true;
                    }
                });
            }
        } catch (Exception ex) {
            WebRTCUtil.logE("WebRTC-SendDataToDetection--" + ex.getMessage());
        }
    }

    /**
     * Makes the no-internet toast appear at most once per service instance, even when
     * checkIfRefreshLogical runs many times.
     */
    private boolean notifyUINotLoggedWithInternet = false;
    /**
     * Tears down per-session work before a camera restart: the video and image workers, both frame
     * queues, the wrapper's cached data and the raw recorder. Any exception is logged, so the
     * restart continues.
     */
    protected void clearDataHandleLogical() {
        try {
            if (workVideoFile != null) {
                workVideoFile.Destroy();
                workVideoFile = null;
                Log.w("workVideoFile--", "-- 2 null");
            }

            if (workImageFile != null) {
                workImageFile.Destroy();
                workImageFile = null;
            }

            sourceQueue.clear();
            dataQueue.clear();

            if (mWrapper != null) {
                mWrapper.clearAllCacheData();
            }

            tryCloseAudio_first();
        } catch (Exception ex) {
            WebRTCUtil.logE("clearDataHandleLogical: " + ex.getMessage());
        }
    }

    /**
     * Releases the recorder and always nulls it, so tryCheckMediaSource will build a new one.
     */
    protected void tryCloseAudio_first() {
        if (rawRecorder != null) {
            rawRecorder.release();
        }

        rawRecorder = null;
    }

    /**
     * Synchronized, and does nothing unless recording. Model 1, or model 0 without the ffmpeg
     * library, takes the image branch; model 0 with the library and any other model take the video
     * branch. The scan flags start each upload thread once per mode and stop the other mode's FTP
     * task when switching.
     */
    protected synchronized void startGenerateUploadThread() {
        if (!CoreParams.playButtonStateWithNoUILock())
            return;

        LogUtil.log("256CameraService >>>onStart");
        getPhotoSettings();

        if (mSettings.model_select != 1 && (mSettings.model_select != 0 || mSettings.librarySupport)) {//视频
            Log.w("workVideoFile--", "-- if null");
            // Creates the wrapper first so the new WorkVideoFile receives it; for models other
            // than 0 it can stay null.
            if (mWrapper == null && (mSettings.model_select == 0 && mSettings.librarySupport)) {
                tryCheckMediaSource(8);
            }

            if (workVideoFile == null) {
                workVideoFile = new WorkVideoFile(CameraLifecycleService.this, mWrapper);   //初始化生成视频文件切片的线程
                Log.w("workVideoFile--", "-- new one");

                workVideoFile.handleSourceQueue();
                workVideoFile.startTdGenerateVideoFile();
            }

            // Only logs; no work happens in this branch.
            if (IsLogon() && mSettings.model_select != 1 && rawRecorder != null && workVideoFile != null) {
                LogUtil.log("310 CameraService >>> onCreate():: IsLogon() && Preview.currentCameraModel != 1");
            }

            if (!CoreParams.Scan_Up_VideoThread) {
                CoreParams.Scan_Up_VideoThread = true;
                CoreParams.Scan_Up_ImageThread = false;
                UploadFTPPhotoTask.StopFTP();

                if (workVideoFile != null) {
                    workVideoFile.startTdUploadVideoFile();
                }

                if (this.mMsgUpdater != null) {
                    workVideoFile.setITextUpdater(this.mMsgUpdater);
                }
            }

            // FTP upload is started on every call, whether or not the thread was just created.
            UploadFTPVideoTask.StartFTP();

        } else {//图片
            // The image worker is kept across calls; only clearDataHandleLogical discards it.
            if (workImageFile == null) {
                workImageFile = new WorkImageFile(CameraLifecycleService.this);
            }

            if (!CoreParams.Scan_Up_ImageThread) {
                CoreParams.Scan_Up_ImageThread = true;
                CoreParams.Scan_Up_VideoThread = false;
                UploadFTPVideoTask.StopFTP();
                workImageFile.startTdUploadImageFile();

                if (this.mMsgUpdater != null) {
                    workImageFile.setITextUpdater(this.mMsgUpdater);
                }
            }
            UploadFTPPhotoTask.StartFTP();
        }
    }

    /**
     * Synchronized; from only tags the log (0 from onStartCommand, 8 from
     * startGenerateUploadThread). In model 0 with the library, it creates the wrapper, and when
     * WebRTC is unavailable a RawRecorder as well. When audio is needed, it starts the recorder if
     * it is not recording and then audio in the session.
     */
    protected synchronized void tryCheckMediaSource(int from) {
        XLog.logINFOToFile("Audio RawRecorder", "Audio RawRecorder try OpenAudio:: from ::" + from);

        if (mSettings.model_select == 0 && mSettings.librarySupport) {
            if (mWrapper == null) {

                mWrapper = new ffmpegwrapper(getApplicationContext());

                if (sRWebRTCSession != null) {
                    sRWebRTCSession.setFfmpegWrapper(mWrapper);
                }
            }

            if (rawRecorder == null) {
                if (!CoreParams.supportWebRTCByAPI || !mSettings.webRTCLibSupport) {
                    try {
                        rawRecorder = new RawRecorder(mWrapper, mSettings);
                    } catch (Exception ex5) {
                        WebRTCUtil.logE("Audio RawRecorderAudio RawRecorder new but Error:: " + ex5.getMessage());
                    }
                }
            }

            if (needRunAudio()) {
                if (rawRecorder != null && (!CoreParams.supportWebRTCByAPI || !mSettings.webRTCLibSupport)) {
                    XLog.logINFOToFile("Audio RawRecorder", "Audio RawRecorder state --- middle:: " + (rawRecorder.getState()));
                    if (rawRecorder.getState() != RawAudioState.RECORDING) {
                        // Only a READY result from initialize leads to start; any other result, or
                        // an exception from start, shows the delayed no-sound notification.
                        if (rawRecorder.initialize() == RawAudioState.READY) {
                            try {
                                rawRecorder.start(mSettings.rtspLibSupport);
                            } catch (Exception ex6) {
                                showNoSoundDialog();
                                WebRTCUtil.logE("Audio RawRecorderAudio RawRecorder start but Error:: " + ex6.getMessage());
                            }
                        } else {
                            showNoSoundDialog();
                            XLog.logINFOToFile("Audio RawRecorder", "Audio RawRecorder no sound ---> show NoSound Dialog");
                        }
                    }
                }

                if (sRWebRTCSession != null) {
                    sRWebRTCSession.startAudio();
                }
            }
        } else {
            if (needRunAudio()) {
                if (sRWebRTCSession != null) {
                    WebRTCUtil.log("startAudio()  ---> needRunAudio()");
                    sRWebRTCSession.startAudio();
                }
            }
        }
    }

    /**
     * Refreshes settings and balance every 3 minutes, or every minute while an internet issue is
     * flagged. For example, with the last refresh at t=0, a call at 70 s runs only if there is an
     * internet issue, and a call at 180 s always runs. Every 12 hours it also clears old thumbnail
     * folders.
     */
    void checkIfRefreshLogical() {
        boolean run = false;
        if (CoreParams.WithInternetIssue) {
            if (!notifyUINotLoggedWithInternet) {
                notifyUINotLoggedWithInternet = true;
                if (mMsgUpdater != null) {
                    mMsgUpdater.ToastError(LocalResource.getInstance().GetString("no_internet_issue"));
                }
            }
        }

        if (System.currentTimeMillis() - lastCheckRefreshTime >= 3 * 60 * 1000)
            run = true;
        else {
            if (System.currentTimeMillis() - lastCheckRefreshTime >= 1 * 60 * 1000 && CoreParams.WithInternetIssue) {
                run = true;
            }
        }

        if (run) {
            lastCheckRefreshTime = System.currentTimeMillis();

            refreshBalance();
            String batteryInfo = dhq.common.util.Utils.getBatteryStatusInfo(this.getApplicationContext());
            WebRTCUtil.log("##### Battery Temperature / Level  ##### :: " + batteryInfo);
        }

        //unit:ms
        if (System.currentTimeMillis() - lastCheckThumbs >= 12 * 60 * 60 * 1000) {
            lastCheckThumbs = System.currentTimeMillis();
            getPhotoSettings();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String thumbPath = PathUtil.GetTemporaryFolder("thumb");
                    try {
                        File f = new File(thumbPath);
                        if (f.exists()) {
                            // listFiles is used only to visit entries: loose files are deleted,
                            // and subfolders whose names parse as dateHourFormat are deleted once
                            // older than the records keep time. Folders with unparsable names are
                            // left alone.
                            f.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    if (pathname.isFile()) {
                                        pathname.delete();
                                    } else {
                                        try {
                                            String kk = pathname.getName();
                                            Date itemDate = LocalPlayUtils.dateHourFormat.parse(kk);

                                            if (System.currentTimeMillis() - itemDate.getTime() >= CommonParams.getRecordsKeepTime()) {
                                                FileUtil.delete(pathname);
                                            } else {
                                                return true;
                                            }
                                        } catch (ParseException e) {
                                            WebRTCUtil.logE("delete file 1115-" + e.getMessage());
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception ex1) {
                        WebRTCUtil.logE("delete file 1123-" + ex1.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Volatile so the unlocked first check in refreshBalance sees the latest timestamp.
     */
    private volatile long lastRefreshTime = 0;
    /**
     * Runs at most once per 30 s. The timestamp is checked without a lock, then again under the
     * lock before being set, so two callers at the same moment start only one fetch. For example,
     * calls at 0 s and 20 s give one fetch, and a call at 31 s gives another.
     */
    protected void refreshBalance() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < 30 * 1000) { // 30s
            return;
        }

        synchronized (this) { // 设置时间戳
            if (now - lastRefreshTime < 30 * 1000) {
                return;
            }
            lastRefreshTime = now;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                RunnableGetSettings getSettings = new RunnableGetSettings(CameraLifecycleService.this);
                getSettings.run();

                if (uiCallback != null) {
                    uiCallback.refreshFootWithAccountTip();
                }
            }
        }, "Get Settings in service regularly").start();
    }

    /**
     * Throttled to once per second through a static timestamp, then reacts to the kind of settings
     * change: restart the camera, re-push the history or live flags, update the two-way call flag,
     * or resend properties for remote control.
     */
    protected void checkSettingsState() {
        if (System.currentTimeMillis() - lastCheckSettingsTime < 1 * 1000) {
            return;
        }
        lastCheckSettingsTime = System.currentTimeMillis();

        CameraRestartType restartType = CameraParamHasSet.hasChanged(mSettings);
        if (restartType != CameraRestartType.not_restart && restartType != CameraRestartType.same_type) {
            if (restartType == CameraRestartType.restartService || restartType == CameraRestartType.restartCam) {
                XLog.logINFOToFile("!!receiverStart -- ", "CameraRestartType.reStartCamera--");
                reStartCamera();
            } else if (restartType == CameraRestartType.historyReset) {
                checkAndSetHisPlayBackable();
                if (sRWebRTCSession != null) {
                    sRWebRTCSession.sendSyncLocalPlayStatesToAllViewers();
                }
                XLog.logINFOToFile("!!CameraStart -- ", "CameraRestartType.restartCamera");
            } else if (restartType == CameraRestartType.liveReset) {
                if (sRWebRTCSession != null) {
                    sRWebRTCSession.setCallableStr(mSettings.support_webrtc_2way ? "1" : "0");
                }
                checkAndSetLiveable();
                if (sRWebRTCSession != null) {
                    sRWebRTCSession.sendSyncLocalPlayStatesToAllViewers();
                }
                XLog.logINFOToFile("!!CameraStart -- ", "CameraRestartType.restartCamera");
            } else if (restartType == CameraRestartType.callableReset) {
                if (sRWebRTCSession != null) {
                    sRWebRTCSession.setCallableStr(mSettings.support_webrtc_2way ? "1" : "0");
                }
            } else if (restartType == CameraRestartType.remoteControlReset) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int playState = CoreParams.playButtonStateWithNoUILock() ? 1 : 0;
                        if (sRWebRTCSession != null) {
                            sRWebRTCSession.sendAllPropertiesToViewer("", "", mSettings.cameraSelect, playState, "", 0, "");
                        }
                    }
                }).start();
            } else {
                XLog.logINFOToFile("!!CameraStart -- ", "CameraRestartType.restartCamera");
            }
        }
    }

    /**
     * Sends "3" while recording and "1" while powered on but not recording. live and Recording are
     * kept apart by whether live viewing is enabled, though both send "3". cameraStatus is set
     * before the thread starts so repeated calls do not resend, and it is reset to Unknown on
     * failure so the next call retries.
     */
    protected void checkCameraStatusAndSend() {
        if (mSettings == null || sRWebRTCSession == null) {
            return;
        }
        if (mSettings.support_webrtc_inSettings) {
            if (CoreParams.playButtonStateWithNoUILock() && cameraStatus != CameraDeviceStatus.living) {
                cameraStatus = CameraDeviceStatus.living;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean suc = sRWebRTCSession.updateCameraStatus("3") == 0;
                        if (suc) {
                            cameraStatus = CameraDeviceStatus.living;
                        } else {
                            cameraStatus = CameraDeviceStatus.Unknown;
                        }
                    }
                }).start();
            } else if (!CoreParams.playButtonStateWithNoUILock() && cameraStatus != CameraDeviceStatus.PoweredOn) {
                cameraStatus = CameraDeviceStatus.PoweredOn;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean suc = sRWebRTCSession.updateCameraStatus("1") == 0;//支持Live 但是没有开
                        if (suc) {
                            cameraStatus = CameraDeviceStatus.PoweredOn;
                        } else {
                            cameraStatus = CameraDeviceStatus.Unknown;
                        }
                    }
                }).start();
            }
        } else {
            if (CoreParams.playButtonStateWithNoUILock() && cameraStatus != CameraDeviceStatus.Recording) {
                cameraStatus = CameraDeviceStatus.Recording;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean suc = sRWebRTCSession.updateCameraStatus("3") == 0;
                        if (suc) {
                            cameraStatus = CameraDeviceStatus.Recording;
                        } else {
                            cameraStatus = CameraDeviceStatus.Unknown;
                        }
                    }
                }).start();
            } else if (!CoreParams.playButtonStateWithNoUILock() && cameraStatus != CameraDeviceStatus.PoweredOn) {
                cameraStatus = CameraDeviceStatus.PoweredOn;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean suc = sRWebRTCSession.updateCameraStatus("1") == 0;
                        if (suc) {
                            cameraStatus = CameraDeviceStatus.PoweredOn;
                        } else {
                            cameraStatus = CameraDeviceStatus.Unknown;
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Acts only when starting. If the recorder is uninitialized or stopped, it starts it; when
     * initialize is not READY, it retries once 5 s later on a new thread. It then restarts video
     * generation, relying on workVideoFile having been created by the preceding camera restart.
     */
    protected void StopOrStartPhotoService(boolean needStart) {
        if (needStart && mSettings.model_select != 1 && mSettings.librarySupport && getRawRecorder() != null &&
                (getRawRecorder().getState() == RawAudioState.UNINITIALIZED || getRawRecorder().getState() == RawAudioState.STOPPED)) {
            if (getRawRecorder().initialize() == RawAudioState.READY) {
                getRawRecorder().start(mSettings.rtspLibSupport);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            if (getRawRecorder() != null && getRawRecorder().initialize() == RawAudioState.READY) {
                                getRawRecorder().start(mSettings.rtspLibSupport);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        if (needStart && mSettings.model_select != 1 && mSettings.librarySupport) {
            Log.w("workVideoFile--", "-- use");
            workVideoFile.handleSourceQueue();
            workVideoFile.startTdGenerateVideoFile();
        }
    }

    /* Camera. */
    protected View mPreview = null;
    /**
     * Set by setPreview and passed to the upload workers when they start, so they can report
     * messages to the UI.
     */
    protected IMSGUpdater mMsgUpdater = null;

    protected MscUICallback uiCallback;

    /**
     * The static isInCameraRestart flag rejects nested or overlapping restarts, for example a
     * restart asked for by settings during a restart from an intent. The order matters: old
     * workers and audio are cleared before the camera reopens, and the upload threads are rebuilt
     * afterwards.
     */
    public void reStartCamera() {
        Log.w("workVideoFile--", "start from reStartCamera");
        if (NoNeedRunCam()) {
            return;
        }
        if (CoreParams.isInCameraRestart) {
            return;
        }
        CoreParams.isInCameraRestart = true;

        clearDataHandleLogical();

        tryOpenCam();

        try {
            // An exception from the UI preview hook is logged so the restart still reaches
            // startGenerateUploadThread and clears the restart flag.
            if (uiCallback != null) {
                uiCallback.fixPreview();
            }
        } catch (Exception ex) {
            WebRTCUtil.logE("fixPreview -" + ex.getMessage());
        }

        Log.w("workVideoFile--", "start GenerateUploadThread -2");
        startGenerateUploadThread();//如果wrapper == null 只能这里生成了
        CoreParams.isInCameraRestart = false;
    }

    /**
     * Decides landscape from the rotation and preview size, e.g. rotation 0 with 640x480 gives
     * true, while rotation 90 with 640x480 compares 480 > 640 and gives false.
     */
    public static boolean isHorizontal(PhotoSettings mSettings) {
        int rotation = CameraUtils.getDataRotation(mSettings, gOrientation);
        if (rotation == 0 || rotation == 180) {//正方向
            return mSettings.previewW > mSettings.preViewH;
        } else {
            return mSettings.preViewH > mSettings.previewW;
        }
    }

    /**
     * Last status sent, or being sent, to the server by checkCameraStatusAndSend; Unknown forces
     * the next call to send.
     */
    private CameraDeviceStatus cameraStatus = CameraDeviceStatus.Unknown;
    /**
     * "-1" never equals "0" or "1", so the first live and history checks always push their state.
     */
    private String mLiveAbleStr = "-1", mHistoryAbleStr = "-1";
    protected SignalRWebRTCSession sRWebRTCSession;

    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Holds a full Wi-Fi lock only while the active network is Wi-Fi and releases it otherwise.
     * The lock is not reference-counted, so one release undoes any number of acquires. Errors are
     * only logged.
     */
    private void setLocks_Wifi() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (mWifiLock == null) {
                WifiManager wm = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "CameraService.WifiLock");
                mWifiLock.setReferenceCounted(false);
            }

            if (isWifi && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
                LogUtil.log("WifiLock, Acquired Wi-Fi lock");
            } else if (!isWifi && mWifiLock.isHeld()) {
                mWifiLock.release();
                LogUtil.log("WifiLock, Released Wi-Fi lock");
            }
        } catch (Exception ex) {
            LogUtil.log("WifiLock, Error updating Wi-Fi lock" + ex.getMessage());
            WebRTCUtil.logE("WifiLock, Error updating Wi-Fi lock" + ex.getMessage());
        }
    }

    /**
     * Partial wake lock that keeps the CPU running with the screen off; acquired once in onCreate
     * and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    @SuppressLint({"MissingPermission", "InvalidWakeLockTag"})
    private void setLocks_Power() {
        try {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Not reference-counted and acquired without a timeout, so it stays held until
                // releaseLocks_Power.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, App.CameraServiceClass().getName());
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception ex2) {
            WebRTCUtil.logE("cameraService setLocks_Power::" + ex2.getMessage());
        }
        XLog.logINFOToFile("cameraService", "cameraService --- setLocks");
    }


    /**
     * Copies the field to a local first so the null check and release act on the same lock object.
     */
    private void releaseLocks_Wifi() {
        final WifiManager.WifiLock lock = mWifiLock;
        Log.v("CameraService", "CamActivity WifiLock released!");
        if (lock == null)
            return;

        try {
            if (lock.isHeld()) {
                lock.release();
            }
        } catch (Exception ex3) {
            WebRTCUtil.logE("cameraService releaseLocks_Wifi::" + ex3.getMessage());
        }
    }


    private void releaseLocks_Power() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ex3) {
            WebRTCUtil.logE("cameraService releaseLocks_Power::" + ex3.getMessage());
        }
        // Always nulled, even when release failed, so the service keeps no stale lock reference.
        wakeLock = null;
    }


    /**
     * Re-evaluates the Wi-Fi lock whenever the default network appears or is lost, so the lock
     * follows switches between Wi-Fi and mobile data.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            setLocks_Wifi();
        }

        @Override
        public void onLost(Network network) {
            setLocks_Wifi();
        }
    };

    /**
     * Below API 30 it returns at once; otherwise it logs up to 50 recent process exit records
     * (time, process, reason, description) on a background thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void logExitInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ApplicationExitInfo> exitInfos = activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 50);
                    String str;
                    for (ApplicationExitInfo info : exitInfos) {
                        str = StringUtil.DateToStrwithAMPM(new Date(info.getTimestamp()));
                        str = str + "--" + info.getProcessName();
                        str = str + "--" + info.getReason();
                        str = str + "--" + info.getDescription();
                        Utils.log("getHistoricalProcessExitReasons", str);
                    }
                } catch (Exception ex) {
                    Utils.log("getHistoricalProcessExitReasons", "---failed---" + ex.getMessage());
                }
            }
        }).start();
    }


    /**
     * Increments a static counter and calls LibRTSPUtil.ifContainsTest once the count exceeds num,
     * e.g. with num 3 on the fourth call and every call after it.
     */
    private void testCrash(int num) {
        testCrashNum = testCrashNum + 1;
        if (testCrashNum > num) {
            LibRTSPUtil.ifContainsTest();
        }
    }

    /**
     * After a 5 s wait on a new thread, posts a notification that opens MobileWebCam and plays a
     * custom sound. Its priority is set to low, then raised to high on API 24 and above.
     */
    protected void showNoSoundDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The notification appears 5 s after the failure and always takes the same id, so
                    // repeated failures replace one notification.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PendingIntent contentIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(CameraLifecycleService.this,
                            0, new Intent(CameraLifecycleService.this, MobileWebCam.class),
                            PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(CameraLifecycleService.this,
                            0, new Intent(CameraLifecycleService.this, MobileWebCam.class),
                            PendingIntent.FLAG_IMMUTABLE);
                }

                int smallicon = LocalResource.getInstance().GetDrawableID("icon_notification");
                smallicon = LocalResource.getInstance().GetDrawableID("icon_notification2");

                Context context = getApplicationContext();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CloudCamera")
                        .setSmallIcon(smallicon)
                        .setAutoCancel(true).setPriority(Notification.PRIORITY_LOW);
                builder.setContentTitle(LocalResource.getInstance().GetString("display_name_locale_mobile"))
                        .setChannelId("CloudCamera")
                        .setContentText(LocalResource.getInstance().GetString("bkg_tips_nosound"))
                        .setContentIntent(contentIntent)
                        .setWhen(System.currentTimeMillis()).setOngoing(false)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.onehos));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }

                Notification notification = builder.build();

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(CommonParams.notificationNOSOUND, notification);
            }
        }).start();
    }

    /**
     * Returned from onBind so clients in the same process can call the service's methods directly.
     */
    public class Binder extends android.os.Binder {
        public CameraLifecycleService getService() {
            return CameraLifecycleService.this;
        }
    }


    /* CameraServiceImp. */

    @Override
    public void reStartCameraIfNot() {
        // Restarts only when the shared running flag says the camera is stopped, so repeated
        // viewer connections do not restart a running camera.
        if (!CoreParams.CameraIsRunning) {
            reStartCamera();
        }
    }

    @Override
    public ffmpegwrapper getWrapper() {
        return mWrapper;
    }

    @Override
    public WorkVideoFile getWorkVideoFile() {
        return workVideoFile;
    }

    @Override
    public WorkImageFile getWorkImageFile() {
        return workImageFile;
    }

    /**
     * Empty viewer ID and type send the properties to all viewers, with 0 meaning a refresh is
     * needed.
     */
    @Override
    public void UIUpdatePropertiesToViewer(int camSelect, int playState, String recordSetting) {
        if (sRWebRTCSession != null) {
            sRWebRTCSession.sendAllPropertiesToViewer("", "", camSelect, playState, recordSetting, 0, "");
        }
    }

    @Override
    public void setRemoteRenderViews(AttachLayoutWindow attachLayoutWindow) {
        if (sRWebRTCSession != null) {
            sRWebRTCSession.setAttachLayoutWindow(attachLayoutWindow);
        }
    }

    /**
     * The detector receives the message updater only when OpenCV detection debugging is enabled.
     */
    @Override
    public void setPreview(IMSGUpdater mMsgUpdater, View mPreview) {
        this.mMsgUpdater = mMsgUpdater;
        this.mPreview = mPreview;
        if (DebugParams.DebugOpenCVDetectValue && dhq.detection.DetectionCoreSets.detector != null) {
            dhq.detection.DetectionCoreSets.detector.setPreview(mMsgUpdater);
        }
    }

    @Override
    public void setUiCallback(MscUICallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    protected void closePreview_cameraX() {

    }

    /**
     * Camera1 by default, which sends camera switches without UI through tryOpenCam instead of
     * switchCam.
     */
    @Override
    public CameraModuleSelect getCameraModuleType() {
        return CameraModuleSelect.Camera1;
    }

    protected boolean useDataCallback() {
        return true;
    }

    /**
     * false by default, so reStartCamera always proceeds unless a restart is already running.
     */
    @Override
    public boolean NoNeedRunCam() {
        return false;
    }

    @Override
    public SurfaceTexture getSvt() {
        return null;
    }

    @Override
    public int getSvtID() {
        return 0;
    }

    /**
     * Empty in this class, so a restart here only resets workers and audio without opening a
     * camera.
     */
    @Override
    public void tryOpenCam() {

    }

    @Override
    public boolean isFlashLightSupported() {
        return false;
    }

    @Override
    public boolean isZoomSupported() {
        return false;
    }

    protected void openPreview_cameraX() {
    }

    @Override
    public void reOpenCam() {
    }

    @Override
    public void setAutoFocus() {
    }

    @Override
    public void switchCam(int reserved) {
    }

    /**
     * Always false here, so a remote flash-on request reports no refresh and resets the flash
     * on-time.
     */
    @Override
    public boolean trySetFlashOnOff(int set) {
        return false;
    }

    @Override
    public void trySetZoom(int zoomVal) {
    }

    @Override
    public void tryShutdownCamera(boolean needKillWrapper) {

    }

    /**
     * Assigned in onCreate and posted with a delay from the flash branch of setProperty.
     */
    private Runnable offFlashRunnable;
}
