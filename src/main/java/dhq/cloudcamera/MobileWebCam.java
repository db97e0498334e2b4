/*
 * Runs the main camera screen: it binds to CameraService on every resume and unbinds on every
 * pause, and stops the services on pause only when quitService was set. When the binding arrives,
 * onServiceConnected builds a CameraPreviewViews on the service's texture and attaches a
 * MSGCenterUpdater for status text. It also registers an MscUICallback through which the service
 * drives the dim countdown, the zoom bar, the audio-issue badge, camera switching and play-button
 * refresh. unBindSteps undoes all of this, clearing the references on both sides. The rest of the
 * screen is the record toggle, which reads the shared recording flag in CoreParams, plus account
 * tips, footer navigation and one-off dialogs gated by stored preferences.
 */
package dhq.cloudcamera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import dhq.Iface.DialogFragmentDataCallbackWithActions;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.SystemSettings;
import dhq.common.ui.CustomDialog;
import dhq.common.ui.IconTextView2;
import dhq.common.ui.avloading.AVLoadingIndicatorView;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.PackageUtil;
import dhq.common.util.SettingsUtil;
import dhq.common.util.xlog.XLog;
import dhq.controls.FooterButtonWithoutBG;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.data.DebugParams;
import dhq.data.MenuActionTypes;
import dhq.detection.DetectionCoreSets;
import dhq.dialogfragment.ConfirmThirdFirstInDialogFragment;
import dhq.service.RunnableGetSettings;
import dhq.service.callback.MscUICallback;
import dhq.service.webrtc.WebRTCUtil;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.ScreenUtils;
import dhq.util.Utils;
import dhq.views.AttachLayoutWindow;
import dhq.views.CameraPreviewViews;
import dhq.views.MSGCenterUpdater;
import dhq.work.RatingCheckWorker;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * The activity is itself the ServiceConnection passed to bindService in onResume, so
 * onServiceConnected and onServiceDisconnected below receive the CameraService binder; doAction
 * satisfies the dialog callback interface with an empty body.
 */
public class MobileWebCam extends CamActivity
        implements ServiceConnection, DialogFragmentDataCallbackWithActions {
    /**
     * Counts "show" requests in showHideIssue that were suppressed; hide requests never reset it.
     * Trace while not recording, starting from 0: requests one to six see 0..5, are hidden and
     * raise it to 6; the seventh sees 6 > 5, shows the badge and resets to 0.
     */
    private int mCheckedAudioIssueTimes = 0;

    /**
     * Shows the service's status texts on this screen; it lives as long as mGlPreview.
     */
    private MSGCenterUpdater mMsgUpdater;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Sets the content view and looks up the views before calling super.onCreate, so these fields
     * are already assigned when CamActivity's onCreate runs; super.onCreate is also what the later
     * mSettings reads come after.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.setStatusBarColor(this, "#2e3133");
        Utils.log(TAG, "---------In " + "MobileWebCam" + " ----------0");
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onCreate()");
        setContentView(R.layout.layout3);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mStatusTextView = (TextView) findViewById(R.id.status);
        mMotionTextView = (TextView) findViewById(R.id.motion);
        mMotionTextView2 = (TextView) findViewById(R.id.motion2);
        liveViewNum = (IconTextView2) findViewById(R.id.liveViewNum);
        liveViewNum2 = (TextView) findViewById(R.id.liveViewNum2);
        // The bound preview view is added under this container in onServiceConnected and removed
        // again by unBindSteps.
        mGlPreviewOuter = (RelativeLayout) findViewById(R.id.previewOuter);/*GlPreview的父Relativelayout*/
        playStatePoint = (IconTextView2) findViewById(R.id.state_point);
        // Badge for an audio problem, hidden or shown by the showHideIssue callback; tapping it
        // explains the missing sound.
        recordIssueView = (IconTextView2) findViewById(LocalResource.getInstance().GetIDID("recordissue"));
        recordIssueView.setClickable(true);
        recordIssueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTips("Alert", getString(R.string.bkg_tips_nosound));
            }
        });

        supportBKCB = (CheckBox) findViewById(LocalResource.getInstance().GetIDID("keepRecordingCheckbox"));

        // Kept in a field so refreshSupportBKCBState can detach it while setting the box from code
        // and reattach it afterwards; only user taps reach this body, which shows a tip and stores
        // the new keep-recording state with CoreParams.setKeepRecordingStateOn(isChecked, 0).
        supportBKCBListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showTips(LocalResource.getInstance().GetString("bkgrecord"),
                            getString(R.string.keep_recording_on_tip));
                } else {
                    showTips(LocalResource.getInstance().GetString("bkgrecord"),
                            getString(R.string.keep_recording_off_tip));
                }
                XLog.logINFOToFile("supportBKCBListener--", "user set btn support BG:" + isChecked);
                CoreParams.setKeepRecordingStateOn(isChecked, 0);
            }
        };

        // The recording dot fades for 1000 ms, then reverses, without end, so one full blink takes
        // 2000 ms; reset leaves it ready for setPlayOrStopAction and playOrStopRecordingRefresh to
        // start or cancel.
        alphaAnimation1.setDuration(1000);
        alphaAnimation1.setRepeatCount(Animation.INFINITE);
        alphaAnimation1.setRepeatMode(Animation.REVERSE);
        this.playStatePoint.setAnimation(alphaAnimation1);
        this.alphaAnimation1.reset();
        // Wires the play button first, then sets the check box from the stored keep-recording
        // state without firing its listener.
        setPlayOrStopAction();

        refreshSupportBKCBState();

        aviLoading = (AVLoadingIndicatorView) findViewById(R.id.avli);
        VerticalSeekBarOuter_RL = (Group) findViewById(R.id.seekbarouter);

        super.onCreate(savedInstanceState);

        // A logged-on user gets a welcome title with the username; otherwise the title carries the
        // "please log on" text and the welcome dialog with Login and Signup is shown.
        if ((ApplicationBase.getInstance().Customer != null) && (ApplicationBase.getInstance().Customer.Username != null)) {
            setTitle(LocalResource.getInstance().GetString("welcome_text") + " " + ApplicationBase.getInstance().Customer.Username);
        } else {
            String tipForNoLoginUser = LocalResource.getInstance().GetString("pleaseLogOn");
            setTitle(LocalResource.getInstance().GetString("welcome_text") + tipForNoLoginUser);

            PopupLogonAlarm();
        }
        // Sets the account badge and rebuilds the footer; the footer step sends a user who is not
        // logged on, or has no account data yet, to the Login screen and finishes this one.
        refreshAccountTip(0);

        showFreeTip();
        // The video-instead-of-image tip is offered only when librarySupport is false and
        // model_select is 0; the tip method checks the "don't show again" preference itself.
        if (!mSettings.librarySupport && (mSettings.model_select == 0)) {
            showVideoInsteadByImageTip();
        }
        addCam_selectAction();
        addZoomButtonListener();
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onCreate() -- end");

        // On Android 9 (API 28) and later, if the app is not exempt from battery optimizations,
        // the dialog offering the standby setting is shown, unless the user chose not to see it
        // again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            if (!isIgnoringBatteryOptimizations) {
                showIgnorePowerDialog();
            }
        }

        // Inflated once per activity instance; its attachRoot child is handed to the service as
        // the remote render views each time the service connects.
        if(rootView == null) {
            rootView = LayoutInflater.from(this).inflate(
                R.layout.chatview2, null);
        }

        // Enqueued as unique periodic work with KEEP, so calling this on every onCreate leaves an
        // existing schedule untouched.
        addCheckRatingWorkManager();

        // Shows the first-in confirmation dialog at most once per trigger; see
        // setStartConfirmDialog.
        setStartConfirmDialog();

        // Starts the camera service before the bind in onResume, so the service keeps running once
        // onPause unbinds.
        App.startCameraService(1);

        SystemSettings.SetValueByKeyWithNoUserID(CommonParams.CoreUILockLogicalShouldUse, "true");
    }

    @Override
    public void onResume() {
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onResume()");
        super.onResume();

        // Cleared on every resume so the next pause only unbinds; it is set only by the home
        // action in showTips.
        quitService = false;

        // Created lazily and kept; onNewIntent posts its delayed finish() calls on this handler.
        if (mAVLoadingHandler == null) {
            mAVLoadingHandler = new AVLoadingHandler (MobileWebCam.this);
        }

        // After a pause, unBindSteps has set mGlPreview to null, so this only runs if the preview
        // still exists; a fresh preview is built when the service reconnects.
        if (mGlPreview != null)
            mGlPreview.onResume();

        if (mMsgUpdater != null) {
            mMsgUpdater.UpdateText();
        }

        // "uiStart" is stored as "true" while the screen is in the foreground and as "false" in
        // onPause.
        SystemSettings.SetValueByKeyWithNoUserID("uiStart", "true");
        Intent intent = App.createCameraServiceIntent();
        intent.setAction("dhq.cloudcamera.service.bind");
        // Binds through the application context, and onPause unbinds through the same context;
        // onServiceConnected arrives later on the main thread, so cameraService and mGlPreview are
        // still null at the end of onResume.
        getApplicationContext().bindService(intent, this, Context.BIND_IMPORTANT);

        // Copies the current recording state into app_config under the same key name CoreParams
        // uses.
        app_config.putBoolean("playButtonStateWithNoUILock", CoreParams.playButtonStateWithNoUILock());
        App.startMonitorService();
        playOrStopRecordingRefresh();
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onResume() -- end");

        // Backdates the service's last check time by 600000 ms (10 minutes), so any comparison
        // against it in CameraService treats the last check as already 10 minutes old when the
        // screen reappears.
        CameraService.lastCheckRefreshTime = System.currentTimeMillis() - 10 * 60 * 1000;
        checkToShowRatingUI();

        addChatViews();
    }

    @Override
    public void onPause() {
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onPause()");

        // Clearing "uiStart" first marks the screen as gone before the unbinding below.
        SystemSettings.SetValueByKeyWithNoUserID("uiStart", "false");

        // quitService true (set by the home action in showTips) stops the monitor and camera
        // services after unbinding; otherwise the activity only unbinds and the service keeps
        // running without UI.
        if (quitService) {
            App.stopMonitorService();
            unBindSteps(true);
            getApplicationContext().unbindService(this);
            App.stopCameraService();
        } else {
            unBindSteps(false);
            getApplicationContext().unbindService(this);
        }
        // super.onPause runs after the unbind, and removeChatViews runs after that.
        super.onPause();
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onPause() -- end");
        removeChatViews();
    }


    @Override
    public void onDestroy() {
        XLog.logINFOToFile(TAG, " MobileWebCam ---- onDestroy()");
        super.onDestroy();
    }

    /**
     * Pauses the GL preview before removing it from its container, then drops the preview and
     * updater. On the service side it clears every reference into this activity (render views,
     * text updaters of both work files, preview and UI callback) before forgetting the service, so
     * the service holds none of these views after unbinding.
     */
    private void unBindSteps(boolean isDestroy) {
        if (mGlPreview != null) {
            mGlPreview.onPause(); // glview pause
            if (mGlPreviewOuter != null) {
                mGlPreviewOuter.removeAllViews();
            }
            mGlPreview = null;
            mMsgUpdater = null;
        }

        if (cameraService != null) {
            cameraService.setRemoteRenderViews(null);
            if (cameraService.getWorkVideoFile() != null) {
                cameraService.getWorkVideoFile().setITextUpdater(null);
            }
            if (cameraService.getWorkImageFile() != null) {
                cameraService.getWorkImageFile().setITextUpdater(null);
            }
            cameraService.setPreview(null, null);
            cameraService.setUiCallback(null);
            cameraService = null;
        }
    }

    /**
     * Resets the touch timestamp so dispatchTouchEvent's 3-second rule starts fresh. The preview
     * is then built from the service's own SurfaceTexture and texture id, added under
     * mGlPreviewOuter and given the status views. After that the service gets the preview and
     * updater, the UI callback, the text updaters for its work files and the remote render
     * container, and finally the zoom state is applied.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        DetectionCoreSets.lastTouchTime = System.currentTimeMillis();

        cameraService = ((CameraService.Binder) service).getService();
        cameraService.reOpenCam();
        // The service's context slot is pointed at this activity for as long as it is bound.
        cameraService.mCtx[0] = this;

        try {
            mGlPreview = null;
            Utils.log("Camera service TextureID set() before ", "--" + CoreParams.CameraIsRunning);
            Utils.log("Camera service TextureID set() ", "--" + cameraService.getSvtID());
            mGlPreview = new CameraPreviewViews(this, cameraService.getSvt(), cameraService.getSvtID());
            mMsgUpdater = new MSGCenterUpdater(this);
            mGlPreview.setTag("GlPreview");
            addAutoFoucus();
            mGlPreviewOuter.addView(mGlPreview.getPreview());
            // Keeps the EGL context across GL pauses, so stopGLThread and startGLThread in the dim
            // logic can resume without rebuilding it.
            mGlPreview.setPreserveEGLContextOnPause(true);
            mMsgUpdater.setNumStatusView(mStatusTextView, mMotionTextView, mMotionTextView2, liveViewNum, liveViewNum2);
            mGlPreview.setOnFrameAvailableListener();

            if (cameraService == null) {
                return;
            }

            cameraService.setPreview(mMsgUpdater, mGlPreview.getPreview());
            mGlPreview.invalidate();
            mGlPreview.fixPreview();
            mGlPreview.requestLayout_fix();
            // Syncs the updater's online or offline text with the stored recording state now that
            // the updater exists.
            toastToStatus (CoreParams.playButtonStateWithNoUILock(), false);
            // Every method the service calls on this callback either reads activity state or posts
            // UI work; those marked with runOnUiThread may be invoked from any thread.
            cameraService.setUiCallback(new MscUICallback() {
                // Looked up once when the callback is created; both the countdown and startRender
                // use this same view.
                final TextView tvCountDown = (TextView) findViewById(R.id.shutdowntimes);
                CountDownTimer timer = null;
                // Set when the dim countdown has stopped the GL thread; startRender clears it.
                boolean renderStopped = false;
                final String dimTips =
                        LocalResource.getInstance().GetString("dim_screen_tip");
                // Exposes the activity's inStopRender flag so the service can read and set it
                // through the callback.
                @Override
                public boolean getStopRenderState() {
                    return inStopRender;
                }

                @Override
                public void setStopRenderState(boolean boo) {
                    inStopRender = boo;
                }

                @Override
                public void initSurfaceView() {
                }

                @Override
                public void reStartPreview() {
                    startPreview();
                    if (mGlPreview != null) {
                        mGlPreview.fixPreview();
                        mGlPreview.requestLayout_fix();
                    }
                }

                @Override
                public void fixPreview() {
                    if (mGlPreview != null) {
                        mGlPreview.fixPreview();
                        mGlPreview.requestLayout_fix();
                    }
                }

                @Override
                public void onPreViewChange(byte[] data) {

                }

                @Override
                public Activity getActivity() {
                    return MobileWebCam.this;
                }

                // The preview already receives the texture directly from the service (getSvt and
                // getSvtID) when it is built, so the callback hands back null and 0 here.
                @Override
                public SurfaceTexture getSurfaceTexture() {
                    return null;
                }

                @Override
                public int getTextureId() {
                    return 0;
                }

                @Override
                public void registerFrameAvailableListener() {

                }

                @Override
                public void removeFrameAvailableListener() {

                }
                // Posted to the UI thread because refreshAccountTip touches views and may rebuild
                // the footer or start the Login screen.
                @Override
                public void refreshFootWithAccountTip(){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAccountTip(1);
                        }
                    });
                }

                // Only the exact words "start" and "stop" (any case) act, triggering a single
                // focus pass or stopping focus; any other message is ignored.
                @Override
                public void reFreshMessage(String message) {
                    if (message.equalsIgnoreCase("start")) {
                        cameraFocusOnce();
                    }
                    if (message.equalsIgnoreCase("stop")) {
                        cameraFocusStop();
                    }
                }

                // Undoes stopRender: it cancels a pending countdown, hides it and clears
                // renderStopped, then restarts GL drawing and restores brightness with -1. When
                // support_keepOn is set, the keep-screen-on flag is cleared and added again so it
                // is in force whatever the countdown did.
                @Override
                public void startRender() {
                    if (timer != null) {
                        timer.cancel();
                    }
                    tvCountDown.setVisibility(View.GONE);
                    renderStopped = false;
                    if (mGlPreview != null) {
                        mGlPreview.startGLThread();
                        ScreenUtils.adjustBrightness(-1, MobileWebCam.this);
                        justBrightNessCall = true;
                    }

                    if (mSettings != null && mSettings.support_keepOn) {

                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }

                // Starts a 9000 ms countdown ticking each 1000 ms; when it finishes, the screen is
                // dimmed and GL drawing stops, unless startRender cancels it first.
                @Override
                public void stopRender() {
                    timer = new CountDownTimer(9000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            tvCountDown.setVisibility(View.VISIBLE);

                            // Concatenation runs left to right: a remaining 8998 ms gives 8 + 1 =
                            // 9, then "9s"; the last tick near 999 ms gives "1s", so the shown
                            // count runs roughly 9 down to 1.
                            String secondStr = millisUntilFinished / 1000 + 1 + "s";
                            // dim_screen_tip must hold one %s for the seconds; indexOf finds the
                            // first occurrence of that text, and the bold, 1.6× and green spans
                            // cover exactly those characters.
                            String tipText = String.format(dimTips, secondStr);
                            int startIndex = tipText.indexOf(secondStr);
                            int endIndex = startIndex + secondStr.length();
                            SpannableString s = new SpannableString(tipText);
                            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                            s.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.6f);
                            s.setSpan(sizeSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GREEN);
                            s.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvCountDown.setText(s);
                        }

                        @Override
                        public void onFinish() {
                            // Does nothing if the preview is gone. GL drawing stops and
                            // renderStopped becomes true only when DebugParams.UseDimScreen is on;
                            // brightness drops to 0.03, and the keep-screen-on flag is cleared
                            // only when support_keepOn is false.
                            if (mGlPreview != null) {
                                tvCountDown.setVisibility(View.GONE);
                                if (DebugParams.UseDimScreen) {
                                    mGlPreview.stopGLThread();
                                    renderStopped = true;
                                    ScreenUtils.adjustBrightness(0.03f, MobileWebCam.this);
                                    if (mSettings != null && !mSettings.support_keepOn) {
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                }
                            }
                        }
                    }.start();
                }

                // Lets the service ask whether the dim countdown has already stopped the GL
                // thread.
                @Override
                public boolean isRenderStopped() {
                    return renderStopped;
                }

                @Override
                public void refreshZoomBar() {
                    // The preview is bound now, so the zoom support is known.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetZoomBar();
                        }
                    });
                }

                // Passes the numeric status as text to the updater's Toast3 with arguments 0 and
                // 1.
                @Override
                public void showLiveUI(int statusCode) {
                    mMsgUpdater.Toast3(String.valueOf(statusCode), 0, 1);
                }

                // Runs on the UI thread. A show request passes only when not recording and after
                // the counter has gone past 5 (see mCheckedAudioIssueTimes), and only if audio
                // recording or audio sending is enabled. Every other case hides the badge if it is
                // currently shown.
                @Override
                public void showHideIssue(final boolean showT) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebRTCUtil.logE("showHideIssue, show = " + showT);
                            boolean show = showT;
                            if (show) {
                                // the issue is only shown when not recording and after more than 5 checks
                                if (CoreParams.playButtonStateWithNoUILock() || mCheckedAudioIssueTimes <= 5) {
                                    mCheckedAudioIssueTimes ++;
                                    show = false;
                                } else {
                                    mCheckedAudioIssueTimes = 0;
                                }
                            }
                            if (show && (mSettings.need_record_audio || mSettings.need_send_audio)) {
                                // isShown guards keep repeated requests from re-raising the badge
                                // or hiding an already hidden one.
                                if (!recordIssueView.isShown()) {
                                    recordIssueView.setVisibility(View.VISIBLE);
                                    recordIssueView.bringToFront();
                                    recordIssueView.setClickable(true);
                                }
                            } else {
                                if (recordIssueView.isShown()) {
                                    recordIssueView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }

                // Clicks the on-screen switch button on the UI thread, so a service request runs
                // the same handler as a user tap; nothing happens if the button was never
                // assigned.
                @Override
                public void switchCam() {
                    if (switchCam != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchCam.performClick();
                            }
                        });
                    }
                }

                // Does not toggle recording; it only redraws the play button and status from the
                // stored recording state, on the UI thread, when bt_play exists.
                @Override
                public void recordBtnClick() {
                    ImageButton playButton = (ImageButton) findViewById(R.id.bt_play);
                    if (playButton != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playOrStopRecordingRefresh();
                            }
                        });
                    }
                }
            });
            // Each work file that exists gets this screen's updater, so its progress text shows
            // here; unBindSteps sets both back to null.
            if (cameraService.getWorkVideoFile() != null) {
                cameraService.getWorkVideoFile().setITextUpdater(mMsgUpdater);
            }
            if (cameraService.getWorkImageFile() != null) {
                cameraService.getWorkImageFile().setITextUpdater(mMsgUpdater);
            }
            cameraService.reStartCameraIfNot();
            cameraService.setRemoteRenderViews((AttachLayoutWindow) rootView.findViewById(R.id.attachRoot));
            // The zoom value comes from the per-camera setting (zoomNum_0 or zoomNum_1), capped at
            // 100 with no lower bound applied. For example, a stored 130 becomes 100 before
            // trySetZoom, and the seek bar is set to the same number on the UI thread. Without
            // zoom support, the whole seek bar group is hidden.
            if (cameraService.isZoomSupported()) {
                seekBar = findViewById(R.id.seekbar);
                seekBar.setOnSeekBarChangeListener(onZoomChangeListener);
                int zoomnum = -1;
                if (mSettings.cameraSelect == 0) {
                    zoomnum = mSettings.zoomNum_0;
                } else {
                    zoomnum = mSettings.zoomNum_1;
                }
                if (zoomnum > 100) {
                    zoomnum = 100;
                }
                cameraService.trySetZoom(zoomnum);
                final int finalZoomnum = zoomnum;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(finalZoomnum);
                    }
                });
            } else {
                VerticalSeekBarOuter_RL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called when the service process is lost; it clears the same references a normal pause would,
     * while onPause still calls unbindService later.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        unBindSteps(true);
    }

    /**
     * Removing the listener first keeps setChecked from showing a tip and re-storing the state;
     * the box is visible only while recording.
     */
    private void refreshSupportBKCBState() {

        supportBKCB.setOnCheckedChangeListener(null);//delete listener while set boo of button, then add listener
        supportBKCB.setChecked(CoreParams.keepRecordingStateOn());
        if (CoreParams.playButtonStateWithNoUILock()) {
            supportBKCB.setVisibility(View.VISIBLE);
        } else {
            supportBKCB.setVisibility(View.GONE);
        }

        supportBKCB.setOnCheckedChangeListener(supportBKCBListener);
    }

    /**
     * Handles taps on the play button. For a logged-on user it flips the UI to the opposite of the
     * stored recording state, calls App.startCameraService(7) and reports recordState 1 or 0 to
     * viewers for the selected camera. A user who is not logged on sees the paused UI and the
     * logon dialog.
     */
    private void setPlayOrStopAction() {
        ImageButton playButton = (ImageButton) findViewById(R.id.bt_play);
        TextView playBtnStatusTv = (TextView) findViewById(R.id.playBtnStatus);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsLogon()) {
                    int recordState = 1;
                    // Not recording yet: the recording look is shown with the blinking dot, and
                    // the switch button is visible only when there are at least two cameras.
                    if (!CoreParams.playButtonStateWithNoUILock()) {
                        playButton.setImageResource(R.drawable.pause);
                        playBtnStatusTv.setText(LocalResource.getInstance().GetString("Recording_text"));
                        playBtnStatusTv.setTextColor(Color.parseColor("#f89b0b"));
                        playStatePoint.setVisibility(View.VISIBLE);
                        alphaAnimation1.reset();
                        playStatePoint.startAnimation(alphaAnimation1);

                        if (CameraUtils.getNumberOfCameras() >= 2) {
                            switchCam.setVisibility(View.VISIBLE);
                        } else {
                            switchCam.setVisibility(View.INVISIBLE);
                        }
                        App.startCameraService(7);
                        recordState = 1;
                        toastToStatus (true, true);
                    } else {
                        // Recording: the video work file is flagged for a new file before the
                        // paused look is shown.
                        if (cameraService != null && cameraService.getWorkVideoFile() != null) {
                            cameraService.getWorkVideoFile().setNewFileToFireFlag();
                        }
                        playButton.setImageResource(R.drawable.play);
                        playStatePoint.setVisibility(View.INVISIBLE);
                        alphaAnimation1.cancel();
                        playStatePoint.clearAnimation();
                        if (CameraUtils.getNumberOfCameras() >= 2) {
                            switchCam.setVisibility(View.VISIBLE);
                        } else {
                            switchCam.setVisibility(View.INVISIBLE);
                        }
                        playBtnStatusTv.setText(R.string.Paused_text);
                        playBtnStatusTv.setTextColor(Color.RED);
                        App.startCameraService(7);
                        recordState = 0;
                        toastToStatus (false, true);
                    }
                    // camera_select is stored as a string in "webcamsettings"; a missing or
                    // unparsable value falls back to camera 0.
                    int cameraIndex = 0;
                    try {
                        SharedPreferences prefs = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", 0);
                        cameraIndex = Integer.parseInt(prefs.getString("camera_select", "0"));
                    } catch (Exception e) {
                        cameraIndex = 0;
                    }
                    if (cameraService != null) {
                        // Skipped when the service is not bound yet; the UI change above still
                        // happens.
                        cameraService.UIUpdatePropertiesToViewer(cameraIndex, recordState, "recordState");
                    }
                } else {
                    playButton.setImageResource(R.drawable.play);
                    if (CameraUtils.getNumberOfCameras() >= 2) {
                        switchCam.setVisibility(View.VISIBLE);
                    } else {
                        switchCam.setVisibility(View.INVISIBLE);
                    }
                    PopupLogonAlarm();
                    playBtnStatusTv.setText(LocalResource.getInstance().GetString("Paused_text"));
                    playBtnStatusTv.setTextColor(Color.RED);
                }
                // Re-run after every tap because the keep-recording box is only visible while
                // recording.
                refreshSupportBKCBState();
            }


        });
    }


    /**
     * Two triggers, each showing the dialog once. A pending Signup flag is consumed,
     * "userFirstIn_" is stored and the dialog shows with empty user info. Otherwise, if
     * "userFirstIn_" was never stored, it is stored now and the dialog shows with the username. If
     * the username lookup throws, the catch skips the dialog while the flag stays stored, so it is
     * not offered again.
     */
    private void setStartConfirmDialog() {
        if (Signup.shouldShowConfirmCreate == true) {
            Signup.shouldShowConfirmCreate = false;
            SystemSettings.SetValueByKeyWithNoUserID("userFirstIn_", "true");

            ConfirmThirdFirstInDialogFragment confirmThirdFirstInDialogFragment = new ConfirmThirdFirstInDialogFragment();

            try {
                ConfirmThirdFirstInDialogFragment.userInfo = "";
                confirmThirdFirstInDialogFragment.show(getSupportFragmentManager(), "ConfirmThirdFirstInDialogFragment");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (TextUtils.isEmpty(SystemSettings.GetValueByKeyWithNoUserID("userFirstIn_"))) {
            SystemSettings.SetValueByKeyWithNoUserID("userFirstIn_", "true");

            ConfirmThirdFirstInDialogFragment confirmThirdFirstInDialogFragment = new ConfirmThirdFirstInDialogFragment();
            try {
                ConfirmThirdFirstInDialogFragment.userInfo = ApplicationBase.getInstance().Customer.Username;
                confirmThirdFirstInDialogFragment.show(getSupportFragmentManager(), "ConfirmThirdFirstInDialogFragment");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the play button, status text, dot and switch button from CoreParams' recording state
     * without telling the service anything; onResume and the service's recordBtnClick use it to
     * resync the screen.
     */
    private void playOrStopRecordingRefresh() {
        ImageButton playButton = (ImageButton) findViewById(R.id.bt_play);
        TextView playBtnStatusTv = (TextView) findViewById(R.id.playBtnStatus);
        if (CoreParams.playButtonStateWithNoUILock()) {
            playButton.setImageResource(R.drawable.pause);
            playBtnStatusTv.setText(LocalResource.getInstance().GetString("Recording_text"));
            playBtnStatusTv.setTextColor(Color.parseColor("#f89b0b"));
            playStatePoint.setVisibility(View.VISIBLE);
            alphaAnimation1.reset();
            alphaAnimation1.start();
            if (CameraUtils.getNumberOfCameras() >= 2) {
                switchCam.setVisibility(View.VISIBLE);
            } else {
                switchCam.setVisibility(View.INVISIBLE);
            }
            toastToStatus (true, false);
        } else {
            playButton.setImageResource(R.drawable.play);
            playStatePoint.setVisibility(View.INVISIBLE);
            alphaAnimation1.cancel();
            if (CameraUtils.getNumberOfCameras() >= 2) {
                switchCam.setVisibility(View.VISIBLE);
            } else {
                switchCam.setVisibility(View.INVISIBLE);
            }
            playBtnStatusTv.setText(LocalResource.getInstance().GetString("Paused_text"));
            playBtnStatusTv.setTextColor(Color.RED);
            toastToStatus (false, false);
        }
        refreshSupportBKCBState();
    }

    /**
     * Handles a "command" extra by prefix, so for example "stop-now" counts as stop. "start" only
     * toasts and marks the updater online. "stop" marks it offline, then stop, "refresh" and
     * "photo" all finish the activity 2000 ms later through mAVLoadingHandler.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle ext = intent.getExtras();
        if (ext != null) {
            String receiverlog = ext.getString("command");
            if (receiverlog != null) {
                if (receiverlog.startsWith("start")) {
                    Toast.makeText(this, LocalResource.getInstance().GetString("start_command"), Toast.LENGTH_SHORT).show();
                    if (mMsgUpdater != null) {
                        mMsgUpdater.online();
                    }
                } else if (receiverlog.startsWith("stop")) {
                    Toast.makeText(this, LocalResource.getInstance().GetString("stop_command"), Toast.LENGTH_SHORT).show();
                    if (mMsgUpdater != null) {
                        mMsgUpdater.offline(false);
                    }
                    mAVLoadingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else if (receiverlog.startsWith("refresh")) {
                    Toast.makeText(this, LocalResource.getInstance().GetString("refresh_command"), Toast.LENGTH_SHORT).show();
                    mAVLoadingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else if (receiverlog.startsWith("photo")) {
                    Toast.makeText(this, LocalResource.getInstance().GetString("photo_command"), Toast.LENGTH_SHORT).show();
                    mAVLoadingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A no-op until the service has connected and created mMsgUpdater; otherwise it sets online or
     * offline(true) and refreshes the text.
     */
    protected void toastToStatus (boolean recordStateForBCandUI, boolean isToastShow) {
        XLog.logINFOToFile("Recording state by user " , "--- record =" + recordStateForBCandUI + " ---");
        if (mMsgUpdater != null) {
            if (recordStateForBCandUI) {
                mMsgUpdater.online();
            } else {
                mMsgUpdater.offline(true);
            }

            mMsgUpdater.UpdateText();
        }
    }



    /**
     * Shown only to a logged-on user who has not ticked "don't show again"; a user who is not
     * logged on gets the logon dialog instead. Each toggle of the box stores
     * support_VideoInsteadByImageTip at once, so the choice sticks even if the dialog is just
     * cancelled.
     */
    public void showVideoInsteadByImageTip() {
        boolean support_VideoInsteadByImageTip = mSettings.support_VideoInsteadByImageTip;
        if (IsLogon()) {
            if (!support_VideoInsteadByImageTip) {
                View convertView = LayoutInflater.from(this).inflate(
                        LocalResource.getInstance().GetLayoutID("view_content_videoinstead"), null);
                final CustomDialog adDialog = new CustomDialog(this, convertView);
                final CheckBox PositiveBtnTips = (CheckBox) convertView
                        .findViewById(LocalResource.getInstance().GetIDID("chBsupportbkg"));
                PositiveBtnTips.setText(R.string.notShowMSGAgain);
                TextView menuText = (TextView) convertView
                        .findViewById(LocalResource.getInstance()
                                .GetIDID("menu_text"));
                TextView recordingTip = (TextView) convertView
                        .findViewById(LocalResource.getInstance()
                                .GetIDID("recordingTip"));
                recordingTip.setText(R.string.RecordingTip);
                adDialog.show();

                Window window = adDialog.getWindow();
                // If the dialog has no window, the method returns after show() and no button
                // handlers are attached.
                if (window == null)
                    return;
                window.setGravity(Gravity.CENTER);

                // The message is stretched to the full display width.
                menuText.setWidth(getWindowManager().getDefaultDisplay()
                        .getWidth());
                final Button PositiveButton = (Button) convertView
                        .findViewById(LocalResource.getInstance()
                                .GetIDID("setBkgCancel"));
                PositiveButton.setText(R.string.button_ok);
                PositiveButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adDialog.dismiss();
                            }
                        }
                );

                PositiveBtnTips
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            boolean boxIsCheck = false;

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    boxIsCheck = true;
                                    PositiveButton.setText(R.string.button_ok);
                                    mSettings.SavePreferSettings("support_VideoInsteadByImageTip", boxIsCheck);
                                } else {

                                    boxIsCheck = false;
                                    PositiveButton.setText(R.string.button_ok);
                                    mSettings.SavePreferSettings("support_VideoInsteadByImageTip", boxIsCheck);
                                }
                            }
                        });
                adDialog.setCancelable(true);
            }
        } else {
            PopupLogonAlarm();
        }
    }

    /**
     * Covers the screen with the offDisplay layer, stops GL drawing, hides the navigation bar and
     * drops brightness to 0.03; QuitOffDisplay reverses each step, resetting brightness with -1.
     */
    public void toDarkScreen(View v){
        LinearLayout offDisplay = (LinearLayout) findViewById(R.id.offDisplay);
        offDisplay.setVisibility(View.VISIBLE);
        if (mGlPreview != null) {
            mGlPreview.stopGLThread();
        }
        dhq.common.util.ScreenUtils.hideBottomUIMenu(this);
        ScreenUtils.adjustBrightness(0.03f, this);
    }

    public void QuitOffDisplay(View v) {
        LinearLayout offDisplay = (LinearLayout) findViewById(R.id.offDisplay);
        offDisplay.setVisibility(View.GONE);
        if (mGlPreview != null) {
            mGlPreview.startGLThread();
        }
        dhq.common.util.ScreenUtils.showBottomUIMenu(this);
        ScreenUtils.adjustBrightness(-1, this);
    }

    /**
     * Offers a rotation correction for the selected camera. The rotate button adds 2 modulo 4 to
     * rotation_fix_0 or rotation_fix_1 and stores it as a string, for example 0→2, 1→3, 3→1, so a
     * second tap restores the first value. It then restarts and refits the preview, and the dialog
     * stays open for another try.
     */
    public void toFixRotate(View v) {
        View convertView = LayoutInflater.from(this).inflate(
                LocalResource.getInstance().GetLayoutID(
                        "view_content_other"), null);
        final CustomDialog adDialog = new CustomDialog(this,
                convertView);
        final CheckBox PositiveButton = (CheckBox) convertView
                .findViewById(LocalResource.getInstance()
                        .GetIDID("chBsupportbkg"));
        PositiveButton.setVisibility(View.GONE);
        TextView menuText = (TextView) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "menu_text"));
        menuText.setText(R.string.rote_message2);
        TextView recordingTip = (TextView) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "recordingTip"));
        recordingTip.setText(R.string.rote_title);
        Button recordingTipClose = (Button) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "recordingTipClose"));
        recordingTipClose.setText(R.string.rote_once);
        adDialog.show();
        Window window = adDialog.getWindow();
        if (window == null)
            return;
        window.setGravity(Gravity.CENTER);

        menuText.setWidth(getWindowManager().getDefaultDisplay()
                .getWidth());
        Button setBkgCancel = (Button) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "setBkgCancel"));
        setBkgCancel.setText(R.string.rote_ok);
        setBkgCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adDialog.dismiss();
                    }
                });



        recordingTipClose
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mSettings.cameraSelect == 0) {
                                    mSettings.SavePreferSettings("rotation_fix_0", ""
                                            + ((mSettings.rotation_fix_0 + 2) % 4));
                                } else {
                                    mSettings.SavePreferSettings("rotation_fix_1", ""
                                            + ((mSettings.rotation_fix_1 + 2) % 4));
                                }
                                startPreview();
                                if (mGlPreview != null) {
                                    mGlPreview.fixPreview();
                                    mGlPreview.requestLayout_fix();
                                }
                            }
                        });

        adDialog.setCancelable(true);
    }

    /**
     * Leaves this screen only for a logged-on user; finish() follows startActivity, so the
     * footer's quitService=false makes the pause keep the service running.
     */
    public void goOther(Intent it) {
        if (IsLogon()) {
            startActivity(it);
            finish();
        } else {
            PopupLogonAlarm();
        }
    }
    /**
     * Skipped once the user ticked "don't show again" (support_showIgnorePower). The Set button
     * dismisses and opens the standby settings through SettingsUtil.checkStandby, the close button
     * only dismisses, and the check box stores its state on every toggle.
     */
    private void showIgnorePowerDialog() {
        boolean ignorePower = mSettings.support_showIgnorePower;
        if (ignorePower) {
            return;
        }

        View convertView = LayoutInflater.from(this).inflate(
                LocalResource.getInstance().GetLayoutID(
                        "view_content_other"), null);

        final CustomDialog adDialog = new CustomDialog(this,convertView);
        final CheckBox PositiveBtnTips = (CheckBox) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "chBsupportbkg"));
        PositiveBtnTips.setText(R.string.notShowMSGAgain);
        TextView menuText = (TextView) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "menu_text"));
        menuText.setText(R.string.ignorepowercontent);

        TextView recordingTip = (TextView) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "recordingTip"));
        recordingTip.setText(R.string.ignorepowertitle);

        Button recordingTipClose = (Button) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "recordingTipClose"));
        adDialog.show();

        Window window = adDialog.getWindow();
        if (window == null)
            return;
        window.setGravity(Gravity.CENTER);

        menuText.setWidth(getWindowManager().getDefaultDisplay()
                .getWidth());
        final Button PositiveButton = (Button) convertView
                .findViewById(LocalResource.getInstance().GetIDID(
                        "setBkgCancel"));
        PositiveButton.setText(LocalResource.getInstance().GetString("Set_text"));
        PositiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adDialog.dismiss();
                        SettingsUtil.checkStandby(getApplicationContext(), getPackageName());
                    }
                });

        recordingTipClose
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adDialog.dismiss();
                            }
                        });

        PositiveBtnTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            boolean boxIsCheck = false;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    boxIsCheck = true;
                    PositiveButton.setText(R.string.button_ok);
                    mSettings.SavePreferSettings("support_showIgnorePower", boxIsCheck);
                } else {

                    boxIsCheck = false;
                    PositiveButton.setText(R.string.button_ok);
                    mSettings.SavePreferSettings("support_showIgnorePower", boxIsCheck);
                }
            }
        });
        adDialog.setCancelable(true);
    }


    /**
     * Each tap moves the selected camera's stored zoom by 2 within 0..100 and then redraws the bar
     * from settings. For example, 99 + 2 = 101 is stored as 100, and 1 − 2 = −1 is stored as 0.
     */
    private void addZoomButtonListener() {
        final IconTextView2 seekSmall = (IconTextView2) findViewById(R.id.seek_small);
        final IconTextView2 seekLarge = (IconTextView2) findViewById(R.id.seek_large);

        seekSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoomnum = 0;
                if (mSettings.cameraSelect == 0) {
                    zoomnum = mSettings.zoomNum_0 - 2;
                    if (zoomnum < 0) {
                        zoomnum = 0;
                    }
                    mSettings.SavePreferSettings("zoomNum_0", "" + zoomnum);
                } else {
                    zoomnum = mSettings.zoomNum_1 - 2;
                    if (zoomnum < 0) {
                        zoomnum = 0;
                    }
                    mSettings.SavePreferSettings("zoomNum_1", "" + zoomnum);
                }
                resetZoomBar();
            }
        });

        seekLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoomnum = 100;
                if (mSettings.cameraSelect == 0) {
                    zoomnum = mSettings.zoomNum_0 + 2;
                    if (zoomnum > 100) {
                        zoomnum = 100;
                    }
                    mSettings.SavePreferSettings("zoomNum_0", "" + zoomnum);
                } else {
                    zoomnum = mSettings.zoomNum_1 + 2;
                    if (zoomnum > 100) {
                        zoomnum = 100;
                    }
                    mSettings.SavePreferSettings("zoomNum_1", "" + zoomnum);
                }
                resetZoomBar();
            }
        });
    }

    /**
     * Shows the text under the recording-tips title with only OK dismissing the dialog; the
     * quit-to-home button, which would set quitService so the next pause stops the services, is
     * made invisible in both branches and the cancel button is removed.
     */
    @Override
    protected void showTips(String tip) {
        View convertView = LayoutInflater.from(this).inflate(
                LocalResource.getInstance().GetLayoutID("quit_content"), null);
        final CustomDialog adDialog = new CustomDialog(this, convertView);
        TextView title = (TextView) convertView.findViewById(LocalResource.getInstance().GetIDID("title"));
        TextView quickApp = (TextView) convertView.findViewById(LocalResource.getInstance().GetIDID("quickApp"));
        title.setText(R.string.RecordingTips);
        quickApp.setText(tip);
        adDialog.show();

        Window window = adDialog.getWindow();
        if (window == null)
            return;
        window.setGravity(Gravity.CENTER);

        quickApp.setWidth(getWindowManager().getDefaultDisplay().getWidth());
        Button quitOK = (Button) convertView.findViewById(LocalResource.getInstance().GetIDID("quitOK"));
        Button quitNo = (Button) convertView.findViewById(LocalResource.getInstance().GetIDID("quitNo"));
        Button quitCancel = (Button) convertView.findViewById(LocalResource.getInstance().GetIDID("quitCancel"));

        quitOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
            }
        });
        if (!mSettings.support_bkg) {
            quitNo.setVisibility(View.INVISIBLE);
        } else {
            quitNo.setVisibility(View.INVISIBLE);
        }
        quitCancel.setVisibility(View.GONE);
        quitNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitService = true;
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                adDialog.dismiss();
            }
        });
        adDialog.setCancelable(true);
    }

    /**
     * Back is routed to QuitApp2 instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        QuitApp2();
    }

    /**
     * freeUIShowTime is read but not written here; an empty value counts as 0, so the check
     * passes. If it lies less than 43200000 ms (12 hours) in the past, nothing is shown; otherwise
     * a user who is not logged on gets the logon dialog.
     */
    private void showFreeTip() {
        String freeUIShowTime = SystemSettings.GetValueByKey("freeUIShowTime");
        long freeUIShowTimeLong = Long.parseLong(dhq.common.util.TextUtils.isEmpty(freeUIShowTime)? "0" : freeUIShowTime);
        long presentTime = System.currentTimeMillis();

        if(presentTime - freeUIShowTimeLong < 43200000) {
            return;
        }

        boolean showLogFormStatus = !IsLogon();
        if (showLogFormStatus) {
            PopupLogonAlarm();
        }
    }


    /**
     * Does nothing while CoreParams reports an internet issue. A user who is not logged on, or
     * whose account or userTypeWithTrial is missing, is sent to Login and this screen finishes.
     * Otherwise the footer is rebuilt from scratch, empty userTypeWithTrial counting as 0, in the
     * order account, viewer, settings, quit.
     */
    private void RefreshFooterButton() {
        if (CoreParams.WithInternetIssue) {
            return;
        }

        Intent loginIntent = Utils.GetDestActivityIntent("Login");
        if (!IsLogon() || (AppBase.getInstance() == null) || (AppBase.getInstance().Customer == null) ||
                (AppBase.getInstance().Customer.acctBalance == null)
                || (((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance).userTypeWithTrial == null))  {
            Intent logonIntent = Utils.GetDestActivityIntent("Login");
            startActivity(logonIntent);
            finish();
        } else {
            String userTypeWithTrial = ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance).userTypeWithTrial;
            if (userTypeWithTrial == null || userTypeWithTrial.equalsIgnoreCase(""))
                userTypeWithTrial = "0";
            int userType = Integer.parseInt (userTypeWithTrial);

            RelativeLayout container = (RelativeLayout) findViewById(LocalResource
                    .getInstance().GetIDID("footcontainer"));
            container.removeAllViews();

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(lp);
            final boolean logon = IsLogon();
            final Intent settingsIntent = Utils.GetDestActivityIntent("SettingsActivity");
            FooterButtonWithoutBG fb = new FooterButtonWithoutBG(this,
                    LocalResource.getInstance().GetStringID("footbt_set")
                    , getString(R.string.cameraprev_setting),
                    logon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation keeps the service running: quitService=false means the pause
                    // triggered by finish() only unbinds.
                    quitService = false;
                    if (IsLogon() == false) {
                        startActivity(loginIntent);
                        finish();
                    } else {
                        goOther(settingsIntent);
                    }
                }
            }, userType);
            final Intent viewerIntent = Utils.GetDestActivityIntent("ViewerActivity");
            FooterButtonWithoutBG fb2 = new FooterButtonWithoutBG(this,
                    LocalResource.getInstance().GetStringID("footbt_view")
                    ,  getString(R.string.cameraprev_onlinepreview),
                    logon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quitService = false;
                    if (IsLogon() == false) {
                        startActivity(loginIntent);
                        finish();
                    } else {
                        goOther(viewerIntent);
                    }
                }
            }, userType);
            final Intent accountIntent = Utils.GetDestActivityIntent("MyAccount");
            FooterButtonWithoutBG fb3 = new FooterButtonWithoutBG(this,
                    LocalResource.getInstance().GetStringID("footbt_account")
                    ,  getString(R.string.cameraprev_myaccount),
                    logon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quitService = false;
                    if (IsLogon() == false) {
                        startActivity(loginIntent);
                        finish();
                    } else {
                        goOther(accountIntent);
                    }
                }
            }, userType);
            FooterButtonWithoutBG fb4 = new FooterButtonWithoutBG(this,
                    LocalResource.getInstance().GetStringID("footbt_quit")
                    ,  getString(R.string.cameraprev_appquit),
                    logon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuitApp2();
                }
            }, userType);
            linearLayout.addView(fb3);
            linearLayout.addView(fb2);
            linearLayout.addView(fb);
            linearLayout.addView(fb4);
            linearLayout.setId(R.id.footbutton2);
            container.addView(linearLayout);
        }
    }

    public void toUpgrade(View v) {
        Intent it = Utils.GetDestActivityIntent("MyAccount");
        startActivity(it);
        finish();
    }

    /**
     * Immersive sticky mode lets a swipe reveal the navigation bar briefly before it hides again.
     */
    @Override
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * After a pause of at least 3000 ms between touches, the service is asked to restart the
     * camera if needed. For example, touches at 0 and 2500 ms do nothing, but a touch at 6000 ms
     * (3500 ms later) does. Every touch then updates the shared timestamp.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (System.currentTimeMillis() - DetectionCoreSets.lastTouchTime >= 3000 && cameraService != null) {
                cameraService.reStartCameraIfNot();
        }
        DetectionCoreSets.lastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rating checks run every 8 hours on a connected network, first after 60000 ms; the unique
     * name "RatingTask" with KEEP leaves an already scheduled job in place.
     */
    private void addCheckRatingWorkManager() {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(RatingCheckWorker.class, 8, TimeUnit.HOURS)
                        .addTag("RatingTask")
                        .setInitialDelay(60000, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("RatingTask", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    /**
     * Shows the welcome dialog for users who are not logged in.
     */
    @Override
    public void PopupLogonAlarm() {
        // Marks the camera as not running before showing the dialog. The Login and Signup buttons
        // each start their screen and finish this one, while the close icon only dismisses; the
        // message is filled with version and version code joined by a dot.
        CoreParams.CameraIsRunning = false;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View  convertView = inflater.inflate(LocalResource.getInstance().GetLayoutID("welcome"), null);
        final CustomDialog adDialog = new CustomDialog(this, convertView);

        adDialog.show();

        Window window = adDialog.getWindow();
        if (window == null)
            return;
        window.setGravity(Gravity.CENTER);

        window.setAttributes(window.getAttributes());

        TextView welcomeNoLogonMessage = (TextView) convertView.findViewById(LocalResource.getInstance().GetIDID("welcome_nologon_message"));
        welcomeNoLogonMessage.setText(String.format(LocalResource.getInstance().GetString("welcome_nologon_message"), PackageUtil.getVersion() + "." + PackageUtil.getVersionCode()));

        Button fflist_btnlogin = (Button) convertView.findViewById(LocalResource.getInstance().GetIDID("fflist_btnlogin"));

        final Intent intentLogin = Utils.GetDestActivityIntent("Login");
        fflist_btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intentLogin);
                finish();
            }
        });

        final Intent intentSignup = Utils.GetDestActivityIntent("Signup");

        Button fflist_btnsignup = (Button) convertView.findViewById(LocalResource.getInstance().GetIDID("fflist_btnsignup"));
        fflist_btnsignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intentSignup);
                finish();
            }
        });

        ImageView fflist_closewindow = (ImageView) convertView.findViewById(LocalResource.getInstance().GetIDID("fflist_closewindow"));
        fflist_closewindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adDialog.dismiss();
            }
        });
    }

    /**
     * Runs the settings fetch synchronously on the calling thread rather than starting a new one.
     */
    @Override
    public void getSettingsRun() {
        RunnableGetSettings runnable = new RunnableGetSettings(true, this, true);
        runnable.run();
    }

    /**
     * Both renew buttons are hidden first, then one case is chosen in order. Type "1" shows the
     * badge with empty text. Type "2" hides the badge but may show the out-of-date dialog. A
     * CashBalance whose text starts with "-" shows an underlined overdue link. Anything else hides
     * the badge. Every case except type "2" dismisses an open out-of-date dialog, and the footer
     * is rebuilt at the end.
     */
    @Override
    public void refreshAccountTip(int flag){      // free and need pay tips view

        IconTextView2 freeORNeedPayView = (IconTextView2) findViewById(LocalResource.getInstance().GetIDID("freeorneedpay"));  // get tip view
        Button renewOrUpgrade_real = (Button) findViewById(R.id.renewservice);
        Button renewOrUpgrade_test = (Button) findViewById(R.id.toupgrade);
        renewOrUpgrade_real.setVisibility(View.GONE);
        renewOrUpgrade_test.setVisibility(View.GONE);

        if (freeORNeedPayView != null) {  // the situation of can't get the tip view
            if (AppBase.getInstance().Customer.IsLogon()
                    && AppBase.getInstance().Customer.acctBalance != null
                    && AppBase.getInstance().Customer.acctBalance.userTypeWithTrial.equalsIgnoreCase("1")) {    //show free icon
                freeORNeedPayView.setText("");
                freeORNeedPayView.setTextColor(Color.rgb(248,155,18));
                freeORNeedPayView.setVisibility(View.VISIBLE);
                renewOrUpgrade_real.setVisibility(View.GONE);
                renewOrUpgrade_test.setVisibility(View.GONE);
                Utils.log("Renew--", "Renew !! 3");
                if(alertDialog_outDate != null){
                    alertDialog_outDate.dismiss();
                }
            }
            else if(AppBase.getInstance().Customer.IsLogon()
                    && AppBase.getInstance().Customer.acctBalance != null
                    && AppBase.getInstance().Customer.acctBalance.userTypeWithTrial.equalsIgnoreCase("2"))    //out date
            {
                freeORNeedPayView.setText(R.string.service_limited_recording);
                freeORNeedPayView.setTextColor(Color.RED);
                freeORNeedPayView.setVisibility(View.GONE);
                renewOrUpgrade_real.setVisibility(View.GONE);
                renewOrUpgrade_test.setVisibility(View.GONE);
                try {
                    // The out-of-date dialog is shown at most once per 43200000 ms (12 hours):
                    // outUIShowTime is stored right after showing, and an empty value counts as 0
                    // so the first check passes.
                    if(alertDialog_outDate == null){
                        String outUIShowTime = SystemSettings.GetValueByKey("outUIShowTime");
                        long outUIShowTimeLong = Long.parseLong(dhq.common.util.TextUtils.isEmpty(outUIShowTime)? "0" : outUIShowTime);
                        long presentTime = System.currentTimeMillis();
                        if(presentTime - outUIShowTimeLong > 43200000) {
                            showOutDateUI();
                            SystemSettings.SetValueByKey("outUIShowTime", String.valueOf(System.currentTimeMillis()));
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                Utils.log("Renew--", "Renew !! 4");
                renewOrUpgrade_real.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goRenew(true);
                    }
                });
            }else if(AppBase.getInstance().Customer.IsLogon()
                    && AppBase.getInstance().Customer.acctBalance != null
                    && String.valueOf(AppBase.getInstance().Customer.acctBalance.CashBalance).startsWith("-")){
                freeORNeedPayView.setText(R.string.service_paid_overdue);
                freeORNeedPayView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
                freeORNeedPayView.setTextColor(Color.RED);
                freeORNeedPayView.setVisibility(View.VISIBLE);
                renewOrUpgrade_real.setVisibility(View.GONE);
                renewOrUpgrade_test.setVisibility(View.GONE);
                freeORNeedPayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds an auto-logon link whose gotoURL is the URL-encoded deposit page,
                        // each part carrying the session id and language tag, for example
                        // base+AutoLogon?sesID=S&lang=L&gotoURL=encoded(base+deposit?sesID=S&lang=L),
                        // and opens it in a new task.
                        String autoURL = AppBase.getInstance().GetUrlBase() + LocalResource.getInstance().GetString("API_AutoLogon");
                        String sesStr = "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(MobileWebCam.this);
                        String adv = getString(LocalResource.getInstance().GetStringID("API_deposit"));
                        String url = AppBase.getInstance().GetUrlBase() + adv + "?sesID=" + ApplicationBase.getInstance().sessionID + "&lang=" + LanguageUtils.getAppNowLocaleURLTag(MobileWebCam.this);
                        String uuurl = autoURL + sesStr + "&gotoURL=" + URLEncoder.encode(url);
                        Uri uri = Uri.parse(uuurl);
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                    }
                });
                if(alertDialog_outDate != null){
                    alertDialog_outDate.dismiss();
                }
            }
            else{
                freeORNeedPayView.setVisibility(View.GONE);
                if(alertDialog_outDate != null){
                    alertDialog_outDate.dismiss();
                }
            }
        }
        // Runs on every account refresh, including the service's refreshFootWithAccountTip, so a
        // lost login sends the user to Login from here as well.
        RefreshFooterButton();
    }

    @Override
    public void doAction(MenuActionTypes types, int i) {
    }

}
