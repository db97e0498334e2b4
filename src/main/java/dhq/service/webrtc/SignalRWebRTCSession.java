/*
 * Runs the camera side of remote live viewing: a SignalR hub connection carries signaling text,
 * and each remote viewer gets a PCManager stored by viewer ID in a static map that caps how many
 * viewers are admitted. The SessionCallback built by defineSignalRWebRTCCallBack is the single
 * entry point for hub events. Type 2 reports connection state and drives the retry and monitor
 * timers. Type 4 carries "camID<-:->viewerID<-:->json" messages that answer offers, add ICE
 * candidates, attach or detach renderers, and serve thumbnails, timelines and playback control.
 * Types 0/7, 1/5 and 8 trigger camera registration, reconnection and status checks. onCreate must
 * run to start connecting; onDestroy unregisters, stops timers and tears down every manager.
 */
package dhq.service.webrtc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import dhq.cloudcamera.MobileWebCam;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.PackageUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.AndroidBase64Util;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.data.TimeSpan;
import dhq.detection.DetectionCoreSets;
import dhq.ffmpegwrapper;
import dhq.service.callback.ServiceCallback;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.PhotoSettings;
import dhq.util.Utils;
import dhq.views.AttachLayoutWindow;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import signalr.SessionCallback;
import signalr.SignalRManager3;
import signalr.SignalRManagerImp;

/**
 * Registered as a lifecycle observer: nothing connects until onCreate fires, and onDestroy is the
 * only place that releases the hub connection, the peer managers and the worker thread.
 */
public class SignalRWebRTCSession implements DefaultLifecycleObserver {
    /**
     * Current hub connection. It is null before startSRRunnable first builds one and after a type
     * 1/5 event or onDestroy drops it. It is replaced on every reconnect, so helpers receive it as
     * an argument at call time instead of holding a copy.
     */
    private SignalRManagerImp SRManager = null;
    /**
     * Static, so static helpers such as removeFromPCManagerSets and getCalledNum can reach it
     * without an instance. Keys are viewer IDs. An entry is added only when an offer is admitted
     * under maxConnectionNum, and it is removed on teardown or by removeFromPCManagerSets.
     */
    public static ConcurrentHashMap<String, PCManager> pcManagerSets= new ConcurrentHashMap<>();
    /**
     * Built in the constructor with the master flag set and reused for the first viewer whenever
     * the map is empty. Audio start/stop, recorder state and the ffmpeg wrapper go only to this
     * manager. A type 5 event destroys it and sets it to null, and the next first offer recreates
     * it.
     */
    private PCManager pcManagerMaster =null;
    private Context mCtx;
    private String baseUrl;
    private String queryStr;
    private String hubName;
    public final ServiceCallback callService;
    private PhotoSettings mSettings;
    public SessionCallback session_Callback;
    private String mCallableStr;
    /**
     * Admission limit for offers; it equals the number of render slots offered by
     * getNotShowedRenderTag.
     */
    private final int maxConnectionNum = 3;
    private Timer SRTimer=null;
    private Timer SR_monitor_Timer = null;
    private Timer RegisterTimer=null;
    private AttachLayoutWindow attachLayoutWindow=null;
    /**
     * Viewer ID to the tag of the outer container currently showing that viewer's video. Its size
     * going from 0 to 1 or from 1 to 0 switches the keep-screen-on window flag.
     */
    private ConcurrentHashMap<String,String> showedSets=new ConcurrentHashMap<>();
    private String mCamID="";
    /**
     * Raw GetCameraThumbnail messages waiting for the worker thread; the worker also re-queues a
     * rewritten copy of each "ReturnSets":"-1" request.
     */
    private final ConcurrentLinkedQueue<String> handleThumbsQueue =new ConcurrentLinkedQueue<>();
    /**
     * True while a thumbnail worker thread is draining the queue, so a new request only enqueues
     * instead of starting a second thread.
     */
    private boolean handleThumb=false;
    private Handler webRtcHandler;
    private HandlerThread webRtcHandlerThread;
    /**
     * Session ID last handed to RefreshSignalRSessionID, recorded even when it is empty.
     */
    public String usedSessionID="";

    /**
     * Written only from type 2 state callbacks and reset on teardown; startSRRunnable skips
     * reconnecting while it is true.
     */
    private volatile boolean signalRConnected = false;
    /**
     * Read by the monitor task. startSRMonitor resets it to 0 so the first monitor check after a
     * drop always counts as overdue.
     */
    private volatile long lastConnectedTime = System.currentTimeMillis();
    /**
     * Result of the last count of CONNECTED peer connections made on the worker thread; getViewNum
     * returns it.
     */
    private volatile int connectedNum;

    /**
     * The callback is built before the master manager because the manager receives it. camSelect
     * reaches only the master, and offer-time managers get 0. Nothing connects here; onCreate
     * starts the hub.
     */
    public SignalRWebRTCSession(Context ctx, String baseUrl, String queryStr, String hubName, final ServiceCallback callService, int camSelect, String callableStr, PhotoSettings settings){
        mCtx =ctx;
        this.baseUrl =baseUrl;
        this.queryStr=queryStr;
        this.hubName=hubName;
        mSettings = settings;
        mCallableStr =callableStr;
        this.callService = callService;
        session_Callback = defineSignalRWebRTCCallBack();
        if(pcManagerMaster==null){
            pcManagerMaster = new PCManager(ctx,camSelect,session_Callback,true,"");
        }
    }

    public ConcurrentHashMap<String,String> showedSets(){
        return this.showedSets;
    }

    /**
     * Live data is stopped before removal so nothing is sent while the entry goes away. A
     * non-master manager is destroyed. The master only has its local playback stopped, so it
     * survives and can be handed to the next first viewer.
     */
    public static void removeFromPCManagerSets(String viewerID){
        PCManager manager = pcManagerSets.get(viewerID);
        if(manager!=null) {
            manager.setSendLiveData(false);
            pcManagerSets.remove(viewerID);
            if (!manager.isMaster) {
                manager.destroy();
            }else{
                manager.stoppedLocalPlay();
            }
        }
    }

    /**
     * Counts viewers that have a stream and whose called flag is set. "call" sets the flag and
     * "hangup" clears it, while "pause" leaves it, so a paused viewer is still counted.
     */
    public static int getCalledNum(){
        int num=0;
        PCManager pcManager;
        for(String viewerID :pcManagerSets.keySet()){
            pcManager = getPcManagerByID(viewerID);
            if(pcManager!=null && pcManager.getStreams()!=null && pcManager.isCalled()){
                num++;
            }
        }
        return num;
    }

    /**
     * Returns null for an unknown viewer ID; callers check for it.
     */
    public static PCManager getPcManagerByID(String id){
        return pcManagerSets!=null?pcManagerSets.get(id):null;
    }

    /**
     * Adding a tag for a viewer that is already shown leaves the size unchanged, so the window
     * flag is requested only when the first viewer appears. The flag change is posted to the UI
     * thread because window flags must be changed there, and it is skipped when no live activity
     * exists.
     */
    public void putInShowedSets(String viewID,String renderTag) {
        //start keep screen on.
            showedSets.put(viewID,renderTag);
            try {
                if (showedSets().size() == 1) {
                    if (callService != null) {
                        Activity mActivity = callService.getUIHandler();
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            });
                        }
                    }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Unmuting runs after every put, not only the first, so each newly shown viewer gets its
        // speaker turned on.
        PCManager manager = pcManagerSets.get(viewID);
        if(manager!=null){
            manager.setSpeakerMute(false);
        }
    }

    /**
     * Mirror of putInShowedSets: the keep-screen-on flag is cleared only when the removal empties
     * the set.
     */
    public void removeFromShowedSets(String viewID) {
        showedSets.remove(viewID);
        //stop keep screen on
        try {
            if (showedSets().size() == 0) {
                if (callService != null) {
                    Activity mActivity = callService.getUIHandler();
                    if (mActivity != null && !mActivity.isFinishing()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        });
                    }
                }

                // This mute runs inside the empty-set branch, so removing one of several shown
                // viewers leaves that viewer's speaker state as it was.
                PCManager manager = pcManagerSets.get(viewID);
                if(manager!=null){
                    manager.setSpeakerMute(true);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A viewer that is already shown keeps its tag; otherwise the first free of the three slots is
     * returned in fixed order. Example: with rtc_view1_outer and rtc_view3_outer in use, a new
     * viewer gets rtc_view2_outer. With all three in use it returns "", which the call handler
     * treats as no slot.
     */
    private String getNotShowedRenderTag(String viewerID){
        if(showedSets().containsKey(viewerID)){
            return showedSets().get(viewerID);
        }else{
            Collection<String> items= showedSets().values();
            if(!items.contains("rtc_view1_outer")){
                return  "rtc_view1_outer";
            }else if(!items.contains("rtc_view2_outer")){
                return  "rtc_view2_outer";
            }else if(!items.contains("rtc_view3_outer")){
                return  "rtc_view3_outer";
            }else{
                return  "";
            }
        }
    }

    /**
     * A null argument detaches every shown viewer from the current window and then forgets the
     * window. A non-null argument stores the new window and replays a "call" for each called
     * viewer, so renderers are rebuilt in it.
     */
    public void setAttachLayoutWindow(AttachLayoutWindow layoutView){
        try {
            if(layoutView==null){
                for(String viewerID: showedSets().keySet()){
                    String renderTag =showedSets().get(viewerID);
                    if(!TextUtils.isEmpty(renderTag) && attachLayoutWindow!=null){
                        RelativeLayout videoContainer = (RelativeLayout)attachLayoutWindow.findViewWithTag(renderTag);
                        // The inner renderer's tag is the outer tag with "_outer" removed, e.g.
                        // rtc_view2_outer becomes rtc_view2; this matches the setTag done when the
                        // call handler creates the renderer.
                        SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer)attachLayoutWindow.findViewWithTag(renderTag.replace("_outer",""));
                        PCManager pcManager = getPcManagerByID(viewerID);
                        if(pcManager!=null){
                            boolean rendererReleased = false;
                            MediaStream mediaStream = pcManager.getStreams();
                            List<VideoTrack> videoTracks = mediaStream.videoTracks;
                            // Only the first video track of a stream is rendered anywhere in this
                            // class; audio tracks are left alone.
                            if (videoTracks.size() > 0){
                                VideoTrack videoTrack = videoTracks.get(0);
                                if(videoTrack!=null) {
                                    videoTrack.setEnabled(false);
                                    WebRTCUtil.log("remove setAttachLayoutWindow, videoTrack --> remove Sink "+renderTag);

                                    if(surfaceViewRenderer!=null){
                                        surfaceViewRenderer.pauseVideo();
                                        surfaceViewRenderer.clearImage();
                                        surfaceViewRenderer.release();
                                        videoTrack.removeSink(surfaceViewRenderer);
                                        videoContainer.removeAllViews();
                                        surfaceViewRenderer.setVisibility(View.GONE);
                                        videoContainer.setVisibility(View.GONE);
                                        rendererReleased = true;
                                    }else{
                                        videoContainer.removeAllViews();
                                        videoContainer.setVisibility(View.GONE);
                                        try {
                                            if (callService != null) {
                                                Activity mActivity = callService.getUIHandler();
                                                if(null != mActivity){
                                                    ((MobileWebCam) mActivity).reClearRightCallContent(videoTrack);
                                                }
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Covers the path where the stream had no usable video track, so a
                            // found renderer is still released exactly once.
                            if(surfaceViewRenderer!=null && !rendererReleased){
                                surfaceViewRenderer.release();
                            }
                        }

                        // Removing entries while iterating the key set is allowed for
                        // ConcurrentHashMap, whose iterators are weakly consistent and do not
                        // throw ConcurrentModificationException.
                        removeFromShowedSets(viewerID);
                    }
                }

                attachLayoutWindow=null;

            }else {
                attachLayoutWindow = layoutView;
                PCManager pcManager;
                for (String viewerID : pcManagerSets.keySet()) {
                    pcManager = getPcManagerByID(viewerID);
                    if (pcManager != null && pcManager.getStreams() != null && pcManager.isCalled()) {
                        // The synthetic message "camID<-:->viewerID<-:->:\"call\"" contains
                        // :"call", so the type 4 call branch handles it exactly as it would a
                        // viewer's call.
                        session_Callback.messageReceived(4, pcManager.cameraID() + "<-:->" + viewerID + "<-:->:\"call\"");
                    }
                }
            }
        }catch(Exception e){
            WebRTCUtil.log("setAttachLayoutWindow meet error"+e.getMessage());
        }
    }

    public void setFfmpegWrapper(ffmpegwrapper ffmpegWrapper){
        if (pcManagerMaster != null) {
            pcManagerMaster.setFfmpegWrapper(ffmpegWrapper);
        }

    }

    /**
     * Returns the master's recorder state, or 1 when there is no master or the query throws.
     */
    public int getAudioRecorderState(){
        try {
            if (pcManagerMaster != null) {
                return pcManagerMaster.getADMRecorderState();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * One callback object serves the hub connection, every PCManager and this class itself. The
     * integer type selects the branch: 2 is a state change, 4 a server message, 0/7 registration,
     * 1/5 failure, 8 a status check. For type 4 several if-blocks may match one message, and only
     * some of them return early.
     */
    public SessionCallback defineSignalRWebRTCCallBack(){
        return new SessionCallback() {
            @Override
            public void messageReceived(Integer type, String message) {
                if(type==2){
                    // Any state other than "connected" marks the link down and restarts the
                    // five-minute monitor, so a stuck reconnect is eventually retried even if the
                    // 30-second retry timer was cancelled.
                    if(!message.equalsIgnoreCase("connected")){
                        WebRTCUtil.log("SignalR state change:: state !=connected, state = "+message);

                        signalRConnected =false;
                        startSRMonitor();
                    }

                    //SignalR state callback
                    if(message.equalsIgnoreCase("connecting")){
                        signalRConnected =false;
                        WebRTCUtil.log("SignalR state change:: connecting");
                    }

                    if(message.equalsIgnoreCase("reconnecting")){
                        signalRConnected =false;
                        WebRTCUtil.log("SignalR state change:: reconnecting");
                    }

                    if(message.equalsIgnoreCase("connected")){
                        signalRConnected =true;
                        lastConnectedTime = System.currentTimeMillis();
                        WebRTCUtil.log("SignalR state change:: connected");

                        WebRTCUtil.log("connected -- cancel timer --");
                        // The backoff counter is reset so the next failure starts the delay
                        // sequence again at 6 s (see the type 1/5 branch).
                        signalRFailedTryTimes =1;
                        cancelTimer();
                        cancelSRMonitor();

                        // Re-enters this same callback with type 7, which falls into the
                        // registration branch below, so every successful connect re-registers the
                        // cameras.
                        session_Callback.messageReceived(7, "Done Connecting!");
                    }

                    if(message.equalsIgnoreCase("disconnected")){
                        signalRConnected =false;
                        WebRTCUtil.log("SignalR state change:: disconnected");
                    }

                    if(message.equalsIgnoreCase("closed")){
                        signalRConnected = false;
                        WebRTCUtil.log("SignalR state change:: closed");

                        // Registration is stopped because it would fail with no connection;
                        // tryStartSignalR restarts the connection 100 ms later and then retries
                        // every 30 s.
                        cancelRegisterCamTimer();
                        final int disMiniSeconds = 100;
                        tryStartSignalR(disMiniSeconds);
                    }
                }

                // Payloads are "camID<-:->viewerID<-:->json". Each branch splits on that separator
                // and reads index 0 as camera ID, index 1 as viewer ID and index 2 as JSON. The
                // branches are chosen by substring tests that accept one or two spacing styles
                // around the colon.
                if(type== 4) {
                    WebRTCUtil.log("Receive server MSG:: " + message);

                    String msg;

                    //ADMIN THUMBNAIL
                    if(message.contains(" \"type\": \"ADMIN_THUMB\"")){
                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String viewerID = arr[1];
                        String thumbInfo = arr[2];
                        if (!TextUtils.isEmpty(thumbInfo)) {
                            try {
                                JSONObject jsonObject = new JSONObject(thumbInfo);
                                String id = (String) jsonObject.get("cameraID");
                                int width = (int) jsonObject.get("width");
                                int height = (int) jsonObject.get("height");
                                if(callService!=null){
                                    callService.getThumbForServer(id,viewerID,width,height);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                XLog.logINFOToFile("ADMIN_THUMB-" , e.getMessage());
                            }
                        }
                    }

                    //offer
                    if(message.contains("\"sdp\":") || message.contains("\"sdp\" :")){
                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String camID = arr[0];
                        mCamID = camID;

                        final String viewerID = arr[1];
                        String sdpInfo = arr[2];
                        WebRTCUtil.log("Receive MSG:: " + sdpInfo);
                        PCManager pcManager ;

                        //设置master的PC
                        PCManager existingManager = pcManagerSets.get(viewerID);
                        if (existingManager != null) {
                            pcManager = existingManager;
                        } else if (!pcManagerSets.isEmpty()) {
                            pcManager = new PCManager(mCtx, 0, session_Callback, false, viewerID);
                        }else{//first
                            if(pcManagerMaster==null){
                                pcManagerMaster = new PCManager(mCtx, 0, session_Callback, true, viewerID);
                            }
                            pcManagerMaster.setViewerID(viewerID);
                            pcManager = pcManagerMaster;
                        }

                        // Admission uses getViewNum, the last counted CONNECTED peers, not the map
                        // size. Example: with 3 connected, a 4th viewer gets
                        // {"type":"cammaxviewer","viewercount":3,"maxviewercount":3}. Its freshly
                        // made non-master manager is destroyed, while an existing or master
                        // manager is kept.
                        if(getViewNum()>= maxConnectionNum){
                            JSONObject msgToSend = new JSONObject();
                            try {
                                msgToSend.put("type","cammaxviewer");
                                msgToSend.put("viewercount",getViewNum());
                                msgToSend.put("maxviewercount",maxConnectionNum);

                                WebRTCUtil.sendMessageToViewer(SRManager,session_Callback,camID, viewerID, msgToSend.toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (existingManager == null && !pcManager.isMaster) {
                                pcManager.destroy();
                            }
                            return;
                        }else{
                            // Only admitted offers enter the map. The service hears the new count
                            // only while the camera is not running.
                            pcManagerSets.put(viewerID,pcManager);
                            if (!CoreParams.CameraIsRunning){
                                notifyServicePcNum(pcManagerSets.size());
                            }
                            WebRTCUtil.log("new pcManagerSets num-- "+pcManagerSets.size());
                        }

                        // A re-offer from the same viewer replaces the earlier peer connection
                        // instead of running two at once.
                        if(pcManager.getPC()!=null){
                            pcManager.removePC();
                        }

                        // The viewer-message callback resolves SRManager when it runs, so answers
                        // and candidates produced after a reconnect use the new connection.
                        PeerConnection peerConnection =  pcManager.createPeerConnection( viewerID, camID ,new SendMSGToViewerCallBack(){
                            @Override
                            public void sendMSGToViewer(String msg,String camID,String toSendTo) {
                                WebRTCUtil.sendMessageToViewer(SRManager,session_Callback,msg, camID, toSendTo);
                            }
                        });
                        if (peerConnection!=null)
                        {
                            // The connection is stored before the answer is made so candidates
                            // arriving meanwhile can find it through getPC.
                            pcManager.storePC(viewerID,camID,peerConnection);
                            try {
                                JSONObject jsonObject = new JSONObject(sdpInfo);
                                //收到offer后应向PeerConnection设置remote description，并生成一个answer发给另一端
                                //应用首先需要通过 PeerConnection.setRemoteDescription 方法将offer设定为远端
                                //之后PeerConnection会异步地生成并发送一个answer，
                                // 此时应用会收到 PeerConnectionObserver.onCreateSuccess 回调
                                pcManager.doAnswer(peerConnection,new SessionDescription(SessionDescription.Type.OFFER,jsonObject.getString("sdp")),camID,viewerID,SRManager);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //candidate
                    if(message.contains("\"candidate\":") || message.contains("\"candidate\" :")){
                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String viewerID = arr[1];
                        String candidateStr = arr[2];
                        WebRTCUtil.log("Receive MSG:: " + candidateStr);
                        PCManager pcManager = pcManagerSets.get(viewerID);
                        if(pcManager!=null) {
                            try {
                                JSONObject jsonObject = new JSONObject(candidateStr);
                                PeerConnection peerConnection = pcManager.getPC();
                                if (peerConnection != null)
                                    peerConnection.addIceCandidate(new IceCandidate(jsonObject.getString("id"), Integer.parseInt(jsonObject.getString("label")), jsonObject.getString("candidate")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                                WebRTCUtil.logE(e.getMessage());
                            }catch(Exception e){
                                e.printStackTrace();
                                WebRTCUtil.logE(e.getMessage());
                            }
                        }
                    }

                    //call
                    if(message.contains(":\"call\"") || message.contains(": \"call\"")){
                        DetectionCoreSets.setNewWRArriveTime(System.currentTimeMillis(), 1);

                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String camID = arr[0];
                        final String viewerID = arr[1];
                        WebRTCUtil.log("Receive MSG in handler:: " + msg);

                        final PCManager pcManagerInner = pcManagerSets.get(viewerID);

                        if(pcManagerInner!=null){

                            pcManagerInner.setStreamsIsCalled(true);
                            final MediaStream mediaStream = pcManagerInner.getStreams();

                            if(mediaStream!=null){
                                pcManagerInner.setSpeakerMute(false);

                                if(callService!=null){
                                    Activity mActivity = callService.getUIHandler();
                                    if(mActivity!=null && !mActivity.isFinishing()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                                                if (videoTracks.size() > 0) {
                                                    VideoTrack videoTrack = videoTracks.get(0);
                                                    if (videoTrack != null) {
                                                        videoTrack.setEnabled(true);

                                                        String renderTag = getNotShowedRenderTag(viewerID);
                                                        WebRTCUtil.log("call videoTrack --> addSink " + renderTag + " camID= " + camID + " attachLayoutWindow!=null ==" + (attachLayoutWindow != null));

                                                        // An empty tag means all three slots are taken, so
                                                        // nothing is rendered, though the track stays
                                                        // enabled.
                                                        if (!TextUtils.isEmpty(renderTag)) {

                                                            if (attachLayoutWindow != null) {

                                                                RelativeLayout videoContainer = (RelativeLayout) attachLayoutWindow.findViewWithTag(renderTag);
                                                                SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(mActivity);
                                                                surfaceViewRenderer.setTag(renderTag.replace("_outer", ""));
                                                                surfaceViewRenderer.setEnableHardwareScaler(true);
                                                                videoContainer.setVisibility(View.VISIBLE);
                                                                surfaceViewRenderer.setVisibility(View.VISIBLE);
                                                                try {
                                                                    WebRTCUtil.log("surfaceViewRenderer.init");
                                                                    // Uses the manager's EGL context. An init failure is
                                                                    // only logged, and the sink and view are still
                                                                    // added.
                                                                    surfaceViewRenderer.init(pcManagerInner.mRootEglBase.getEglBaseContext(), null);
                                                                } catch (Exception e) {
                                                                    WebRTCUtil.log("surfaceViewRenderer.init  " + e.getMessage());
                                                                    e.printStackTrace();
                                                                }

                                                                videoTrack.addSink(surfaceViewRenderer);
                                                                videoContainer.addView(surfaceViewRenderer);
                                                                // The container's content description carries the
                                                                // viewer ID, which ties the slot back to its viewer
                                                                // for the activity.
                                                                videoContainer.setContentDescription(viewerID);

                                                                putInShowedSets(viewerID, renderTag);

                                                                ((MobileWebCam) mActivity).resetPositionToRight(viewerID, renderTag);
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                            }else{
                                WebRTCUtil.log("call but mediaStream == null");
                            }
                        }else{
                            WebRTCUtil.log("call but pcManagerInner == null");
                        }
                    }

                    //hangup
                    if(message.contains(":\"hangup\"") || message.contains(":\"pause\"") || message.contains(": \"hangup\"")  || message.contains(": \"pause\"")){

                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String viewerID = arr[1];
                        WebRTCUtil.log("Receive MSG in handler:: " + msg);

                        final PCManager pcManagerInner = pcManagerSets.get(viewerID);

                        if(pcManagerInner!=null){
                            //只有hangup才标记流已不再被呼叫，pause保持原状态
                            if(msg.contains(":\"hangup\"")){
                                // Only hangup clears the flag, so getCalledNum and window
                                // reattachment skip hung-up viewers but keep paused ones.
                                pcManagerInner.setStreamsIsCalled(false);
                            }

                            final MediaStream mediaStream = pcManagerInner.getStreams();

                            if(mediaStream!=null) {

                                if (callService != null) {
                                    Activity mActivity = callService.getUIHandler();
                                    if(mActivity!=null && !mActivity.isFinishing()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                                                if (videoTracks.size() > 0) {
                                                    VideoTrack videoTrack = videoTracks.get(0);
                                                    if (videoTrack != null) {
                                                        videoTrack.setEnabled(false);
                                                        String renderTag = showedSets().get(viewerID);
                                                        WebRTCUtil.log("videoTrack --> remove Sink " + renderTag);
                                                        if (!TextUtils.isEmpty(renderTag)) {
                                                            if (attachLayoutWindow != null) {
                                                                RelativeLayout videoContainer = (RelativeLayout) attachLayoutWindow.findViewWithTag(renderTag);
                                                                SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) attachLayoutWindow.findViewWithTag(renderTag.replace("_outer", ""));

                                                                // When no renderer exists in the slot, the container
                                                                // may hold the local preview tagged "GlPreview". In
                                                                // that case the viewer is dropped from the shown set
                                                                // and the activity puts the preview back. A child
                                                                // without a tag throws and is caught.
                                                                if(surfaceViewRenderer!=null){
                                                                    videoTrack.removeSink(surfaceViewRenderer);
                                                                    surfaceViewRenderer.pauseVideo();
                                                                    surfaceViewRenderer.clearImage();
                                                                    surfaceViewRenderer.release();
                                                                    surfaceViewRenderer.setVisibility(View.GONE);
                                                                    videoContainer.removeAllViews();
                                                                    videoContainer.setVisibility(View.GONE);
                                                                    removeFromShowedSets(viewerID);
                                                                }else{
                                                                    try {
                                                                        View view = videoContainer.getChildAt(0);
                                                                        if(null != view && view.getTag().equals("GlPreview")) {
                                                                            removeFromShowedSets(viewerID);
                                                                            ((MobileWebCam) mActivity).reAddLocalPreViewToRight(videoTrack, videoContainer);
                                                                        }
                                                                    }catch(Exception e){
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                }

                                            }
                                        });
                                    }

                                }

                            }
                        }else{
                            WebRTCUtil.log("hangup but pcManagerInner == null");
                        }
                    }

                    // The payload is parsed only to reject malformed JSON. setResult 0 sends the
                    // reply down the setResult>=0 path, so every viewer in the map receives the
                    // properties, not just the requester. Because the property name is empty, no
                    // result fields are added.
                    if (message.contains("\"type\":\"requestCamProperties\"") || message.contains("\"type\" : \"requestCamProperties\"")) {
                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String camID = arr[0];
                        final String viewerID = arr[1];
                        String propertyInfo = arr[2];
                        boolean recording = CoreParams.playButtonStateWithNoUILock();
                        int recordState = recording ? 1 : 0;
                        if (!TextUtils.isEmpty(propertyInfo)) {
                            try {
                                // validate the request payload
                                new JSONObject(propertyInfo);
                                sendAllPropertiesToViewer(camID, viewerID, mSettings.cameraSelect, recordState, "", 0, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                XLog.logINFOToFile("requestCamProperties-" , e.getMessage());
                            }
                        }
                    }

                    // setCamProperty
                    if (message.contains("\"type\":\"setCamProperty\"") || message.contains("\"type\" : \"setCamProperty\"")) {
                        msg = message;
                        String arr[] = msg.split("<-:->");
                        final String camID = arr[0];
                        final String viewerID = arr[1];
                        String propertyInfo = arr[2];
                        if (!TextUtils.isEmpty(propertyInfo)) {
                            try {
                                JSONObject jsonObject = new JSONObject(propertyInfo);
                                String propertyName = (String) jsonObject.get("property");
                                String status = (String) jsonObject.get("status");
                                if (callService != null){
                                    callService.setProperty(propertyName, status, camID, viewerID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                XLog.logINFOToFile("setProperty-" , e.getMessage());
                            }
                        }
                    }
                    //Get thumbs
                    if (message.contains("\"type\":\"GetCameraThumbnail\"") || message.contains("\"type\" : \"GetCameraThumbnail\"")) {
                        WebRTCUtil.log("GetCameraThumbnail --- " + message);

                        handleThumbsQueue.offer(message);

                        if(!handleThumb){
                            if(handleThumbsQueue.size()>0){
                                handleThumb =true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String thumbRequestInfo = "";
                                        while(handleThumbsQueue.size()>0){
                                            thumbRequestInfo=handleThumbsQueue.poll();
                                            try {
                                                JSONObject queryJson;
                                                JSONObject infoJson;
                                                String camID;
                                                String viewID;
                                                String[] fileTimes;
                                                String thumbnailFormat = "";//which is time
                                                Date utcDateTime;
                                                Calendar mCalendar;
                                                String[] fs;
                                                String timeFormat = "";
                                                String returnSets = "";
                                                String thumbnailImg ;
                                                Date fileDatetimeLocal;

                                                String arr[] = thumbRequestInfo.split("<-:->");
                                                camID = arr[0];
                                                viewID = arr[1];
                                                String thumbInfo = arr[2];
                                                queryJson = new JSONObject(thumbInfo);

                                                infoJson = new JSONObject();
                                                infoJson.put("isend", "False");
                                                infoJson.put("type", queryJson.get("type"));
                                                infoJson.put("clientToken", queryJson.get("clientToken"));
                                                infoJson.put("width", queryJson.get("width"));
                                                infoJson.put("height", queryJson.get("height"));
                                                infoJson.put("ReturnSets", queryJson.get("ReturnSets"));

                                                // Any ReturnSets other than "-1" asks for a single
                                                // thumbnail at CameraDate.
                                                if (!queryJson.get("ReturnSets").equals("-1")) {
                                                    fileTimes = new String[] {(String) queryJson.get("CameraDate")};
                                                    //只有一张缩略图
                                                } else {
                                                    // The whitespace-tolerant regex rewrites "-1" to "1"
                                                    // and re-queues the request, so this same loop later
                                                    // also sends a single thumbnail for CameraDate
                                                    // itself.
                                                    String requestInfo_ret = thumbRequestInfo.replaceAll("\"ReturnSets\"\\s*:\\s*\"-1\"", "\"ReturnSets\":\"1\"");
                                                    handleThumbsQueue.offer(requestInfo_ret);

                                                    // ReturnSets为-1的时候，取开始时间之后一小时内的录像
                                                    thumbnailFormat = (String) queryJson.get("CameraDate");
                                                    // CameraDate is UTC text and is converted to local
                                                    // time because recorded file names are local; the
                                                    // search covers one hour from that instant.
                                                    utcDateTime = StringUtil.UTCToLocalDate(StringUtil.StrToDateWithJsonFormat(thumbnailFormat));
                                                    mCalendar = Calendar.getInstance();
                                                    mCalendar.setTime(utcDateTime);

                                                    Date startFileTime = utcDateTime;
                                                    mCalendar.add(Calendar.HOUR_OF_DAY, 1);
                                                    Date endFileTime = mCalendar.getTime();

                                                    String[] fileNames = LocalPlayUtils.getRecordedFiles(startFileTime, endFileTime, "mins");
                                                    if (null == fileNames || 1 > fileNames.length) {
                                                        fileTimes = new String[]{};
                                                    } else {
                                                        Date tmp;
                                                        Date utcTime;
                                                        HashMap<String, String> txtMap = new HashMap<String, String>();
                                                        for (String str: fileNames) {
                                                            tmp = LocalPlayUtils.dateMinFormat.parse(str);
                                                            //返回结果时间为UTC时间
                                                            utcTime = StringUtil.LocalDateToUTC(tmp);
                                                            mCalendar.setTime(utcTime);
                                                            // Each minute file spans start to start+59 s, and
                                                            // both ends are converted to UTC text. Keys use only
                                                            // "HH:mm", so when the parsed start is on a whole
                                                            // minute the end shares the start's key and is
                                                            // skipped, and each minute contributes just its
                                                            // start.
                                                            mCalendar.add(Calendar.SECOND, 59);
                                                            Date endTime = mCalendar.getTime();
                                                            String startTimeStr = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH:mm");
                                                            String startTimeTxt = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH:mm:ss.0000000");
                                                            if (!txtMap.containsKey(startTimeStr)) {
                                                                txtMap.put(startTimeStr, startTimeTxt);
                                                            }
                                                            String endTimeStr = StringUtil.DateToStrWithFormat(endTime, "MM/dd/yyyy HH:mm");
                                                            String endTimeTxt = StringUtil.DateToStrWithFormat(endTime, "MM/dd/yyyy HH:mm:ss.0000000");
                                                            if (!txtMap.containsKey(endTimeStr)) {
                                                                txtMap.put(endTimeStr, endTimeTxt);
                                                            }
                                                        }

                                                        Collection<String> collection = txtMap.values();
                                                        // HashMap values carry no order, which is why the
                                                        // array is sorted next; Arrays.sort orders the
                                                        // "MM/dd/yyyy HH:mm:ss" text lexically.
                                                        fileTimes = collection.toArray(new String[0]);

                                                    }
                                                }

                                                int i2;
                                                if (fileTimes.length > 1) {
                                                    //对时间进行排序
                                                    Arrays.sort(fileTimes);
                                                }

                                                for (i2 = 0; i2 < fileTimes.length; i2++) {
                                                    try {
                                                        thumbnailFormat = fileTimes[i2];
                                                        utcDateTime = StringUtil.StrToDateWithJsonFormat(thumbnailFormat);

                                                        // For range requests each message reports its own
                                                        // thumbnail time; a single request echoes the
                                                        // requested CameraDate.
                                                        if (queryJson.get("ReturnSets").equals("-1")) {
                                                            infoJson.put("CameraDate", thumbnailFormat);
                                                        }else {
                                                            infoJson.put("CameraDate", queryJson.get("CameraDate"));
                                                        }

                                                        fileDatetimeLocal = StringUtil.UTCToLocalDate(utcDateTime);
                                                        // Splitting on "_" yields the "yyyy-MM-dd-HH" folder
                                                        // suffix and the minute. Example: local 14:07 gives
                                                        // a folder ending "-14" and target "07.jpg", and
                                                        // findClosestFile picks the nearest file in that
                                                        // folder.
                                                        fs = new SimpleDateFormat("yyyy-MM-dd-HH_mm", Locale.US).format(fileDatetimeLocal).split("_");

                                                        timeFormat = fs[1] + ".jpg";

                                                        thumbnailImg = LocalPlayUtils.encodeImageToBase64(
                                                                LocalPlayUtils.findClosestFile(
                                                                        PathUtil.GetTemporaryFolder("thumb")+ fs[0], timeFormat));

                                                        returnSets = StringUtil.DateToStr(utcDateTime);
                                                        JSONObject thumbnailInfo = new JSONObject();
                                                        thumbnailInfo.put("content",thumbnailImg);
                                                        thumbnailInfo.put("time",returnSets);

                                                        infoJson.put("thumbnailInfo",thumbnailInfo);
                                                        WebRTCUtil.sendMessageToViewer(SRManager,session_Callback,camID, viewID, infoJson.toString());

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        WebRTCUtil.log(e.getMessage());
                                                    }
                                                }

                                                // The terminator reuses infoJson, so its type and
                                                // ReturnSets come from the request while the token
                                                // and size fields are overwritten.
                                                infoJson.put("clientToken", "False");
                                                infoJson.put("isend", "True");
                                                infoJson.put("width", "0");
                                                infoJson.put("height", "0");

                                                JSONObject thumbnailInfo = new JSONObject();
                                                thumbnailInfo.put("content","");
                                                thumbnailInfo.put("time","");
                                                infoJson.put("thumbnailInfo",thumbnailInfo);
                                                WebRTCUtil.sendMessageToViewer(SRManager,session_Callback,camID, viewID, infoJson.toString());

                                            } catch (Exception e) {
                                                WebRTCUtil.log(e.getMessage());
                                            }

                                            // After the queue empties the thread waits 1 s and
                                            // re-checks, so a request arriving within that second
                                            // is served without starting another thread.
                                            if(handleThumbsQueue.size()==0) {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        handleThumb=false;
                                    }
                                }).start();
                            }
                        }

                    }

                    //Set direct play State
                    if (message.contains("\"type\":\"SetDirectPlayerState\"") || message.contains("\"type\" : \"SetDirectPlayerState\"")) {
                        WebRTCUtil.log("SetDirectPlayerState --- " + message);
                        msg = message;
                        try {
                            String[] arr = msg.split("<-:->");
                            final String viewID = arr[1];
                            String timeInfo = arr[2];
                            JSONObject jsonObject = new JSONObject(timeInfo);
                            String state = (String) jsonObject.get("state");

                            //is playing, and stop play (local and remote)
                            if(state.equalsIgnoreCase("0")) {
                                pcManagerSets.get(viewID).pauseLocalPlay();
                            }else{
                               //resume playing
                                pcManagerSets.get(viewID).resumeLocalPlay();
                            }
                        }catch(Exception e){
                            WebRTCUtil.log(e.getMessage());
                        }
                        return;
                    }

                    //get timeline
                    if (message.contains("\"type\":\"GetTimeLine\"") || message.contains("\"type\" : \"GetTimeLine\"")) {
                        msg = message;

                        String arr[] = msg.split("<-:->");
                        String camID = arr[0];
                        String viewID = arr[1];
                        String timeInfo = arr[2];

                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(timeInfo);
                        } catch (JSONException e) {
                            WebRTCUtil.log(e.getMessage());
                            return;
                        }

                        //send timeline
                        try {
                            JSONObject respInfo = new JSONObject();
                            String timeUnit = (String) jsonObject.get("unit");
                            respInfo.put("type", jsonObject.get("type"));
                            respInfo.put("unit", jsonObject.get("unit"));
                            respInfo.put("clientToken", jsonObject.get("clientToken"));

                            Map<String, TimeSpan> map=new LinkedHashMap<String, TimeSpan>();
                            JSONArray timeArray = new JSONArray();
                            String startTimeStr;
                            String endTimeStr;
                            if(timeUnit.equalsIgnoreCase("alldays") || timeUnit.equalsIgnoreCase("1day")) {
                                String[] fileNames = LocalPlayUtils.getRecordedFiles(null, null, "days");
                                if (null == fileNames || 1 > fileNames.length) {
                                    //nothing
                                } else {
                                    Date tmp;
                                    Date utcTime;
                                    for (String str: fileNames) {
                                        tmp = LocalPlayUtils.getFileCreateTime(str);
                                        //返回结果时间为UTC时间
                                        utcTime = StringUtil.LocalDateToUTC(tmp);
                                        // Day granularity ignores startTime and endTime and lists
                                        // all day files. Start and end are both the file's UTC
                                        // hour, so two files created at 09:12 and 09:48 UTC
                                        // collapse into one zero-length span at 09:00:00.0000000.
                                        startTimeStr = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH:00:00.0000000");
                                        if (!map.containsKey(startTimeStr)) {
                                            map.put(startTimeStr, new TimeSpan(startTimeStr, startTimeStr));
                                        }
                                    }
                                }
                            }else{
                                startTimeStr = (String) jsonObject.get("startTime");
                                endTimeStr = (String) jsonObject.get("endTime");

                                Date startFileDateTime = StringUtil.StrToDateWithJsonFormat(startTimeStr);
                                Date endFileDateTime = StringUtil.StrToDateWithJsonFormat(endTimeStr);

                                Date startFileDateTimeLocal = StringUtil.UTCToLocalDate(startFileDateTime);
                                Date endFileDateTimeLocal = StringUtil.UTCToLocalDate(endFileDateTime);

                                if(timeUnit.equalsIgnoreCase("60mins")) {
                                    String[] fileNames = LocalPlayUtils.getRecordedFiles(startFileDateTimeLocal, endFileDateTimeLocal, "hours");
                                    if (null == fileNames || 1 > fileNames.length) {
                                        //nothing
                                    } else {
                                        Date tmp;
                                        Date utcTime;
                                        for (String str: fileNames) {
                                            tmp = LocalPlayUtils.dateHourFormat.parse(str);
                                            //返回结果时间为UTC时间
                                            utcTime = StringUtil.LocalDateToUTC(tmp);
                                            startTimeStr = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH");
                                            endTimeStr = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH:mm:ss.0000000");
                                            if (!map.containsKey(startTimeStr)) {
                                                // The key is the hour, and the span is zero-length
                                                // at the hour's start, converted to UTC.
                                                map.put(startTimeStr, new TimeSpan(endTimeStr, endTimeStr));
                                            }
                                        }
                                    }
                                }else if(timeUnit.equalsIgnoreCase("1min")) {
                                    String[] fileNames = LocalPlayUtils.getRecordedFiles(startFileDateTimeLocal, endFileDateTimeLocal, "mins");
                                    if (null == fileNames || 1 > fileNames.length) {
                                        //nothing
                                    } else {
                                        Date tmp;
                                        Date utcTime;
                                        for (String str: fileNames) {
                                            tmp = LocalPlayUtils.dateMinFormat.parse(str);
                                            //返回结果时间为UTC时间
                                            utcTime = StringUtil.LocalDateToUTC(tmp);
                                            Calendar mCalendar = Calendar.getInstance();
                                            mCalendar.setTime(utcTime);
                                            mCalendar.add(Calendar.SECOND, 59);
                                            Date endFileTime = mCalendar.getTime();
                                            startTimeStr = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH:mm");
                                            String startTimeTxt = StringUtil.DateToStrWithFormat(utcTime, "MM/dd/yyyy HH:mm:ss.0000000");
                                            endTimeStr = StringUtil.DateToStrWithFormat(endFileTime, "MM/dd/yyyy HH:mm:ss.0000000");
                                            if (!map.containsKey(startTimeStr)) {
                                                // Minute spans run from the minute start to 59 s
                                                // later, e.g. 10:05:00 to 10:05:59, both in UTC.
                                                map.put(startTimeStr, new TimeSpan(startTimeTxt, endTimeStr));
                                            }
                                        }
                                    }
                                }
                            }

                            for (TimeSpan item : map.values()) {
                                startTimeStr = item.getStartTime();
                                endTimeStr = item.getEndTime();

                                JSONObject timeSpan = new JSONObject();
                                timeSpan.put("startTime", startTimeStr);
                                timeSpan.put("endTime", endTimeStr);
                                timeArray.put(timeSpan);
                            }

                            respInfo.put("time", timeArray);

                            WebRTCUtil.sendMessageToViewer(SRManager,session_Callback,camID, viewID, respInfo.toString());
                        }catch(JSONException e){
                            e.printStackTrace();
                        }catch(ParseException e){
                            WebRTCUtil.log(e.getMessage());
                        }
                        return;
                    }

                    //Set remote quick play speed
                    if (message.contains("\"type\":\"setRemoteQuickPlaySpeed\"") || message.contains("\"type\" : \"setRemoteQuickPlaySpeed\"")) {
                        try {
                            msg = message;
                            String[] arr;

                            arr = msg.split("<-:->");

                            String viewID = arr[1];
                            String speedInfo = arr[2];

                            JSONObject jsonObject = new JSONObject(speedInfo);
                            String playSpeedStr = jsonObject.get("playSpeed").toString();
                            float playSpeed = Float.parseFloat(playSpeedStr);

                            pcManagerSets.get(viewID).setLocalPlaySpeed(playSpeed);
                        }catch(Exception e){
                            WebRTCUtil.log(e.getMessage());
                        }
                    }

                    //setRemoteCurrentPlayTime
                    if (message.contains("\"type\":\"setRemotePlayTime\"") || message.contains("\"type\" : \"setRemotePlayTime\"")) {
                        try {
                            msg = message;
                            String[] arr;

                            arr = msg.split("<-:->");

                            String viewID = arr[1];
                            String timeInfo = arr[2];

                            JSONObject jsonObject = new JSONObject(timeInfo);
                            String playDateStr = (String) jsonObject.get("playDate");
                            String searchForward = (String) jsonObject.get("searchForward");

                            Date playDate = null;
                            if (!TextUtils.isEmpty(playDateStr) && !playDateStr.contains("/9999")) {
                                playDate = StringUtil.UTCToLocalDate(StringUtil.StrToDateWithJsonFormat(playDateStr));
                            }

                            if(pcManagerSets.get(viewID)!=null) {
                                pcManagerSets.get(viewID).setTimeAndPlay(playDate, searchForward
                                        , (callService != null && callService.getSupportWebRTC()), (callService != null && callService.getSupportHistory()));
                            }
                        }catch(Exception e){
                            WebRTCUtil.log(e.getMessage());
                        }
                    }
                }

                //Register camera
                //check register camera status
                if (type == 0 || type == 7) {
                    tryRegisterCams();
                }

                //session invalid:try start signalR do connection again
                if (type == 5 || type == 1) {
                    if (SRManager != null) {
                        SRManager.stopConnection();
                        if(type == 5){
                            for (PCManager pcManager:pcManagerSets.values()){
                                if(pcManager!=null) {
                                    WebRTCUtil.log("SR SessionInvalid, destroy PC" + pcManager.getViewerID());
                                    pcManager.destroy();
                                    if(pcManager.isMaster) pcManagerMaster = null;
                                }
                            }
                            WebRTCUtil.log("stop signalR Connection by SessionInvalid");
                        }else{
                            WebRTCUtil.log("stop signalR Connection by logonFailed :: "+ message);
                        }
                        pcManagerSets.clear();
                        SRManager = null;
                        signalRConnected = false;
                    }

                    // Backoff trace starting from 1: a failure raises it to 2 (6 s delay), then 3
                    // (9 s), then 4 (12 s). The fourth failure finds it above 3, clears the cached
                    // session ID so startSRRunnable logs in again, and resets it to 1 (3 s). A
                    // type 5 event always clears the session ID and resets the counter.
                    if (type == 5 || signalRFailedTryTimes > 3) {
                        AppBase.getInstance().sessionID = null; // 刷新sessionID
                        signalRFailedTryTimes = 1;
                    } else {
                        signalRFailedTryTimes++;
                    }

                    final int disMiniSeconds = signalRFailedTryTimes * 3 * 1000;
                    WebRTCUtil.log("try start SR delay " + disMiniSeconds / 1000 + " s.");
                    tryStartSignalR(disMiniSeconds);
                }

                if(type == 8){
                    if (callService != null){
                        callService.checkUpdateCamStatus();
                    }
                }
            }

            // Forwards to the full builder with an empty value, so failure texts for flashState
            // and recordState pick the "off"/"stop" variants.
            @Override
            public int sendPropertiesToViewer(String camID, String ViewerID, int cameraSelect, int recordState, String property, int setResult) {
                return sendAllPropertiesToViewer(camID, ViewerID, cameraSelect, recordState, property, setResult, "");
            }

            @Override
            public void sendMsgToViewer(final String toSendTo, String msg) {
                WebRTCUtil.sendMessageToViewer(SRManager,session_Callback,mCamID, toSendTo, msg);

                //浏览端拖动了进度,同步状态
                if(null != msg && msg.contains("syncVideoProgressByRemote")) {
                    int cameraSelect = 0;
                    try {
                        cameraSelect = Integer.parseInt(ApplicationBase.getInstance().getSharedPreferences("webcamsettings", 0)
                                .getString("camera_select", "0"));
                    }catch(Exception e){
                    }
                    int recordState = CoreParams.playButtonStateWithNoUILock() ? 1 : 0;
                    String property = "";
                    int setResult = msg.contains("\"viewStatus\":\"2\"") ? -1 : 1;
                    session_Callback.sendPropertiesToViewer(mCamID, toSendTo, cameraSelect, recordState, property, setResult);
                }
            }

            @Override
            public void sendAudioDataToService(byte[] datas) {
                if(callService!=null){
                    callService.sendAudioDataToService(datas);
                }
            }

            @Override
            public boolean needDetectAudio() {
                boolean needDetect = false;
                if(callService!=null){
                    needDetect = callService.needDetectAudio();
                }
                return needDetect;
            }

            @Override
            public void notifyServicePcNum(int num) {
                if(callService!=null){
                    callService.notifyServicePcNum(num);
                }
            }
        };
    }
    /**
     * Supplied to createPeerConnection so a peer manager can send signaling text through this
     * session's current hub connection.
     */
    public interface SendMSGToViewerCallBack {
        void sendMSGToViewer(String msg,String camID,String toSendTo);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        //开始信令连接
        WebRTCUtil.log("start signalR Connection");
        final int disMiniSeconds = 100;
        tryStartSignalR(disMiniSeconds);
        initWebRtcThread();
    }

    // 启动连接监控
    private void startSRMonitor() {
        cancelSRMonitor();

        if (SR_monitor_Timer == null) {
            SR_monitor_Timer = new Timer();
            lastConnectedTime = 0;

            SR_monitor_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isMonitorTrying) return;

                    isMonitorTrying = true;
                    try {
                        if (!signalRConnected) {
                            long currentTime = System.currentTimeMillis();
                            // 未连接超过3分钟，重新连接
                            if (currentTime - lastConnectedTime >= 180 * 1000) {
                                lastConnectedTime = currentTime;
                                WebRTCUtil.log("----start SR--in monitor--");
                                startSRRunnable.run();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        isMonitorTrying = false;
                    }
                }
            }, 300 * 1000, 300 * 1000); // 每300秒检查一次
        }
    }

    // 取消连接监控
    private void cancelSRMonitor() {
        if (SR_monitor_Timer != null) {
            try {
                SR_monitor_Timer.cancel();
                SR_monitor_Timer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int signalRFailedTryTimes = 1;
    private volatile boolean isMonitorTrying = false;
    private volatile long lastDoRegisterTime = 0;
    /**
     * Any earlier retry timer is replaced. The first attempt runs after the given delay and then
     * every 30 s until a "connected" state cancels the timer. lastDoRetryTime is reset so the
     * first attempt is not throttled.
     */
    private void tryStartSignalR(int disMiniSeconds){
        cancelTimer();
        if(SRTimer ==null) {
            SRTimer = new Timer();
            lastDoRetryTime = 0;
            SRTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    WebRTCUtil.log("----start SR----");
                    startSRRunnable.run();
                }
            }, disMiniSeconds, 30 * 1000);
        }
    }

    private void cancelTimer(){
        if(SRTimer !=null) {
            try {
                SRTimer.cancel();
                SRTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends RegisterCameras right away and then every 20 s until the server returns 0, which
     * cancels the timer. A missing or non-numeric folderID throws inside the task and is retried
     * on the next tick.
     */
    private void tryRegisterCams(){
        cancelRegisterCamTimer();
        if(RegisterTimer ==null) {
            RegisterTimer = new Timer();
            lastDoRegisterTime = 0;
            RegisterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {

                        if((System.currentTimeMillis()-lastDoRegisterTime) < 10*1000) {
                            lastDoRegisterTime = System.currentTimeMillis();
                            return;
                        }

                        WebRTCUtil.log("----register Cam timer execute----");
                        try {
                            String folderIDStr = SystemSettings.GetValueByKey("folderID");
                            // The folder ID is sent as a one-element long array wrapped in an
                            // Object array, so the hub method receives one array argument.
                            long[] folderIDs = {Long.parseLong(folderIDStr)};
                            int ret = WebRTCUtil.sendMessageToServer(SRManager,session_Callback,"RegisterCameras", new Object[]{folderIDs});
                            if(ret==0){
                                cancelRegisterCamTimer();
                            }
                        } catch (Exception e) {
                            WebRTCUtil.log("RegisterCameras :: -- call meet Exception "+e.getMessage());
                            e.printStackTrace();
                        }
                    }catch(Exception e){
                        //Do nothing
                    }
                }
            }, 1, 20 * 1000);
        }
    }

    private void cancelRegisterCamTimer(){
        if(RegisterTimer !=null) {
            WebRTCUtil.log(" ---cancel RegisterCam Timer---");
            RegisterTimer.cancel();
            RegisterTimer =null;
        }
    }
    private volatile boolean isRetrying = false;
    private volatile long lastDoRetryTime = 0;
    /**
     * Shared by the retry timer and the monitor. isRetrying drops overlapping runs. When a session
     * ID is cached, runs within 30 s of the previous one are skipped. An established connection is
     * left alone. Otherwise it logs in from stored credentials if needed, then replaces the hub
     * connection with one built from "sesID=<id>" plus queryStr.
     */
    Runnable startSRRunnable = new Runnable() {
        @Override
        public void run() {
            if(isRetrying){
                return;
            }
            isRetrying=true;

            try {
                // 如果sessionID有值, 且30秒内已经请求过一次, 则不再请求
                if (!TextUtils.isEmpty(AppBase.getInstance().sessionID) && (System.currentTimeMillis() - lastDoRetryTime) < 30 * 1000) {
                    isRetrying=false;
                    return;
                }
                lastDoRetryTime = System.currentTimeMillis();

                // The finally block below still clears isRetrying on this and every other early
                // return.
                if (signalRConnected) {
                    return;
                }

                if (TextUtils.isEmpty(AppBase.getInstance().sessionID)) {
                    // 从设置中获取user， pwd进行登陆
                    SystemSettings settings = new SystemSettings(mCtx);
                    String userInfo = settings.GetValue("KEEP_USER_PWD", 0L);
                    if (TextUtils.isEmpty(userInfo)) {
                        return;
                    }

                    // Stored credentials must split on "|" into exactly two parts; "a|b" logs in,
                    // while "a|b|c" or a value without "|" returns without trying.
                    String[] split = userInfo.split("\\|");
                    if (split.length != 2) {
                        WebRTCUtil.log("return startSRRunnable with nothing do, no user info!");
                        isRetrying=false;
                        return;
                    }

                    try {
                        String user = split[0];
                        String pwd = split[1];
                        // The login is expected to fill the shared session ID, which is read again
                        // below; if it stays empty the run ends and the timer tries again later.
                        ApplicationBase.getInstance().apiUtil.Login(true, user, pwd);
                    } catch (Exception e) {
                        WebRTCUtil.log(Objects.requireNonNull(e.getMessage()));
                        isRetrying=false;
                        return;
                    }
                }

                String sesID = AppBase.getInstance().sessionID;
                if (TextUtils.isEmpty(sesID)) {
                    WebRTCUtil.log("return startSRRunnable with SessionID null!");
                    isRetrying=false;
                    return;
                }

                String finalBaseUrl = "sesID=" + sesID;
                // The previous connection is stopped before its replacement is built so two hubs
                // never deliver into the same callback.
                if (SRManager != null) {
                    SRManager.stopConnection();
                    SRManager = null;
                }

                SRManager = new SignalRManager3(mCtx, baseUrl, finalBaseUrl + queryStr, hubName, session_Callback);
                WebRTCUtil.log(baseUrl + "sesID=***" + queryStr);
                // Registers the hub's NewMessage handler with three String arguments, matching the
                // three-part type 4 messages, before connecting.
                SRManager.registerLocalMethod("NewMessage", String.class, String.class, String.class);
                SRManager.beginConnection(30);

            }catch(Exception e){
                WebRTCUtil.log("---WS !!! startSR Runnable in error---"+e.getMessage());
            }finally {
                isRetrying=false;
            }
        }
    };

    /**
     * Reconnects at once with the current session ID on a new thread, bypassing the retry guard,
     * the 30-second throttle and the connected check; an empty session ID only logs and returns.
     */
    public void RefreshSignalRSessionID() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sesID = AppBase.getInstance().sessionID;
                usedSessionID = sesID;
                if (TextUtils.isEmpty(sesID)) {
                    WebRTCUtil.log("return startSRRunnable with SessionID null!");
                    isRetrying=false;
                    return;
                }

                String finalBaseUrl = "sesID=" + sesID;
                if (SRManager != null) {
                    SRManager.stopConnection();
                    SRManager = null;
                }

                SRManager = new SignalRManager3(mCtx, baseUrl, finalBaseUrl + queryStr, hubName, session_Callback);
                WebRTCUtil.log(baseUrl + "sesID=***" + queryStr);
                SRManager.registerLocalMethod("NewMessage", String.class, String.class, String.class);
                SRManager.beginConnection(30);
            }
        }).start();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // 开线程处理逻辑
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String folderIDStr = SystemSettings.GetValueByKey("folderID");
                    long[] folderIDs = {Long.parseLong(folderIDStr)};
                    int ret = WebRTCUtil.sendMessageToServer(SRManager,session_Callback,"UnRegisterCameras", new Object[]{folderIDs});
                    WebRTCUtil.log("UnRegisterCameras :: -- "+ret);
                } catch (Exception e) {
                    WebRTCUtil.log("UnRegisterCameras :: --error "+e.getMessage());
                    e.printStackTrace();
                }
                if(SRManager!=null){
                    SRManager.unRegisterLocalMethod("NewMessage");
                    SRManager.stopConnection();
                    WebRTCUtil.log("stop signalR Connection");
                    SRManager =null;
                }
            }
        }).start();
        cancelTimer();
        cancelSRMonitor();
        session_Callback=null;
        setAttachLayoutWindow(null);

        // Non-master managers are destroyed here; the master is destroyed once below, even when it
        // is also in the map.
        for(PCManager pcManager : pcManagerSets.values()){
            if(!pcManager.isMaster) {
                pcManager.destroy();
            }
        }
        pcManagerSets.clear();

        if(pcManagerMaster!=null){
            pcManagerMaster.destroy();
            pcManagerMaster = null;
        }

        WebRTCUtil.log("--CameraService onDestroy--");
        releaseWebRtcThread();
    }

    /**
     * Counts every admitted viewer, including ones whose peer connection has not reached
     * CONNECTED.
     */
    public int getViewNumReal(){
        if(pcManagerSets!=null && !pcManagerSets.isEmpty()){
            return pcManagerSets.size();
        }else{
            return 0;
        }
    }

    // PeerConnection状态在WebRTC工作线程中统计，返回上一次统计的结果
    public int getViewNum() {
        if (pcManagerSets == null || pcManagerSets.isEmpty()) {
            connectedNum = 0;
        } else {
            if (webRtcHandler != null) {
                webRtcHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        for (Map.Entry<String, PCManager> stringPCManagerEntry : pcManagerSets.entrySet()) {
                            PCManager pcManager = stringPCManagerEntry.getValue();
                            if (pcManager != null) {
                                PeerConnection peerConnection = pcManager.getPC();
                                if (peerConnection != null) {
                                    try {
                                        if (!peerConnection.isDisposed() && peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                                            count++;
                                        }
                                    } catch (Exception e) {
                                        WebRTCUtil.log("获取 PeerConnection 状态失败: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        connectedNum = count;
                    }
                });
            } else {
                // Without a worker thread, before onCreate or after onDestroy, the map size stands
                // in for the connected count.
                connectedNum = pcManagerSets.size();
            }
        }

        return connectedNum;
    }

    public void startAudio() {
        if (pcManagerMaster != null) {
            WebRTCUtil.log("startAudio()  ---> pcManagerMaster!=null");
            pcManagerMaster.startAudio();
        }
    }

    public void stopAudio() {
        if (pcManagerMaster != null) {
            pcManagerMaster.stopAudio();
        }
    }

    public void clearAbandonedPCs(){
        for(PCManager pcManager : pcManagerSets.values()){
            if(pcManager!=null) {
                pcManager.removeAbandoned();
            }
        }
    }

    /**
     * Sends the folder ID and camera state to the server. It returns -1 when folderID is missing
     * or non-numeric, or when sending throws.
     */
    public int updateCameraStatus(String camState){
        try {
            String folderIDStr = SystemSettings.GetValueByKey("folderID");
            long folderID =Long.parseLong(folderIDStr);
            int ret = WebRTCUtil.sendMessageToServer(SRManager,session_Callback,"UpdateCameraStatus", folderID,camState);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
        }

       return -1;
    }

    /**
     * Returns the send result, or -1 on an exception.
     */
    public int setLiveState(String state){
        try {
            int ret = WebRTCUtil.sendMessageToServer(SRManager,session_Callback,"SetSignalRProperty", state);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Property names for SetConnProperty; only the PlayLocal one is used in this class.
     */
    public static String SignalRPropertyField_LiveView = "PROP_LIVE_VIEW";
    public static String SignalRPropertyField_PlayLocal = "PROP_PLAY_LOCA";

    public int setHisPlaybackState(String state){
        try {
            int ret = WebRTCUtil.sendMessageToServer(SRManager,session_Callback,"SetConnProperty", SignalRPropertyField_PlayLocal,state);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Runs on a new thread. An empty value or one equal to the current value, ignoring case, is
     * ignored. Otherwise the value is stored and properties are broadcast with setResult 0, so
     * every viewer learns the new callable state.
     */
    public void setCallableStr(String callableStr) {
        final String callableStrFinal = callableStr;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(callableStrFinal) && !mCallableStr.equalsIgnoreCase(callableStrFinal)) {
                    mCallableStr = callableStrFinal;
                    try {
                        boolean recording = CoreParams.playButtonStateWithNoUILock();
                        int recordState = recording ? 1 : 0;
                        sendAllPropertiesToViewer("", "", mSettings.cameraSelect, recordState, "", 0, "");
                    } catch (Exception e) {
                       Utils.log("setCallableStr", e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Builds one "camproperty" message. setResult 0 or more fans it out to all viewers, and a
     * negative value sends it to ViewerID only. It always returns 0, and a JSON error becomes a
     * RuntimeException.
     */
    public int sendAllPropertiesToViewer(String camID, String ViewerID, int cameraSelect,int recordState, String property, int setResult, String value) {
        // 判断闪光灯状态，是否支持
        int flashState = CameraUtils.shouldFlashOn() ? 1 : 0;
        String flashStateDes = LocalResource.getInstance().GetString("flashlight_disabled_notsupport");
        // cameraSelect 1 marks flash as unavailable with the "not supported" text.
        if(cameraSelect == 1){
            flashState = -3;
        }

        // A flash that is merely off is also reported unavailable, with the "needs camera" text,
        // when the service says the camera need not run and recording is off.
        if(flashState==0 && callService!=null && callService.noNeedRunCam() && recordState!=1){
            flashStateDes = LocalResource.getInstance().GetString("flashlight_disabled_needcam");
            flashState = -3;
        }

        try {
            JSONObject msgToSend = new JSONObject();
            msgToSend.put("type","camproperty");
            String ver = PackageUtil.getVersion() + "." + PackageUtil.getVersionCode();
            msgToSend.put("ver",ver);
            msgToSend.put("clientType","android");

            //远程控制
            msgToSend.put("supportControl",  mSettings.support_set_property_remote ? "0" : "1"); // 0表示有权限; 1表示没权限
            if(!mSettings.support_set_property_remote){
                msgToSend.put("supportControlDes",  LocalResource.getInstance().GetString("remote_block_feature"));
            }

            //被叫状态
            if(property.equalsIgnoreCase("setCallableBySet") && setResult == -1){
                msgToSend.put("callable","0");
            }else {
                msgToSend.put("callable", mCallableStr);
            }

            // camSet lists Base64 "Rear" then "Front", and camSelect is an index into it.
            List<String> cameraArr = Arrays.asList(AndroidBase64Util.encodeStringToBase64("Rear"), AndroidBase64Util.encodeStringToBase64("Front"));
            msgToSend.put("camSet", new JSONArray(cameraArr));

            msgToSend.put("camSelect", cameraSelect + "");

            msgToSend.put("flashState", flashState + "");
            if(flashState == -3){
                msgToSend.put("flashStateDes", flashStateDes);
            }
            msgToSend.put("screenState", "-2");
            msgToSend.put("recordState", recordState + "");

            msgToSend.put("camState", "-2");

            msgToSend.put("his_direct", "-2");

            boolean isRecordState = property.equalsIgnoreCase("recordState");
            // The status sent to the server follows recordState; it is recomputed below only for a
            // successful recordState change.
            String cameraStatus = recordState == 1 ? "3" : "1";
            // 需要返回具体的数据
            if(setResult>=0) {
                if (mSettings.support_set_property_remote && !TextUtils.isEmpty(property)) {
                    msgToSend.put("setCamPropertyName", property);
                    msgToSend.put("setResult", setResult+"");
                    String desStr = LocalResource.getInstance().GetString("Failed_configure");
                    if (setResult == 0) {
                        if (property.equalsIgnoreCase("camSelect")) {
                            desStr = LocalResource.getInstance().GetString("camera_select_ok");
                        }
                        if (property.equalsIgnoreCase("flashState")) {
                            desStr = flashState == 1 ?
                                    LocalResource.getInstance().GetString("set_light_on_ok") :
                                    LocalResource.getInstance().GetString("set_light_off_ok");
                        }
                        if (property.equalsIgnoreCase("recordState")) {
                            if (recordState == 1) {
                                desStr = LocalResource.getInstance().GetString("set_rec_start_ok");
                                cameraStatus = "3";
                            } else {
                                desStr = LocalResource.getInstance().GetString("set_rec_stop_ok");
                                cameraStatus = "1";
                            }
                        }
                    } else if (setResult == 1) {
                        if (property.equalsIgnoreCase("camSelect")) {
                            desStr = LocalResource.getInstance().GetString("camera_select_failed");
                        }
                        if (property.equalsIgnoreCase("flashState")) {
                            desStr = value.equalsIgnoreCase("1") ?
                                    LocalResource.getInstance().GetString("set_light_on_failed") :
                                    LocalResource.getInstance().GetString("set_light_off_failed");
                        }
                        if (property.equalsIgnoreCase("recordState")) {
                            desStr = value.equalsIgnoreCase("1") ?
                                    LocalResource.getInstance().GetString("set_rec_start_failed") :
                                    LocalResource.getInstance().GetString("set_rec_stop_failed");
                            // A failed record change clears isRecordState before the message goes
                            // out.
                            isRecordState = false;
                        }
                    }
                    msgToSend.put("setDes", desStr);
                }

                sendPropertyMsgToAllViewers(camID, ViewerID, msgToSend.toString(), isRecordState, cameraStatus);
            }else {
                sendPropertyMsgToViewer(camID, ViewerID, msgToSend.toString(), isRecordState, cameraStatus);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return 0;
    }

    /**
     * Hub method arguments are sent in the order viewer ID, camera ID, message.
     */
    public void sendMsgToServer(String ViewerID, String camID, String msgToSend) {
        WebRTCUtil.sendMessageToServer(SRManager, session_Callback, "SendMessageToViewer", ViewerID, camID, msgToSend);
    }

    /**
     * Runs on its own thread. For a known viewer that is not playing live, callable "1" is
     * rewritten to "-3" with a history-playback explanation. Every call also sends
     * UpdateCameraStatus, so a fan-out to N viewers sends N status updates.
     */
    public void sendPropertyMsgToViewer(String CamID, final String ViewerID, final String msgToSend, boolean isRecordState, String cameraStatus) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = msgToSend;
                PCManager viewer = pcManagerSets.get(ViewerID);
                if (null != viewer && !viewer.isPlayWithLive()) {
                    try {
                        JSONObject info = new JSONObject(data);
                        if (info.has("callable")) {
                            String callableStr = info.getString("callable");
                            if ("1".equals(callableStr)) {
                                info.put("callable", "-3");
                                info.put("callableDes", LocalResource.getInstance().GetString("callableDis_in_history"));
                                data = info.toString();
                            }
                        }
                    } catch (JSONException exp) {
                        XLog.logINFOToFile("sendPropertyMsgToViewer", exp.getMessage());
                    }
                }

                updateCameraStatus(cameraStatus);
                WebRTCUtil.sendMessageToServer(SRManager, session_Callback, "SendMessageToViewer", CamID, ViewerID, data);
            }
        }).start();
    }

    /**
     * An empty camera ID falls back to mCamID. Each viewer gets the message with the same history
     * rewrite, and isRecordState is cleared after the first send. If the requesting viewer is not
     * in the map, it still gets the unmodified message.
     */
    private void sendPropertyMsgToAllViewers(String CamID,String ViewerID, String msgToSend, boolean isRecordState, String cameraStatus) {
        try {
            if(TextUtils.isEmpty(CamID)){
                CamID = mCamID;
            }

            boolean hasMyID = false;
            for (PCManager viewer : pcManagerSets.values()) {
                if(null != viewer) {
                    String data = msgToSend;
                    if (!viewer.isPlayWithLive()) {
                        try {
                            JSONObject info = new JSONObject(data);
                            if (info.has("callable")) {
                                String callableStr = info.getString("callable");
                                if ("1".equals(callableStr)) {
                                    info.put("callable", "-3");
                                    info.put("callableDes", LocalResource.getInstance().GetString("callableDis_in_history"));
                                    data = info.toString();
                                }
                            }
                        } catch (JSONException exp) {
                            XLog.logINFOToFile("sendPropertyMsgToViewer", exp.getMessage());
                        }
                    }

                    String modileID = viewer.getViewerID();
                    if(modileID.equalsIgnoreCase(ViewerID)){
                        hasMyID = true;
                    }
                    // The per-viewer rewrite runs again inside sendPropertyMsgToViewer; once
                    // callable is "-3" the second pass leaves it alone.
                    sendPropertyMsgToViewer(CamID,modileID,data, isRecordState, cameraStatus);
                    isRecordState = false;
                }
            }

            if(!hasMyID){
                sendPropertyMsgToViewer(CamID,ViewerID,msgToSend, isRecordState, cameraStatus);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks every viewer's manager to push its current local-playback state.
     */
    public void sendSyncLocalPlayStatesToAllViewers(){
        for (PCManager viewer : pcManagerSets.values()) {
            if(null != viewer) {
                viewer.syncLocalPlayNewStatesWhenOnLive();
            }
        }
    }


    /**
     * A new worker is created only when none exists or the old one has ended; getViewNum posts its
     * connection counts here.
     */
    private void initWebRtcThread() {
        if (null == webRtcHandlerThread || !webRtcHandlerThread.isAlive()) {
            webRtcHandlerThread = new HandlerThread("WebRTC-Worker-Thread");
            webRtcHandlerThread.start();
            webRtcHandler = new Handler(webRtcHandlerThread.getLooper());
        }
    }

    /**
     * quitSafely lets messages already due finish and then ends the looper. Clearing both
     * references makes getViewNum fall back to the map size.
     */
    private void releaseWebRtcThread() {
        if(null != webRtcHandlerThread) {
            // 安全停止线程
            webRtcHandlerThread.quitSafely();
            webRtcHandlerThread = null;
            webRtcHandler = null;
        }
    }
}
