/*
 * Abstract base activity for the camera screens, built around a CameraService and a
 * CameraPreviewViews preview that this class reads but never assigns; most methods return early
 * while those are null. Lifecycle methods keep CoreParams.coreActivityIsRunning and its stored
 * preference in step, keep the screen on while resumed, and run a gravity watcher that asks the
 * service to restart the camera after a still period. Camera switching, zoom and tap-to-focus go
 * through the service and PhotoSettings, and the focus spinner is hidden by a delayed handler
 * message. For video chat, a separate overlay window holds three small cells whose views can be
 * swapped with the large mGlPreviewOuter cell, with mSelectedViewerID recording which small cell
 * holds the local preview.
 */
package dhq.cloudcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import dhq.common.data.Customers;
import dhq.common.data.SystemSettings;
import dhq.common.ui.IconTextView2;
import dhq.common.ui.avloading.AVLoadingIndicatorView;
import dhq.common.util.SimpleFileDB;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.detection.DetectionCoreSets;
import dhq.detection.SensorType;
import dhq.detection.SensorsHanlder;
import dhq.ui.AppBase;
import dhq.ui.MobileActivityBase;
import dhq.util.CameraUtils;
import dhq.util.NotificationUtil;
import dhq.util.PhotoSettings;
import dhq.util.ScreenUtils;
import dhq.util.Utils;
import dhq.views.CameraPreviewViews;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * cam core activity for all subClass
 */
public abstract class CamActivity extends MobileActivityBase {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected String TAG = this.getClass().getName();

    /**
     * Set to this in onCreate.
     */
    protected Context mContext;

    protected CameraPreviewViews mGlPreview;

    protected TextView mStatusTextView = null, mMotionTextView = null, mMotionTextView2 = null;
    protected IconTextView2 liveViewNum = null;
    protected TextView liveViewNum2 = null;

    protected View rootView = null;
    protected RelativeLayout mGlPreviewOuter = null;

    protected IconTextView2 playStatePoint = null, recordIssueView = null;
    protected CheckBox supportBKCB = null;
    protected CompoundButton.OnCheckedChangeListener supportBKCBListener;

    /**
     * Gravity-only sensor watcher created in onCreate and started and stopped with onStart and
     * onStop.
     */
    private SensorsHanlder mSensorsHandler;

    /**
     * Every use in this class is either null-checked or, in the zoom listener, wrapped in a
     * try/catch.
     */
    protected CameraService cameraService = null;

    /**
     * Message 0 hides the focus spinner; addAutoFoucus posts it 2000 ms after a tap, and onDestroy
     * drops any pending one.
     */
    protected Handler mAVLoadingHandler = null;

    /**
     * Fades from 10% to full opacity.
     */
    final AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
    SimpleFileDB app_config = null;

    /**
     * Set to true by onStop when the sensor handler exists; this class never sets it back to
     * false.
     */
    public boolean inStopRender = false;


    /**
     * Holds the activity through a WeakReference, so a delayed hide message does not keep a
     * finished activity reachable; it acts only on what == 0 and does nothing once the activity is
     * gone.
     */
    protected static class AVLoadingHandler extends Handler {
        private final WeakReference<Activity> mWeakReference;
        AVLoadingHandler(Activity ac) {
            mWeakReference = new WeakReference<>(ac);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The cast assumes the handler was built with a CamActivity.
                CamActivity a = (CamActivity) mWeakReference.get();
                if (a != null && a.aviLoading != null) {
                    a.aviLoading.hide();
                }
            }
        }
    }

    protected ImageButton switchCam = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = this;

        // The notification channels are created before any camera work can post to them.
        NotificationUtil.createNotificationChannel_BGK(this);
        NotificationUtil.createNotificationChannel_bigTxt(this);

        // mSettings must exist before mSettingsInitialize, which reads and may reinitialize it.
        mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
        mSettingsInitialize();

        mSensorsHandler = new SensorsHanlder(this, new SensorType[]{SensorType.Gravity},
                new SensorsHanlder.HandlerCallBack() {
                    @Override
                    public void doSomeCallBack() {
                        long currentTime = System.currentTimeMillis();
                        // The camera is restarted only after at least 3000 ms without movement.
                        // For example, with a last move at 10000 ms and a callback at 12500 ms the
                        // gap is 2500, so nothing happens. The timestamp is updated on every
                        // callback, so steady motion never triggers a restart; only the first
                        // movement after a quiet spell does.
                        if (((currentTime - DetectionCoreSets.lastMoveTime) >= 3000) && cameraService != null) {
                            cameraService.reStartCameraIfNot();
                        }
                        DetectionCoreSets.lastMoveTime = System.currentTimeMillis();
                    }
                });

        app_config = new SimpleFileDB(this);

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated here in case the field is null when the activity resumes.
        if (mSettings == null) {
            mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
        }

        // Marks the activity as running only when both stored credentials are non-empty; commit
        // writes the preference synchronously.
        if (!mSettings.mFTPLogin.isEmpty() && !mSettings.mFTPPassword.isEmpty()) {
            CoreParams.coreActivityIsRunning = true;

            SharedPreferences.Editor editor = mSettings.getMSharedPrefs().edit();
            editor.putBoolean("coreActivityIsRunning", true);
            editor.commit();
        }

        if (app_config == null) {
            app_config = new SimpleFileDB(this);
        }

        // Keeps the display on only while resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Under the same credential check as onResume, this writes false to the "webcamsettings"
        // preferences file obtained by name.
        if (!mSettings.mFTPLogin.isEmpty() && !mSettings.mFTPPassword.isEmpty()) {
            CoreParams.coreActivityIsRunning = false;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("webcamsettings", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("coreActivityIsRunning", false);
            editor.commit();
        }

        {
            // Runs on every pause, whether or not the user is logged in.
            mSettings
                    .getMSharedPrefs()
                    .edit()
                    .putBoolean("show_maxinum_reached", true)
                    .commit();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every pending message so a delayed hide cannot run after the activity is
        // destroyed.
        if (mAVLoadingHandler != null) {
            mAVLoadingHandler.removeCallbacksAndMessages(null);
        }

        // Unlike onPause, this reset does not depend on the stored credentials.
        CoreParams.coreActivityIsRunning = false;
        SharedPreferences.Editor editor = mSettings.getMSharedPrefs().edit();
        editor.putBoolean("coreActivityIsRunning", false);
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mSensorsHandler != null) {
            mSensorsHandler.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mSensorsHandler != null) {
            mSensorsHandler.onStop();
            inStopRender = true;
        }
    }

    /**
     * Sends a synthetic click to the preview, which runs the tap-to-focus listener set in
     * addAutoFoucus.
     */
    public void cameraFocus(View v) {
        if (mGlPreview != null)
            mGlPreview.performClick();
    }

    /**
     * Opens the "MyAccount" destination with "toBuyFromOtherTab" set to "true", then finishes this
     * activity.
     */
    public void upgradeBtnClick(View view) {
        Intent intent = Utils.GetDestActivityIntent("MyAccount");
        intent.putExtra("toBuyFromOtherTab", "true");
        startActivity(intent);
        this.finish();
    }

    public void addCam_selectAction() {

        switchCam = findViewById(R.id.switchBtn);
        // With fewer than two cameras the switch button is made INVISIBLE, so it keeps its place
        // in the layout; with two or more it gets the switch listener.
        if (CameraUtils.getNumberOfCameras() < 2) {
            if (CameraUtils.getNumberOfCameras() >= 2) {
                switchCam.setVisibility(View.VISIBLE);//use invisible instead of GONE will remain this item's location
            } else {
                switchCam.setVisibility(View.INVISIBLE);//use invisible instead of GONE will remain this item's location
            }
        } else if (CameraUtils.getNumberOfCameras() >= 2) {
            switchCam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //stop the wrapper's thread and drop queued frames
                    if (cameraService != null) {
                        // Queued frames from the current camera are dropped and the wrapper is
                        // closed before the camera changes, so old frames are not processed after
                        // the switch.
                        cameraService.sourceQueue.clear();
                        cameraService.dataQueue.clear();

                        try {
                            if (cameraService.getWrapper() != null) {
                                cameraService.getWrapper().Close();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    CameraUtils.lastSetFlashOnTime = -1;

                    // change new cam
                    int newCamID = switchCamera();
                    //play State Fast Reset
                    if (cameraService != null) {
                        if (cameraService.getWorkVideoFile() != null) {
                            cameraService.getWorkVideoFile().setNewFileToFireFlag();
                        }

                        // Viewers are sent the new camera id, an icon value (1 when
                        // playButtonStateWithNoUILock is true, else 0) and the source tag
                        // "camSelect".
                        int icon = CoreParams.playButtonStateWithNoUILock() ? 1 : 0;

                        cameraService.UIUpdatePropertiesToViewer(newCamID, icon, "camSelect");
                    }
                }
            });
        }
    }


    /**
     * code for switch cam selection
     */

    public int switchCamera() {
        // Any value other than 0 maps to 0, so 0 becomes 1, and 1 or 2 becomes 0. The result is
        // computed locally and returned, and it is stored as a string under "camera_select".
        int selectedCamera = mSettings.cameraSelect;
        if (selectedCamera == 0) {
            selectedCamera = 1;
        } else {
            selectedCamera = 0;
        }
        mSettings.SavePreferSettings("camera_select", selectedCamera + "");
        // The preview is reopened before the zoom is reset, so the zoom is applied to the newly
        // opened camera.
        startPreview();
        resetZoomBar();
        return selectedCamera;
    }

    public void startPreview() {
        if (cameraService == null) {
            return;
        }
        // Does nothing when no service is attached.
        cameraService.tryOpenCam();
    }

    protected SeekBar seekBar;

    protected Group VerticalSeekBarOuter_RL;

    /**
     * Reapplies the selected camera's stored zoom after limiting it to 0..100, then moves the seek
     * bar on the UI thread. When zoom is not supported, it hides the zoom group instead.
     */
    private void resetZoom() {
        if (cameraService == null) {
            return;
        }

        if (cameraService.isZoomSupported()) {

            seekBar = findViewById(R.id.seekbar);
            int zoomnum;
            if (mSettings.cameraSelect == 0) {
                zoomnum = mSettings.zoomNum_0;
            } else {
                zoomnum = mSettings.zoomNum_1;
            }

            // For example, a stored 130 becomes 100 and a stored -5 becomes 0.
            if (zoomnum > 100) {
                zoomnum = 100;
            }
            if (zoomnum < 0) {
                zoomnum = 0;
            }

            cameraService.trySetZoom(zoomnum);

            int threadNum = zoomnum;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(threadNum);
                }
            });
        } else {
            VerticalSeekBarOuter_RL.setVisibility(View.GONE);
        }
    }

    /**
     * Like resetZoom, but it also attaches onZoomChangeListener, and it caps the stored value at
     * 100 with no lower bound.
     */
    public void resetZoomBar() {
        if (cameraService == null) {
            return;
        }

        if (cameraService.isZoomSupported()) {

            seekBar = findViewById(R.id.seekbar);
            // Because the listener is attached before setProgress, a progress change made here
            // also runs onProgressChanged, which stores the value again and reapplies the zoom
            // unless it is 0.
            seekBar.setOnSeekBarChangeListener(onZoomChangeListener);
            int zoomnum;
            if (mSettings.cameraSelect == 0) {
                zoomnum = mSettings.zoomNum_0;
            } else {
                zoomnum = mSettings.zoomNum_1;
            }

            if (zoomnum > 100) {
                zoomnum = 100;
            }

            cameraService.trySetZoom(zoomnum);

            // An effectively final copy for the Runnable, which must run on the UI thread because
            // this method may be called from elsewhere.
            int threadNum = zoomnum;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(threadNum);
                }
            });
        } else {
            VerticalSeekBarOuter_RL.setVisibility(View.GONE);
        }
    }

    /**
     * Fires for programmatic changes as well as touches, because fromUser is never checked. A
     * progress of 0 is neither stored nor applied, so the last non-zero zoom stays in effect.
     * Other values are saved under "zoomNum_0" or "zoomNum_1", depending on the selected camera.
     */
    protected SeekBar.OnSeekBarChangeListener onZoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress == 0) {
                return;
            }
            if (mSettings.cameraSelect == 0) {
                mSettings.SavePreferSettings("zoomNum_0", progress + "");
            } else {
                mSettings.SavePreferSettings("zoomNum_1", progress + "");
            }

            try {
                cameraService.trySetZoom(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mGlPreview != null) {
                mGlPreview.performClick();
            }
        }
    };

    protected AVLoadingIndicatorView aviLoading;
    /**
     * code for cam focus
     */
    public void cameraFocusOnce() {
        if (aviLoading != null) {
            aviLoading.show();
        }
    }

    public void cameraFocusStop() {
        if (aviLoading != null) {
            aviLoading.hide();
        }
    }


    /**
     * On each tap the pending hide is cancelled, the spinner is shown, autofocus is requested and
     * a new hide is scheduled for 2000 ms later, so rapid taps keep the spinner up until 2 s after
     * the last one. When cameraService is set, mAVLoadingHandler must be non-null too.
     */
    void addAutoFoucus() {
        if (mGlPreview != null) {
            mGlPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cameraService != null && !justBrightNessCall) {
                        mAVLoadingHandler.removeMessages(0);
                        if (aviLoading != null) {
                            aviLoading.show();
                        }
                        cameraService.setAutoFocus();
                        mAVLoadingHandler.sendEmptyMessageDelayed(0, 2000);
                    }
                    // The skip flag lasts for a single click and is cleared whether or not
                    // focusing ran.
                    justBrightNessCall = false;
                }
            });
        }
    }

    /**
     * When true, the next preview tap skips focusing; this class never sets it to true.
     */
    boolean justBrightNessCall = false;

    //for new webcam config initialize
    private void mSettingsInitialize() {
        Intent intent = getIntent();
        if (intent != null) {
            int requestCode = intent.getIntExtra("flags", 0);
            // Settings are reinitialized only when the intent's "flags" extra is 2013, customer
            // and its balance are present, and the stored KEEP_USER_LOGGED value differs from the
            // customer's username.
            if (requestCode == 2013 && customer != null && customer.acctBalance != null) {

                SystemSettings systemSettings = new SystemSettings(this);
                String kuLong = systemSettings.GetValue("KEEP_USER_LOGGED", 0l);
                if (!kuLong.equals(customer.Username)) {
                    // model_select 1 uses FrequencyII; any other value uses Frequency.
                    if (mSettings.model_select != 1) {
                        mSettings.Initialize(customer.Username, customer.Password, customer.acctBalance.Frequency, customer.acctBalance.Resolution);
                    } else {
                        mSettings.Initialize(customer.Username, customer.Password, customer.acctBalance.FrequencyII, customer.acctBalance.Resolution);
                    }
                }
            }
        }

        // When logged on, the shared customer record is created if missing, and its credentials
        // are filled from the stored settings only when its username is still null.
        if (IsLogon()) {
            if (AppBase.getInstance().Customer == null) {
                AppBase.getInstance().Customer = new Customers();
            }
            if (AppBase.getInstance().Customer.Username == null) {
                AppBase.getInstance().Customer.Username = mSettings.mFTPLogin;
                AppBase.getInstance().Customer.Password = mSettings.mFTPPassword;
            }
        }
    }

    /*
     * This part for Video Chat Exchange Previews
     */

    private long lastCallTime = 0;
    /**
     * Debounce window in ms. For example, if a call is accepted at 1000, a call at 1200 is dropped
     * and one at 1300 is accepted. Dropped calls do not move lastCallTime.
     */
    private static final long CLICK_INTERVAL = 300;

    /**
     * Content description of the small cell holding the local preview. Each swap sets it to null,
     * and only the branch that moves the preview out of the large cell sets it again.
     */
    private String mSelectedViewerID = null;

    /**
     * Swaps the view in small cell viewIndex (1 to 3) with the view in the large cell; any other
     * index is ignored.
     */
    public void exchangePreviews(int viewIndex) {
        long nowCall = SystemClock.elapsedRealtime();
        if (nowCall - lastCallTime >= CLICK_INTERVAL) {
            lastCallTime = nowCall;
        } else {
            return;
        }

        // This check comes after the debounce, so an invalid index still starts the 300 ms window.
        if (viewIndex != 1 && viewIndex != 2 && viewIndex != 3) {
            return;
        }

        boolean glStopped = false;
        try {
            RelativeLayout rela1 = (RelativeLayout) rootView.findViewWithTag("rtc_view1_outer");
            RelativeLayout rela2 = (RelativeLayout) rootView.findViewWithTag("rtc_view2_outer");
            RelativeLayout rela3 = (RelativeLayout) rootView.findViewWithTag("rtc_view3_outer");
            int screenWidth = ScreenUtils.getScreenWidth(this);
            int screenHight = ScreenUtils.getScreenHeight(this);

            if (rootView == null || mGlPreviewOuter == null || mGlPreview == null) {
                return;
            }

            RelativeLayout rela0 = (viewIndex == 1 ? rela1 : (viewIndex == 2 ? rela2 : rela3));
            View picked = rela0.getChildAt(0);
            if (picked == null) {
                return;
            }

            // The GL thread is paused before any view is moved, and glStopped lets the catch block
            // restart it if a later step throws.
            mGlPreview.stopGLThread_Temp(); //outside, stop first
            glStopped = true;

            View watchingView = mGlPreviewOuter.getChildAt(0);
            String pickedViewName = (String) picked.getTag();
            String watchingViewName = (String) watchingView.getTag();

            mSelectedViewerID = null;

            // There are three cases. If the large cell holds the local preview, it moves into the
            // picked cell and the remote view becomes large. If the picked cell holds the local
            // preview, the two swap and the preview fills the screen. Otherwise, the large remote
            // view goes back to its own "<tag>_outer" cell, the picked remote view becomes large
            // and the local preview takes the picked cell.
            if (watchingViewName.equalsIgnoreCase("GlPreview")) {
                // Both parents are emptied before any addView, because a View with a parent cannot
                // be added to another one.
                rela0.removeAllViews();
                mGlPreviewOuter.removeAllViews();

                addToLeftCell(rela0, mGlPreview.getPreview());
                addToRightCell(mGlPreviewOuter, picked);

                fixPreviewInLeftCell(rela0);

                mSelectedViewerID = (String) rela0.getContentDescription();
            } else if (pickedViewName.equalsIgnoreCase("GlPreview")) {
                rela0.removeAllViews();
                mGlPreviewOuter.removeAllViews();

                addToLeftCell(rela0, watchingView);
                addToRightCell(mGlPreviewOuter, mGlPreview.getPreview());

                // Back in the large cell, the preview is sized to the full screen.
                mGlPreview.fixPreviewII(screenWidth, screenHight);
            } else {
                RelativeLayout watchingRela = rootView.findViewWithTag(watchingViewName + "_outer");
                watchingRela.removeAllViews();

                rela0.removeAllViews();
                mGlPreviewOuter.removeAllViews();

                addToLeftCell(watchingRela, watchingView);
                addToRightCell(mGlPreviewOuter, picked);

                addToLeftCell(rela0, mGlPreview.getPreview());
                fixPreviewInLeftCell(rela0);
            }
            // Restarts rendering after the views are placed.
            reResumeMGlPreview();
        }catch (Exception e) {
            // Logs the failure and restarts the paused GL thread so the preview does not stay
            // frozen; the inner catch keeps a second failure from escaping.
            try {
                Log.e(this.getClass().getName(), e.toString());
                XLog.logINFOToFile(this.getClass().getName(), e.toString());
                if (glStopped) {
                    reResumeMGlPreview();
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }

    }

    /**
     * Sizes the view to the full screen dimensions before adding it.
     */
    private void addToRightCell(RelativeLayout cell, View view) {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHight = ScreenUtils.getScreenHeight(this);
        ViewGroup.LayoutParams vip = view.getLayoutParams();
        vip.width = screenWidth;
        vip.height = screenHight;
        view.setLayoutParams(vip);
        cell.addView(view);
    }

    /**
     * Uses the cell's last measured size, which is 0 before the cell's first layout. The view is
     * made visible because a view moved here may be GONE.
     */
    private void addToLeftCell(RelativeLayout cell, View view) {
        int width = cell.getMeasuredWidth();
        int height = cell.getMeasuredHeight();

        ViewGroup.LayoutParams vip = view.getLayoutParams();
        vip.width = width;
        vip.height = height;
        view.setLayoutParams(vip);
        view.setVisibility(View.VISIBLE);
        cell.addView(view);
    }

    /**
     * Fits the preview's aspect ratio inside the cell. For example, in a 300x400 cell a 640x480
     * preview becomes 300x225 (300*480/640), and a 480x640 preview becomes 300x400 (400*480/640).
     * Equal dimensions take the second branch.
     */
    private void fixPreviewInLeftCell(RelativeLayout rela0) {
        int screenWidth = rela0.getMeasuredWidth();
        int screenHight = rela0.getMeasuredHeight();

        // A fresh local PhotoSettings shadows the field here.
        PhotoSettings mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
        float previewWidth = mSettings.previewW;
        float previewHeight = mSettings.preViewH;
        // keep the preview's aspect ratio inside the cell
        if (previewWidth > previewHeight) {
            screenHight = (int) ((1.0 * screenWidth * previewHeight) / previewWidth);
        } else {
            screenWidth = (int) ((1.0 * screenHight * previewWidth) / previewHeight);
        }

        mGlPreview.fixPreviewII(screenWidth, screenHight);
    }

    /**
     * move the local preview back to the right cell, releasing the remote view there
     */
    public void reAddLocalPreViewToRight(VideoTrack videoTrack, RelativeLayout rela2) {
        if (mGlPreviewOuter == null || mGlPreview == null) {
            return;
        }

        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHight = ScreenUtils.getScreenHeight(this);

        mGlPreview.stopGLThread_Temp();

        SurfaceViewRenderer remoteCPV = (SurfaceViewRenderer) mGlPreviewOuter.getChildAt(0);
        videoTrack.removeSink(remoteCPV);
        remoteCPV.pauseVideo();
        remoteCPV.clearImage();
        remoteCPV.release();
        remoteCPV.setVisibility(View.GONE);
        mGlPreviewOuter.removeAllViews();
        rela2.removeAllViews();
        rela2.setVisibility(View.GONE);

        addToRightCell(mGlPreviewOuter, mGlPreview.getPreview());//right
        mGlPreview.fixPreviewII(screenWidth, screenHight);

        reResumeMGlPreview();
    }

    /**
     * Fixes the layout, restarts the GL thread, and asks for a render, a posted redraw, a layout
     * pass and a direct redraw.
     */
    private void reResumeMGlPreview() {
        mGlPreview.requestLayout_fix();
        mGlPreview.startGLThread();
        mGlPreview.requestRender();
        mGlPreview.postInvalidate();
        mGlPreview.requestLayout();
        mGlPreview.invalidate();
    }

    /**
     * just clear right
     */
    public void reClearRightCallContent(VideoTrack videoTrack) {
        SurfaceViewRenderer remoteCPV = (SurfaceViewRenderer) mGlPreviewOuter.getChildAt(0);
        videoTrack.removeSink(remoteCPV);
        remoteCPV.pauseVideo();
        remoteCPV.clearImage();
        remoteCPV.release();
        remoteCPV.setVisibility(View.GONE);
        mGlPreviewOuter.removeAllViews();
    }

    /**
     * reset left view to right
     */
    public void resetPositionToRight(String selectedViewID, String viewTagName) {
        // Acts only when the given id matches the cell that holds the local preview. The tag is
        // mapped to index 1 to 3, and exchangePreviews swaps the preview back to the large cell.
        // An unknown tag gives 0, which exchangePreviews ignores.
        if (!TextUtils.isEmpty(selectedViewID) && selectedViewID.equalsIgnoreCase(mSelectedViewerID)) {
            int index=0;
            if (!TextUtils.isEmpty(viewTagName)) {
                if (viewTagName.equalsIgnoreCase("rtc_view1_outer")) index = 1;
                if (viewTagName.equalsIgnoreCase("rtc_view2_outer")) index = 2;
                if (viewTagName.equalsIgnoreCase("rtc_view3_outer")) index = 3;
            }
            exchangePreviews(index);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mGlPreviewOuter != null) {
            View chatView = mGlPreviewOuter.getChildAt(0);
            // Only a remote view in the large cell is re-added here with the new screen size; the
            // local preview is not touched.
            if (chatView != null && !chatView.getTag().equals("GlPreview")) {
                int orientation = newConfig.orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE /*2*/) {
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT /*1*/) {
                }

                mGlPreviewOuter.removeAllViews();
                int screenWidth = ScreenUtils.getScreenWidth(this);
                int screenHight = ScreenUtils.getScreenHeight(this);

                ViewGroup.LayoutParams vip = chatView.getLayoutParams();
                vip.width = screenWidth;
                vip.height = screenHight;
                chatView.setLayoutParams(vip);

                mGlPreviewOuter.addView(chatView);
                chatView.requestLayout();
            }
        }
    }


    /**
     * Scans entries in HashMap iteration order and returns the key of the first one whose value
     * equals value, or null when none does. With duplicate values, which key is returned is
     * unspecified.
     */
    public static String getKeyByValue(HashMap<String, String> map, String value){
        for(Map.Entry<String, String> entry:map.entrySet()){
            if(entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private WindowManager windowManager = null;
    /**
     * Inflates chatview2 only once and reuses it. Each of the three cells swaps on click only
     * while the overlay is shown. The overlay is added as an application window at the top left,
     * sized to its content, and not focusable, so key input stays with the activity.
     */
    public void addChatViews() {
        try {
            if (windowManager == null) {
                // "window" is the value of Context.WINDOW_SERVICE.
                windowManager = (WindowManager) getSystemService(("window"));
            }
            if (rootView == null) {
                rootView = (View) LayoutInflater.from(this).inflate(R.layout.chatview2, (ViewGroup) null);
            }

            rootView.findViewWithTag("rtc_view1_outer").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rootView.isShown()) {
                        exchangePreviews(1);
                    }
                }
            });
            rootView.findViewWithTag("rtc_view2_outer").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rootView.isShown()) {
                        exchangePreviews(2);
                    }
                }
            });
            rootView.findViewWithTag("rtc_view3_outer").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rootView.isShown()) {
                        exchangePreviews(3);
                    }
                }
            });

            WindowManager.LayoutParams rootViewLP = new WindowManager.LayoutParams();
            rootViewLP.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            rootViewLP.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            rootViewLP.format = PixelFormat.RGBA_8888;
            rootViewLP.width = WindowManager.LayoutParams.WRAP_CONTENT;
            rootViewLP.height = WindowManager.LayoutParams.WRAP_CONTENT;
            rootViewLP.gravity = Gravity.START | Gravity.TOP;
            windowManager.addView(rootView, rootViewLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the cell listeners, hides all three cells and removes the overlay window. rootView
     * is kept for a later addChatViews, which reattaches the listeners but does not change the
     * cells' visibility.
     */
    public void removeChatViews() {
        try {
            if (windowManager != null && rootView != null) {
                rootView.findViewWithTag("rtc_view1_outer").setOnClickListener(null);
                rootView.findViewWithTag("rtc_view2_outer").setOnClickListener(null);
                rootView.findViewWithTag("rtc_view3_outer").setOnClickListener(null);

                rootView.findViewWithTag("rtc_view1_outer").setVisibility(View.GONE);
                rootView.findViewWithTag("rtc_view2_outer").setVisibility(View.GONE);
                rootView.findViewWithTag("rtc_view3_outer").setVisibility(View.GONE);
                windowManager.removeView(rootView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
