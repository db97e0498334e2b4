/*
 * Manages one WebRTC peer connection for a single viewer, with the factory, audio device module
 * and shared video and audio sources it needs. The constructor builds the factory and sources, and
 * a local player whose decoded frames are fed into the same video source and audio path that live
 * capture uses. Signalling code stores the connection through storePC, answers offers through
 * doAnswer, and later disposes it through removePC, removeAbandoned or destroy. When this side
 * sends media, one microphone callback fans captured audio out to every manager in the session's
 * static set that is currently playing live.
 */
package dhq.service.webrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.detection.DetectionCoreSets;
import dhq.ffmpegwrapper;
import dhq.service.localplay.LocalPlayer;
import dhq.service.localplay.base.DecodedFrame;
import dhq.service.webrtc.custom.CreateSetSdpObserver;
import dhq.service.webrtc.custom.PCObserver;
import dhq.service.webrtc.custom.PCStreams;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.BuiltinAudioEncoderFactoryFactory;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NV21Buffer;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

import signalr.SessionCallback;
import signalr.SignalRManagerImp;

/**
 * Each instance owns its own factory, EGL context and audio device module, so destroy must be
 * called to release them. The pcStreams holder is the single slot for the current connection;
 * replacing or removing it is the only way connections are swapped.
 */
public class PCManager {
    private final String Tag = "WebRTC::PCManager";

    private String mViewerID;
    private final Context mContext;
    public EglBase mRootEglBase;
    public final boolean isMaster;//客户端负责发送数据
    private PeerConnectionFactory mPeerConnectionFactory;
    private VideoSource videoSource;//CapturerObserver to FrameCapturer;
    /**
     * Captured or locally played frames are pushed through this observer into videoSource, so
     * every track built from that source receives them; destroy sets it to null, which makes later
     * local-play frames get dropped.
     */
    public CapturerObserver webRTCResend;
    private static final String LOCAL_STREAM_ID = "LOCAL_MEDIA_STREAM_ANDROID";

    /**
     * Holds the current connection with its camera ID, remote stream, called flag and the time at
     * which it started to be unconnected; null when no connection is stored.
     */
    private PCStreams pcStreams = null;

    /**
     * Set only once a viewer-opened data channel reaches the OPEN state, so sengMsgByChannel sends
     * nothing before then.
     */
    private DataChannel mDataChannel = null;
    //与平台通信回调
    private SessionCallback sessionCallback;

    private AudioSource audioSource;
    /**
     * Static and shared by every manager, so switching it off stops live microphone forwarding to
     * all viewers at once.
     */
    public static boolean sendWebRTCAudio = true;//true send audio, false don't send audio data to viewer

    public JavaAudioDeviceModule jAudioDM;

    /**
     * The factory must be created before jAudioDM is used, because createPeerConnectionFactory is
     * what assigns jAudioDM. Recording starts right away only when state is 0 and the play button
     * state is on; otherwise startAudio is left to the caller.
     */
    public PCManager(final Context context, int state, SessionCallback sessionCallback, final boolean isMaster, String viewerID) {
        mContext = context;
        this.sessionCallback = sessionCallback;
        mRootEglBase = EglBase.create();
        this.isMaster = isMaster;
        this.mViewerID = viewerID;
        mPeerConnectionFactory = createPeerConnectionFactory(context);
        // One video source per manager; every video track added in addMediaTracks is built from
        // it, so all of them carry the same frames.
        videoSource = mPeerConnectionFactory.createVideoSource(false);
        webRTCResend = videoSource.getCapturerObserver();

        audioSource = mPeerConnectionFactory.createAudioSource(createAudioConstraints());
        jAudioDM.initRecord(CommonParams.SampleRateInHZ_RTC);

        if (state == 0) {
            if(CoreParams.playButtonStateWithNoUILock()){
                WebRTCUtil.log("startAudio() at PCManager begin ---> beginMode==0");
                startAudio();
            }
        }
        Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        // Local playback replaces live media: each decoded video or audio frame first calls
        // setSendLiveData(false), then enters the same WebRTC source or audio send path that live
        // data uses.
        localPlayer = new LocalPlayer(new LocalPlayer.LocalPlayCallBack() {
            @Override
            public void onVideoFrame(DecodedFrame videoFrameSelf) {
                setSendLiveData(false);
                // The decoded NV21 image is wrapped with rotation 0 and the frame's absolute
                // nanosecond time, so the receiver gets the playback timestamps rather than the
                // time it was delivered.
                VideoFrame videoFrame = new VideoFrame(new NV21Buffer(videoFrameSelf.image, videoFrameSelf.width, videoFrameSelf.height, null), 0, videoFrameSelf.FrameTimeStampInNanoAbsolute);
                try {
                    if (webRTCResend != null) {
                        webRTCResend.onFrameCaptured(videoFrame);
                    }
                } catch (Exception e) {
                    WebRTCUtil.logE(e.toString());
                }
            }

            @Override
            public void onAudioFrame(DecodedFrame audioFrame) {
                byte[] byteBuffer = audioFrame.mByteBuffer;
                setSendLiveData(false);
                // Bytes carried over from the previous frame are put in front of the new data so
                // that a 960-byte chunk can span the boundary between two frames.
                if (left != null && left.length > 0) {
                    byte[] leftResult = new byte[byteBuffer.length + left.length];
                    System.arraycopy(left, 0, leftResult, 0, left.length);
                    System.arraycopy(byteBuffer, 0, leftResult, left.length, byteBuffer.length);
                    byteBuffer = leftResult;
                }

                //webRTC的方法sendAudioData发送是48000 的音频,并且长度应该 960 = 48000 * 10/1000 * 2(2是固定的)
                int index = 0;
                while (index < byteBuffer.length) {
                    int lenNeeded = 960;
                    // The test is strict, so a tail of exactly 960 bytes is kept in left instead
                    // of being sent. For example, 200 carried bytes plus a 2000-byte frame make
                    // 2200; chunks at 0 and 960 are sent, and at 1920 the test 2880 < 2200 fails,
                    // so 280 bytes are kept. The loop can only end through the else branch, so
                    // after any non-empty input left holds between 1 and 960 bytes.
                    if ((index + lenNeeded) < byteBuffer.length) {
                        byte[] bt = Arrays.copyOfRange(byteBuffer, index, index + lenNeeded);
                        index += lenNeeded;
                        // A timestamp of -1 is passed for played-back audio, while live capture
                        // passes the capture time in nanoseconds.
                        sendAudioData(bt, bt.length, -1);
                    } else {
                        // 如果剩下的音频长度已经不足 960, 则不进行播放, 等待下一个 audioFrame 到来进行拼接, 直到拼接后长度大于960
                        left = Arrays.copyOfRange(byteBuffer, index, byteBuffer.length);
                        index = byteBuffer.length;
                    }
                }
            }

            @Override
            public void sendMsgToViewer(String message) {
                // Empty or null messages are dropped, and nothing is sent once destroy has cleared
                // sessionCallback.
                if (!TextUtils.isEmpty(message)) {
                    WebRTCUtil.log("localPlayer--syncTimeAtStart---" + message);
                    if (PCManager.this.sessionCallback != null) {
                        PCManager.this.sessionCallback.sendMsgToViewer(mViewerID, message);
                    }
                }
            }

            @Override
            public void syncTimeStampByChannel(String msg) {
                sengMsgByChannel(msg);
            }

            @Override
            public boolean supportLiveInSet() {
                // mSettings is assigned in createPeerConnectionFactory before the player is built,
                // so these checks read the settings as they were loaded at construction.
                return mSettings != null && mSettings.support_webrtc_inSettings;
            }

            @Override
            public boolean supportHistoryInset() {
                return mSettings != null && mSettings.support_webrtc_history;
            }

            @Override
            public void reachEnd() {
            }
        });
    }

    public String getViewerID() {
        return mViewerID;
    }

    public void setViewerID(String mViewerID) {
        this.mViewerID = mViewerID;
    }

    /**
     * The called flag is read from the old holder before removePC clears it and is copied to the
     * new one, so a viewer already marked as called stays called when its connection is replaced.
     */
    public void storePC(String viewerID, String camID, PeerConnection pc) {
        this.mViewerID = viewerID;
        boolean called = pcStreams != null && pcStreams.called;
        removePC();//close old created pc
        pcStreams = new PCStreams(pc, camID);
        pcStreams.called = called;
        if (jAudioDM != null) {
            jAudioDM.syncCallersNum(1);
        }
    }

    /**
     * Does nothing when no connection is stored; passing null clears the remote stream, which is
     * how onRemoveStream uses it.
     */
    public void addStream(MediaStream stream) {
        if (pcStreams != null) {
            if (pcStreams.getRemoteSteam() != null) {
                pcStreams.setRemoteSteam(null);
            }
            pcStreams.setRemoteSteam(stream);
        }
    }

    public void setStreamsIsCalled(boolean called) {
        if (pcStreams != null) {
            pcStreams.called = called;
        }
    }

    public PeerConnection getPC() {
        if (pcStreams == null)
            return null;
        return pcStreams.getPc();
    }

    public MediaStream getStreams() {
        if (pcStreams == null)
            return null;
        return pcStreams.getRemoteSteam();
    }

    public boolean isCalled() {
        return pcStreams != null && pcStreams.called;
    }

    /**
     * Needs a stored connection; with pcStreams null this dereference throws, unlike the
     * null-checked getters above.
     */
    public String cameraID() {
        return pcStreams.camID;
    }

    /**
     * The slot is cleared at once, so getPC returns null right after this call, while the old
     * connection itself is disposed about 6 seconds later on a daemon thread. Because it is a
     * daemon thread, the dispose may not run if the process exits within that delay.
     */
    public void removePC() {
        if (pcStreams == null) return;
        final PeerConnection rtcPC = pcStreams.getPc();
        if (rtcPC != null) {
            Thread thread = new Thread(new Runnable() {
                final PeerConnection pcInner = rtcPC;

                @Override
                public void run() {
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    pcInner.dispose();
                    WebRTCUtil.log("###### call pc close inner");
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        if (jAudioDM != null) {
            jAudioDM.syncCallersNum(0);
        }

        pcStreams = null;
    }

    /**
     * monitorStateStart is -1 while connected and is set to the current time on each non-connected
     * state change. Once more than 300000 ms (5 × 60 × 1000) pass without connecting, the
     * connection is disposed at once; unlike removePC there is no delay and the caller count is
     * not reset.
     */
    public void removeAbandoned() {
        if (pcStreams != null) {
            if (pcStreams.monitorStateStart != -1 && System.currentTimeMillis() - pcStreams.monitorStateStart > 5 * 60 * 1000) {
                //一直未连接成功超过 5 分钟的 PC，进行 close 处理
                pcStreams.getPc().dispose();
                pcStreams.setRemoteSteam(null);
                pcStreams = null;
                WebRTCUtil.log("###### call abandon_pc close inner");
            }
        }
    }

    public void startAudio() {
        if (jAudioDM != null) {
            WebRTCUtil.log("startRecord()  ---> jAudioDM!=null");
            jAudioDM.startRecord();
        }
    }

    public void stopAudio() {
        if (jAudioDM != null) {
            jAudioDM.stopRecord();
        }
    }

    /**
     * Field initializers run before the constructor body, so this null is in place before
     * createPeerConnectionFactory assigns the loaded settings.
     */
    private PhotoSettings mSettings = null;
    private ffmpegwrapper ffWrapper = null;

    public void setFfmpegWrapper(ffmpegwrapper ew) {
        ffWrapper = ew;
    }

    /**
     * Called from the constructor before jAudioDM is touched; it loads mSettings and assigns
     * jAudioDM as side effects. Hardware echo cancelling and noise suppression are only requested
     * on Android 10 (API 29) and newer.
     */
    public PeerConnectionFactory createPeerConnectionFactory(Context context) {
        mSettings = new PhotoSettings(context);
        PeerConnectionFactory.Builder mFactoryBuilder = PeerConnectionFactory.builder();
        DefaultVideoEncoderFactory encoderFactory;
        DefaultVideoDecoderFactory decoderFactory;
        encoderFactory = new DefaultVideoEncoderFactory(mRootEglBase.getEglBaseContext(), false, true);
        decoderFactory = new DefaultVideoDecoderFactory(mRootEglBase.getEglBaseContext());

        //set Settings
        mFactoryBuilder.setVideoEncoderFactory(encoderFactory);
        mFactoryBuilder.setVideoDecoderFactory(decoderFactory);

        BuiltinAudioEncoderFactoryFactory audioEncoderFactory = new BuiltinAudioEncoderFactoryFactory();
        mFactoryBuilder.setAudioEncoderFactoryFactory(audioEncoderFactory);
        BuiltinAudioDecoderFactoryFactory audioDecoderFactory = new BuiltinAudioDecoderFactoryFactory();
        mFactoryBuilder.setAudioDecoderFactoryFactory(audioDecoderFactory);
        JavaAudioDeviceModule.Builder mADMBuild = JavaAudioDeviceModule.builder(context);
        mADMBuild.setUseHardwareAcousticEchoCanceler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        mADMBuild.setUseHardwareNoiseSuppressor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        mADMBuild.setAudioSource(MediaRecorder.AudioSource.MIC);

        // Only the sending side gets the microphone callback, so on a non-sending manager captured
        // audio is neither recorded, forwarded nor checked for detection.
        if (isMaster) {
            mADMBuild.setSamplesReadyCallback(new JavaAudioDeviceModule.SamplesReadyCallback() {
                @Override
                public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
                    //record audio
                    if (ffWrapper != null) {
                        // Audio goes to the local recorder only when the wrapper wants audio and
                        // the play button state is on, stamped with wall-clock milliseconds.
                        if (ffWrapper.shouldIncludeAudio()) {
                            if(CoreParams.playButtonStateWithNoUILock()){
                                ffWrapper.queueAudioData(audioSamples.getData(), audioSamples.getData().length, System.currentTimeMillis());
                            }
                        }
                    }
                    //send audio
                    try {
                        // This iterates the static set of all managers, so one microphone capture
                        // feeds every viewer that is on live. A change to the set during iteration
                        // is caught and logged, and that capture is not sent to the remaining
                        // managers.
                        for (PCManager pcManager : SignalRWebRTCSession.pcManagerSets.values()) {
                            boolean isPlayWithLive = pcManager.isPlayWithLive();
                            if (isPlayWithLive && sendWebRTCAudio) {
                                pcManager.sendAudioData(audioSamples.getData(), audioSamples.getData().length, audioSamples.getCaptureTimeNs());
                            }
                        }

                    } catch (ConcurrentModificationException mE) {
                        WebRTCUtil.log(mE.getMessage());
                    } catch (Exception mE) {
                        WebRTCUtil.log(mE.getMessage());
                    }
                    //set AEC, Noise state at most once a second
                    if (System.currentTimeMillis() - lastCheckAECState > 1000 && mSettings != null) {
                        boolean enableState = false;
                        if (mSettings.auto_adjust_audioEffects) {
                            boolean liveWithIn = false;
                            if (SignalRWebRTCSession.getCalledNum() > 0) {//若有看客接入的时候 设置为true
                                enableState = liveWithIn = true;
                            } else {//若无看客接入的时候 设置为false
                                enableState = liveWithIn = false;
                            }
                            String result = jAudioDM.setAECEnable(liveWithIn);
                            // Results that begin with "-1" are not logged; every other result is.
                            if (!result.startsWith("-1")) {
                                WebRTCUtil.log("setAECEnable(liveWithIn), try set Echo state by auto= " + liveWithIn + ",  --- set result: " + result);
                            }
                            result = jAudioDM.setNoiseEnable(liveWithIn);
                            if (!result.startsWith("-1")) {
                                WebRTCUtil.log("setNoiseEnable(liveWithIn), try set Noise state by auto= " + liveWithIn + ",  --- set result: " + result);
                            }
                        } else {
                            enableState = mSettings.adjust_audioEcho;
                            String result = jAudioDM.setAECEnable(enableState);
                            if (!result.startsWith("-1")) {
                                WebRTCUtil.log("setAECEnable(liveWithIn), try set Echo state by settings = " + enableState + ",  --- set result: " + result);
                            }

                            enableState = mSettings.adjust_audioNoise;
                            result = jAudioDM.setNoiseEnable(enableState);
                            if (!result.startsWith("-1")) {
                                WebRTCUtil.log("setNoiseEnable(liveWithIn), try set Noise state by settings = " + enableState + ",  --- set result: " + result);
                            }
                        }
                        lastCheckAECState = System.currentTimeMillis();
                    }

                    //send audio data to the service for detection
                    if (sessionCallback != null) {
                        boolean needSetRecord = sessionCallback.needDetectAudio();
                        // Throttled to one send per 50 ms, so at a 10 ms capture interval roughly
                        // one capture in five reaches the detection service.
                        if (needSetRecord && System.currentTimeMillis() - lastSendAudioToService > 50) {
                            lastSendAudioToService = System.currentTimeMillis();
                            sessionCallback.sendAudioDataToService(audioSamples.getData());
                        }
                    }
                }

                @Override
                public void onWebRtcAudioRecordSamplesReady(byte[] audioFrame, long captureTimeNs) {

                }
            });
        }

        // The module is built with the sending flag, and the factory below is created with the
        // same flag, so both agree on this manager's role.
        jAudioDM = mADMBuild.createAudioDeviceModule(isMaster);
        jAudioDM.setMicrophoneMute(false);
        // The speaker starts muted; setSpeakerMute is the only way shown to unmute it.
        jAudioDM.setSpeakerMute(true);

        mFactoryBuilder.setAudioDeviceModule(jAudioDM);

        PeerConnectionFactory.Options mOptions = new PeerConnectionFactory.Options();
        mOptions.disableEncryption = false;
        mFactoryBuilder.setOptions(mOptions);
        return mFactoryBuilder.createPeerConnectionFactory(isMaster);
    }

    public void setSpeakerMute(boolean bSpeakerMute) {
        if (jAudioDM != null) {
            jAudioDM.setSpeakerMute(bSpeakerMute);
        }
    }

    public static void syncWebRTCWithRecodingMode(PhotoSettings settings) {
        // Any model_select other than 0 maps to mode 1; the value is static and applies to every
        // audio device module.
        JavaAudioDeviceModule.LocalRecordingMode = settings.model_select == 0 ? 0 : 1;
    }


    /**
     * Returns 1 when no audio device module exists; otherwise it returns the module's own recorder
     * state.
     */
    public int getADMRecorderState() {
        //got the ADM's Recorder state
        if (jAudioDM != null) {
            return jAudioDM.getAudioRecordState();
        } else {
            return 1;
        }
    }

    /**
     * Leftover audio bytes shorter than one 960-byte chunk, kept between local-play audio frames.
     */
    private byte[] left = null;
    private long lastSendAudioToService = System.currentTimeMillis();
    private long lastCheckAECState = System.currentTimeMillis();

    /**
     * Returns null if the factory fails to create the connection; otherwise the connection already
     * carries this manager's video and audio tracks.
     */
    public PeerConnection createPeerConnection(final String key, final String camID, final SignalRWebRTCSession.SendMSGToViewerCallBack senCall) {
        // Prepare for using STUN.
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        try {
            SystemSettings sytemSetting = new SystemSettings(mContext);
            // A stored value splitting on '|' into exactly two parts adds a relay server, using
            // the session ID with a suffix as user name and the lowercased first part as password.
            // Any other shape, or any exception, leaves only the STUN server.
            String settingStore = sytemSetting.GetValue("KEEP_USER_PWD", 0L);
            String[] userPwdString = settingStore.split("\\|");
            if (userPwdString.length == 2) {
                iceServers.add(PeerConnection.IceServer.builder("turn:turn.relay-host.example:3478")
                        .setUsername(AppBase.getAppBaseInstance().sessionID + "_lower")
                        .setPassword(userPwdString[0].toLowerCase()).createIceServer());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.
        //关闭 tcp,只使用 udp 连接
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // MAXBUNDLE puts all media on one transport, and continual gathering keeps finding
        // candidates after the first ones, so network changes produce new candidates that
        // onIceCandidate forwards.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.enableDscp = true;
        rtcConfig.suspendBelowMinBitrate = false;

        PeerConnection mPeerConnection = null;
        try {
            //set local PC
            PCObserver pcObserver = new PCObserver(key, camID) {

                @Override
                public void onIceCandidate(final IceCandidate candidate) {
                    if (mKey != null) {
                        final JSONObject mJson = new JSONObject();
                        try {
                            WebRTCUtil.log("--- new local Device Candidate---");

                            // The candidate is sent as JSON with the fields type, label, id and
                            // candidate, and the viewer is expected to read these same names.
                            mJson.put("type", "candidate");
                            mJson.put("label", candidate.sdpMLineIndex);
                            mJson.put("id", candidate.sdpMid);
                            mJson.put("candidate", candidate.sdp);
                            senCall.sendMSGToViewer(mCamID, mKey, mJson.toString());
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                    }
                }

                @Override
                public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
                    if (candidates != null && mKey != null) {
                        // Removals go to whatever connection is currently stored, which may be a
                        // newer one than the connection that raised the callback.
                        if (pcStreams == null || pcStreams.getPc() == null) return;
                        pcStreams.getPc().removeIceCandidates(candidates);
                    }
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    Log.e("WebRTC::PCManager", "onIceConnectionChange :: " + newState.name());
                    WebRTCUtil.log("onIceConnectionChange :: " + newState.name());
                    // On FAILED the connection is removed here and this manager is taken out of
                    // the session's set, so later captures are not forwarded to it.
                    if (newState.name().equalsIgnoreCase("FAILED")) {
                        Log.e("cameraService 189---", "remove PC");
                        if (mKey != null) {
                            try {
                                removePC();
                                SignalRWebRTCSession.removeFromPCManagerSets(mKey);
                            } catch (Exception eee) {
                                WebRTCUtil.logE("Failed to remove PC");
                            }
                        }
                    }

                    // Any state other than connected restarts the unconnected timer, so a
                    // connection that keeps flapping without connecting resets the 5-minute limit
                    // each time it changes state.
                    if (newState.name().equalsIgnoreCase("connected")) {
                        //连接成功
                        if (mKey != null) {
                            try {
                                if (pcStreams != null) {
                                    pcStreams.setMonitorStateStart(-1);
                                }
                            } catch (Exception eee) {
                                WebRTCUtil.logE("-----PC1");
                            }
                        }
                    } else {
                        //未连接
                        if (mKey != null) {
                            try {
                                if (pcStreams != null) {
                                    pcStreams.setMonitorStateStart(System.currentTimeMillis());
                                }
                            } catch (Exception eee) {
                                WebRTCUtil.logE("-----PC2");
                            }
                        }
                    }

                    if (newState.name().equalsIgnoreCase("connected")) {
                        DetectionCoreSets.setNewWRArriveTime(System.currentTimeMillis(), 0);
                        if (mKey != null) {
                            int cameraSelect = 0;
                            try {
                                // A missing or unparsable camera_select preference falls back to
                                // 0.
                                SharedPreferences cameraSetting = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                                cameraSelect = Integer.parseInt(cameraSetting.getString("camera_select", "0"));
                            } catch (Exception eee) {
                            }

                            int camState = CoreParams.playButtonStateWithNoUILock() ? 1 : 0;
                            //send state to viewer
                            sessionCallback.sendPropertiesToViewer(camID, key, cameraSelect, camState, "", -1);

                            // A viewer marked as called before the connection came up gets a
                            // synthetic "call" message with code 4, built in the
                            // camID<-:->key<-:->payload form that messageReceived parses.
                            if (pcStreams != null && pcStreams.called) {
                                if (sessionCallback != null) {
                                    sessionCallback.messageReceived(4, mCamID + "<-:->" + mKey + "<-:->:\"call\"");
                                }
                            }
                            WebRTCUtil.logE("localPlayer--syncTimeAtStart");
                        }
                    }

                    if (newState.name().equalsIgnoreCase("DISCONNECTED")) {
                        //断开连接
                        if (sessionCallback != null) {
                            // A disconnect injects the matching "pause" message in the same
                            // format, which lets the media pipeline pause without a command from
                            // the viewer.
                            sessionCallback.messageReceived(4, mCamID + "<-:->" + mKey + "<-:->:\"pause\"");
                        }
                    }
                }

                @Override
                public void onRemoveStream(MediaStream stream) {
                    WebRTCUtil.log("--remove remote Stream--");
                    try {
                        if (mKey != null) {
                            addStream(null);
                        }
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                }

                @Override
                public void onDataChannel(final DataChannel dataChannel) {
                    Log.e("WebRTC::PCManager", "Data channel arrived.");
                    // Only one channel is kept; the previous one's observer is removed first so
                    // that its events stop arriving here.
                    if (mDataChannel != null) {
                        try {
                            mDataChannel.unregisterObserver();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mDataChannel = null;
                    }
                    dataChannel.registerObserver(new DataChannel.Observer() {
                        public void onMessage(DataChannel.Buffer buffer) {
                            Log.e("WebRTC::PCManager", "Data channel arrived 3");
                        }

                        public void onStateChange() {
                            Log.e("WebRTC::PCManager", "Data channel arrived 2");
                            // The channel is stored only on OPEN, and a greeting is sent right
                            // away; a channel that never opens is never used for sending.
                            if (dataChannel.state() == DataChannel.State.OPEN) {
                                Log.e("WebRTC::PCManager", "Data channel is open and ready to send data.");
                                mDataChannel = dataChannel;
                                sengMsgByChannel("Hello, data coming!!");
                            }
                        }

                        public void onBufferedAmountChange(long previousAmount) {
                            Log.e("WebRTC::PCManager", "Data channel arrived 1");
                        }
                    });
                }

                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {

                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {

                }

                @Override
                public void onAddStream(MediaStream stream) {
                    WebRTCUtil.log("--onAdd remote Stream--");
                    super.onAddStream(stream);
                    if (mKey != null) {
                        addStream(stream);
                    }
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

                }

                @Override
                public void onRenegotiationNeeded() {

                }
            };

            mPeerConnection = mPeerConnectionFactory.createPeerConnection(rtcConfig, pcObserver);
        } catch (Exception e) {
            WebRTCUtil.logE("createPeerConnection failed");
        }

        if (mPeerConnection == null) return null;

        addMediaTracks(mPeerConnection);

        if (senCall != null)
            mPeerConnection.setAudioPlayout(true);

        return mPeerConnection;
    }

    public MediaConstraints createAudioConstraints() {
        MediaConstraints mAudioConstraints = new MediaConstraints();
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        return mAudioConstraints;
    }

    /**
     * Both tracks are put in the same stream ID, so the receiver sees the audio and video as one
     * stream; each call builds new tracks from the shared sources.
     */
    public void addMediaTracks(PeerConnection mPeerConnection) {
        VideoTrack videoTrack = mPeerConnectionFactory.createVideoTrack("VideoTrackID", videoSource);
        videoTrack.setEnabled(true);
        mPeerConnection.addTrack(videoTrack, Collections.singletonList(LOCAL_STREAM_ID));

        AudioTrack localAudioTrack = mPeerConnectionFactory.createAudioTrack("AudioTrackID", audioSource);
        localAudioTrack.setEnabled(true);
        mPeerConnection.addTrack(localAudioTrack, Collections.singletonList(LOCAL_STREAM_ID));
    }

    public void addDataChannel(final PeerConnection peerConnection, String label) {
        DataChannel.Init di = new DataChannel.Init();
        di.ordered = true;
        // Negotiated with fixed ID 10, so no announcement is sent; the remote side must create a
        // channel with the same ID itself for the two to connect.
        di.negotiated = true;
        di.id = 10;
        final DataChannel dataChannel = peerConnection.createDataChannel(label, di);
        try {
            dataChannel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {

                }

                @Override
                public void onStateChange() {
                    if (dataChannel.state() == DataChannel.State.OPEN) {
                        Log.e("WebRTC::PCManager", "Data channel is open.");
                    } else {
                        dataChannel.state();
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {

                }
            });
        } catch (Exception ee) {
            Log.e("WebRTC::PCManager", "Data channel is open in error :: " + ee.getMessage());
        }
    }

    /**
     * The callbacks are chained: set the remote offer, create the answer, set it as the local
     * description, then send it. A failure at any step only goes to the base observer, so no
     * answer is sent and the caller is not told.
     */
    public void doAnswer(final PeerConnection peerConnection, SessionDescription remotePeerDescription, final String camID, final String viewerID, final SignalRManagerImp SRManager) {
        if (peerConnection == null) {
            return;
        }
        peerConnection.setRemoteDescription(new CreateSetSdpObserver() {
            public void onSetSuccess() {
                super.onSetSuccess();
                MediaConstraints constraints = new MediaConstraints();
                peerConnection.createAnswer(new CreateSetSdpObserver() {
                    public void onCreateSuccess(final SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        peerConnection.setLocalDescription(new CreateSetSdpObserver() {
                            public void onSetSuccess() {
                                super.onSetSuccess();
                                WebRTCUtil.log("{\"type\":\"answer\",\"sdp\":" + "\"" + sessionDescription.description + "\"" + "}");
                                //send Answer message to viewer
                                JSONObject message = new JSONObject();
                                try {
                                    message.put("type", "answer");
                                    message.put("sdp", sessionDescription.description);
                                    // Sending is moved to a new thread so that the network call
                                    // does not block the WebRTC callback thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WebRTCUtil.sendMessageToServer(SRManager, sessionCallback, "SendMessageToViewer", camID, viewerID, message.toString());
                                        }
                                    }).start();
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            public void onSetFailure(String error) {
                                super.onSetFailure(error);
                            }
                        }, sessionDescription);
                    }

                    public void onCreateFailure(String error) {
                        super.onCreateFailure(error);
                    }
                }, constraints);
            }

            public void onSetFailure(String error) {
                super.onSetFailure(error);
            }
        }, remotePeerDescription);
    }

    private final LocalPlayer localPlayer;

    /**
     * Order matters: the callbacks and frame observer are cleared first so that late events become
     * no-ops, the sources and connection are disposed before the factory, and the EGL context the
     * codec factories were built on is released only after the factory.
     */
    public void destroy() {
        if (mDataChannel != null) {
            try {
                mDataChannel.unregisterObserver();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDataChannel = null;
        }
        sessionCallback = null;
        webRTCResend = null;
        ffWrapper = null;

        stopAudio();
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // The connection is disposed now, before the factory that created it is released.
        final PeerConnection rtcPC = getPC();
        pcStreams = null;
        if (rtcPC != null) {
            rtcPC.dispose();
        }
        if (jAudioDM != null) {
            jAudioDM.syncCallersNum(0);
        }

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose2();
            mPeerConnectionFactory = null;
        }

        if (mRootEglBase != null)
            mRootEglBase.release();

        if (localPlayer != null) localPlayer.destroy();
    }

    /**
     * Same effect as pauseLocalPlay; both pause all local playback.
     */
    public void stoppedLocalPlay() {
        if (localPlayer != null) {
            localPlayer.pauseAll();
        }
    }


    public void pauseLocalPlay() {
        if (localPlayer != null) {
            localPlayer.pauseAll();
        }
    }

    /**
     * Only sends the new playback state while the local player reports live mode.
     */
    public void syncLocalPlayNewStatesWhenOnLive() {
        if (localPlayer != null && localPlayer.onLive()) {
            localPlayer.syncPlayNewStatesToViewer();
        }
    }


    public void resumeLocalPlay() {
        if (localPlayer != null) {
            localPlayer.resume();
        }
    }

    public void sengMsgByChannel(String msg) {
        if (mDataChannel != null) {
            // Sent as text, not binary, so the receiver gets a string message.
            DataChannel.Buffer mBuffer = new DataChannel.Buffer(getByteBuffer(msg), false);
            mDataChannel.send(mBuffer);
        }
    }

    public static ByteBuffer getByteBuffer(String msg) {
        // Encodes with the platform default charset, which on Android is UTF-8 and matches the
        // decoding in getString.
        return ByteBuffer.wrap(msg.getBytes());
    }

    public static String getString(ByteBuffer byteBuffer) {
        try {
            //将buffer转换为字符串
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            // Decodes a read-only view, so the caller's buffer position is left unchanged; any
            // decoding failure returns the literal "error".
            CharBuffer charBuffer = decoder.decode(byteBuffer.asReadOnlyBuffer());
            return charBuffer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "error";
        }
    }

    public void sendAudioData(byte[] data, int size, long timeStamp) {
        if (jAudioDM != null) jAudioDM.sendAudioData(data, size, timeStamp);
    }

    /**
     * Toggles whether the audio module sends live microphone data; only enabling is logged.
     */
    public void setSendLiveData(boolean sendWebRTCData) {
        if (jAudioDM != null) jAudioDM.setSendLiveData(sendWebRTCData);
        if (sendWebRTCData) WebRTCUtil.log("playStartTime == , set " + sendWebRTCData);
    }

    /**
     * Throws if called with no local player; it is always set by the constructor, so this holds
     * for every built manager.
     */
    public boolean isPlayWithLive() {
        return localPlayer.onLive();
    }

    /**
     * With a seek time, playback is set to start from it and live sending follows the player's
     * live state. With no seek time the current play is cleared and the viewer is sent a time
     * sync: paused gives mode 0, unpaused with seek control gives 3, and unpaused without it gives
     * 1.
     */
    public void setTimeAndPlay(Date seekTime_withTimeZoneFix, String playSpeed_streamID, boolean pause, boolean needCtrlSeekState) {
        int startMode = 0;
        if (seekTime_withTimeZoneFix == null) {
            localPlayer.clearCurrentPlay(false);
            if (!pause && needCtrlSeekState) {
                startMode = 3;
            }
            if (!pause && !needCtrlSeekState) {
                startMode = 1;
            }
        }
        // Mode 0 also happens when the seek time is null and paused, so setPlayStartTime is then
        // called with a null time.
        if (startMode == 0) {
            localPlayer.setPlayStartTime(seekTime_withTimeZoneFix, playSpeed_streamID, isMaster);
            setSendLiveData(isPlayWithLive());
        }
        if (seekTime_withTimeZoneFix == null) {
            localPlayer.syncPlayTimeToViewer(new Date(), startMode, 1, 1, CoreParams.playButtonStateWithNoUILock() ? 3 : 1);
        }
    }

    /**
     * Passed straight to the local player; nothing here checks the range of the speed.
     */
    public void setLocalPlaySpeed(float localSpeed) {
        localPlayer.setPlaySpeed(localSpeed);
    }
}
