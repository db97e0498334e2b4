/*
 * Keeps a SignalR hub connection to the signaling server open and answers each viewer's WebRTC
 * offer with a PCManager. The managers are held in the static pcManagerSets, keyed by viewer ID.
 * onCreate schedules startSRRunnable, which logs in if there is no session and then opens the
 * connection. The callback built by defineSignalRCallBack then handles connection state (type 2),
 * login outcomes (0, 1, 5, 7), status checks (8) and server messages (4). Type 4 messages have the
 * form camID<-:->viewerID<-:->json and drive offer/answer, ICE candidates, showing and hiding
 * video in the AttachLayoutWindow, and local-playback requests for thumbnails, timelines, speed
 * and play time. showedSets records which of three render slots each shown viewer occupies, and
 * onDestroy unregisters the cameras, stops the timers and destroys every manager.
 */
package dhq.service.webrtc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import dhq.cloudcamera.MobileWebCam;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.data.TimeSpan;
import dhq.detection.DetectionCoreSets;
import dhq.ffmpegwrapper;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.ui.AppBase;
import dhq.util.Utils;
import dhq.views.AttachLayoutWindow;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

import signalr.SR_PCM_Callback;
import signalr.SignalRManager3;
import signalr.SignalRManagerImp;

/**
 * A lifecycle observer that owns one signaling connection, its retry and monitor timers, and the
 * video views of the viewers it shows.
 */
@SuppressWarnings({"StringBufferReplaceableByString", "StringEquality"})
public class WebRTCSession implements DefaultLifecycleObserver {
	// Static, so it is shared by every instance. An entry is added when an SDP offer is accepted,
	// and entries leave through removeFromPCManagerSets or the clear() in onDestroy.
	public static ConcurrentHashMap<String, PCManager> pcManagerSets = new ConcurrentHashMap<>();//PCManager for streaming
	// Compared with getViewNum before an offer is accepted. With the value 3, an offer that
	// arrives while three peers were last counted as CONNECTED gets a "cammaxviewer" reply and no
	// manager.
	private final int maxConnectionNum = 3;
	// Passed to every PCManager, SignalRManager3 and SystemSettings that this class creates.
	private final Context mCtx;//Service
	private final String baseUrl;
	// Appended unchanged after "sesID=<session>" when each connection is built.
	private final String queryStr;
	private final String hubName;

	// Replaced on each start attempt. It is set to null after a login failure, an invalid session
	// or onDestroy, and calls through WebRTCUtil then receive null.
	private SignalRManagerImp SRManager = null;
	// Created in the constructor and reused for the first viewer whenever pcManagerSets is empty.
	// removeFromPCManagerSets only stops its local play and never destroys it; only onDestroy
	// destroys it.
	private PCManager pcManagerMaster = null;
	// SRTimer retries the connection every 30 s until a "connected" state cancels it.
	// SR_monitor_Timer rechecks every 5 minutes while the connection is down.
	private Timer SRTimer = null, SR_monitor_Timer = null;
	// Written only by type 2 state messages and read by the monitor timer to decide whether to
	// restart.
	private boolean signalRConnected = false;

	public final SendMsgToServiceCallBack callService;
	private AttachLayoutWindow attachLayoutWindow = null;

	// Maps a viewer ID to the tag of the outer RelativeLayout slot ("rtc_view1_outer" to
	// "rtc_view3_outer"). The renderer inside the slot carries the same tag without "_outer".
	private ConcurrentHashMap<String, String> showedSets = new ConcurrentHashMap<>();//RelativeLayout TAG holder

	// Camera ID taken from the most recent SDP offer. It is the sender used by the callback's
	// sendMsgToViewer and the default in sendMsgToAllViewers.
	private String mCamID = "";

	public WebRTCSession(Context ctx, String baseUrl, String queryStr, String hubName, SendMsgToServiceCallBack callService,
	                     int tag) {
		this.mCtx = ctx;
		this.baseUrl = baseUrl;
		this.queryStr = queryStr;
		this.hubName = hubName;
		this.callService = callService;
		// The callback is built before the master PCManager because the manager receives it in its
		// constructor.
		signalR_PCM_Callback = defineSignalRCallBack();
		// The field starts as null, so the master manager is always created here, with the
		// caller's tag and no viewer ID yet.
		if (pcManagerMaster == null) {
			pcManagerMaster = new PCManager(ctx, tag, signalR_PCM_Callback, true, "");
		}
	}

	@SuppressWarnings("unused")
	public static int getCalledNum() {
		int calledNum = 0;
		for (String ViewerID : pcManagerSets.keySet()) {
			PCManager er = getPcManagerByID(ViewerID);
			if (er != null) {
				if (er.getStreams() != null) {
					if (er.isCalled()) {
						calledNum++;
					}
				}
			}
		}//for
		return calledNum;
	}

	// Returns the map itself, not a copy, so changes made by callers affect this session.
	public ConcurrentHashMap<String, String> showedSets() {
		return showedSets;
	}

	public static void removeFromPCManagerSets(String viewerID) {
		// Live data is switched off before the entry is removed. A non-master manager is then
		// destroyed, while the master only stops local play so it can serve the next viewer.
		PCManager PC_ER = pcManagerSets.get(viewerID);
		if (PC_ER != null) {
			PC_ER.setSendLiveData(false);
			pcManagerSets.remove(viewerID);
			if (PC_ER.isMaster == false) {
				PC_ER.destroy();
			} else {
				PC_ER.stoppedLocalPlay();
			}
		}
	}

	public static PCManager getPcManagerByID(String er) {
		// Returns null when the map is null or holds no manager for the ID.
		if (pcManagerSets != null) {
			return pcManagerSets.get(er);
		}
		return null;
	}

	public void putInShowedSets(final String viewerID, final String renderID) {
		// Records the slot and then does two things. When the map holds one entry after the put,
		// it sets keep-screen-on on the UI thread. It always unmutes the viewer's speaker.
		showedSets.put(viewerID, renderID);
		try {
			if (showedSets.size() == 1) {
				if (callService != null) {
					final Activity mActivity = callService.getUIHandler();
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		PCManager PC_MGR = pcManagerSets.get(viewerID);
		if (PC_MGR != null) {
			PC_MGR.setSpeakerMute(false);
		}
	}

	public void removeFromShowedSets(final String viewerID) {
		// Only removing the last shown viewer clears keep-screen-on and mutes that viewer's
		// speaker. While other viewers remain shown, nothing is muted.
		showedSets.remove(viewerID);
		try {
			if (showedSets.size() == 0) {
				if (callService != null) {
					final Activity mActivity = callService.getUIHandler();
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
					}
				}
				PCManager PC_MGR = pcManagerSets.get(viewerID);
				if (PC_MGR != null) {
					PC_MGR.setSpeakerMute(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Returns the slot the viewer already holds, or else the first free one in the order view1,
	// view2, view3. For example, with view1 and view3 taken it returns "rtc_view2_outer". When all
	// three are taken it returns an empty string, and the caller then shows nothing.
	private String getNotShowedRenderTag(String viewerID) {
		String tag_out = "";
		if (showedSets().containsKey(viewerID)) {
			return showedSets().get(viewerID);
		}
		Collection<String> showedRenders = showedSets().values();
		if (showedRenders.contains("rtc_view1_outer") == false) {
			tag_out = "rtc_view1_outer";
		} else if (showedRenders.contains("rtc_view2_outer") == false) {
			tag_out = "rtc_view2_outer";
		} else if (showedRenders.contains("rtc_view3_outer") == false) {
			tag_out = "rtc_view3_outer";
		}
		return tag_out;
	}

	public void setAttachLayoutWindow(AttachLayoutWindow window) {
		// With null, every shown viewer is torn down: its video track is disabled, its renderer is
		// released and removed, its slot is hidden, and it leaves showedSets. After that the
		// window is dropped. With a window, the window is stored and a synthetic "call" message is
		// replayed for each manager still marked called, so the views that were shown come back.
		try {
			if (window == null) {
				for (String ViewerID : showedSets().keySet()) {
					String Tags = showedSets().get(ViewerID);
					if (TextUtils.isEmpty(Tags) == false) {
						if (this.attachLayoutWindow != null) {
							RelativeLayout relativeLayout = this.attachLayoutWindow.findViewWithTag(Tags);
							// The renderer tag is the slot tag without "_outer", matching the tag
							// set in the call handler.
							SurfaceViewRenderer render = this.attachLayoutWindow.findViewWithTag(Tags.replace("_outer", ""));
							PCManager er = getPcManagerByID(ViewerID);
							if (er != null) {
								List<VideoTrack> videoTracks = er.getStreams().videoTracks;
								if (videoTracks.size() > 0) {
									VideoTrack videoTrack = videoTracks.get(0);
									if (videoTrack != null) {
										videoTrack.setEnabled(false);
										WebRTCUtil.log("remove setAttachLayoutWindow, videoTrack --> remove Sink " + Tags);
										if (render != null) {
											render.pauseVideo();
											render.clearImage();
											render.release();
											videoTrack.removeSink(render);
											relativeLayout.removeAllViews();
											render.setVisibility(View.GONE);
											relativeLayout.setVisibility(View.GONE);
										} else {//p2t
											relativeLayout.removeAllViews();
											relativeLayout.setVisibility(View.GONE);
											try {
												if (callService != null) {
													Activity activity = callService.getUIHandler();
													if (activity != null) {
														((MobileWebCam) activity).reClearRightCallContent(videoTrack);
													}
												}
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									} else if (render != null) {//videoTrack==null
										render.release();
									}
								} else if (render != null) {
									render.release();
								}
							}//PC MGR!=null
							// Removal happens while iterating keySet; ConcurrentHashMap iterators
							// tolerate this without throwing.
							removeFromShowedSets(ViewerID);
						}
					}//Tags!=null
				}//for
				this.attachLayoutWindow = null;
			} else {
				this.attachLayoutWindow = window;
				//Call other held cams
				for (String ViewerID : pcManagerSets.keySet()) {
					PCManager er = getPcManagerByID(ViewerID);
					if (er != null) {
						if (er.getStreams() != null) {
							if (er.isCalled()) {
								// The message built here has the same shape as a server message,
								// camID<-:->viewerID<-:->:"call", so it matches the ":\"call\""
								// check in the type 4 handler.
								signalR_PCM_Callback.messageReceived(4,
										er.cameraID() + "<-:->" + ViewerID + "<-:->:\"call\"");
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			WebRTCUtil.log("setAttachLayoutWindow meet error" + ex.getMessage());
		}
	}

	public void setFfmpegWrapper(ffmpegwrapper outWs) {
		if (pcManagerMaster != null) {
			pcManagerMaster.setFfmpegWrapper(outWs);
		}
	}

	public int getAudioRecorderState() {
		// Returns the master manager's audio recorder state, or 1 when there is no master or the
		// call throws.
		try {
			if (pcManagerMaster != null) {
				return pcManagerMaster.getADMRecorderState();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 1;
	}

	public SR_PCM_Callback defineSignalRCallBack() {
		// Every type and message check is a separate if, not an else chain, so one type 4 message
		// can run several handlers in order. Only SetDirectPlayerState, GetTimeLine and the
		// max-viewer reply return early.
		return new SR_PCM_Callback() {
			@SuppressWarnings({"RegExpRedundantEscape", "unused"})
			public void messageReceived(Integer type, String message) {
				// Every state other than "connected" marks the link down and restarts the 5-minute
				// monitor. "closed" also stops camera registration and schedules a reconnect after
				// 100 ms.
				if (type == 2) {//2: connection state changed
					//"Connecting", "Connected", "Reconnecting", "Disconnected","Closed"
					if (!message.equalsIgnoreCase("connected")) {
						signalRConnected = false;
						startSRMonitor();
					}
					if (message.equalsIgnoreCase("connecting")) {//Connecting
						signalRConnected = false;
						WebRTCUtil.log("SignalR state change:: connecting");
					}
					if (message.equalsIgnoreCase("reconnecting")) {//Reconnecting
						signalRConnected = false;
						WebRTCUtil.log("SignalR state change:: reconnecting");
					}
					if (message.equalsIgnoreCase("connected")) {//signalR連線成功
						signalRConnected = true;
						WebRTCUtil.log("SignalR state change:: connected");
						WebRTCUtil.log("SignalR state change:: connected -- cancel timer");
						// On connect, the failure counter is reset and both timers are cancelled.
						// The callback then calls itself with type 7, which starts camera
						// registration.
						resetSignalFailedRTryTimes();
						cancelTimer();
						cancelSRMonitor();
						signalR_PCM_Callback.messageReceived(7, "Done Connecting!");
					}
					if (message.equalsIgnoreCase("disconnected")) {//Disconnected
						signalRConnected = false;
						WebRTCUtil.log("SignalR state change:: disconnected");
					}
					if (message.equalsIgnoreCase("closed")) {//Closed
						signalRConnected = false;
						WebRTCUtil.log("SignalR state change:: closed");
						cancelRegisterCamTimer();
						tryStartSignalR(100);//重新連線
					}
				}//2
				//0/7
				if (type == 0 || type == 7) {//登入後連上SignalR連線
					// tryRegisterCams schedules only when no registration timer exists, so
					// repeated type 0 or 7 messages do not stack timers.
					tryRegisterCams();
				}
				//5/1
				if (type == 5 || type == 1) {
					// The logs identify type 5 as an invalid session and type 1 as a failed logon.
					// The old manager is stopped before a retry is scheduled.
					if (SRManager != null) {
						SRManager.stopConnection();
						if (type == 5) {
							WebRTCUtil.log("stop signalR Connection by SessionInvalid");
						} else {
							WebRTCUtil.log("stop signalR Connection by logonFailed :: " + message);
						}
						SRManager = null;
					}

					if (type != 5) {
						// The counter starts at 1. Logon failures raise it to 2, 3 and 4, giving
						// delays of 6000, 9000 and 12000 ms. The next failure finds 4 > 3, clears
						// the session and resets it to 1, for a 3000 ms delay. Clearing sessionID
						// makes startSRRunnable log in again with the stored account.
						if (signalRFailedTryTimes <= MAX_SignalR_Try_Num) {
							signalRFailedTryTimes += 1;
						} else {
							AppBase.getInstance().sessionID = null;
							resetSignalFailedRTryTimes();
						}
					} else {//session invalid
						// An invalid session always forces a fresh login, with the counter reset
						// to 1 and a retry after 3000 ms.
						AppBase.getInstance().sessionID = null;
						resetSignalFailedRTryTimes();
					}
					// tryStartSignalR cancels any pending retry timer first, so only the newest
					// delay applies.
					tryStartSignalR(signalRFailedTryTimes * 3000);
				}//5 || 1
				//8
				if (type == 8) {
					if (callService != null) {
						callService.checkUpdateCamStatus();
					}
				}
				//4: message from server
				if (type == 4) {
					WebRTCUtil.log("Receive server MSG:: " + message);
					// Messages are "camID<-:->viewerID<-:->json"
					if (message.contains("\"sdp\":") || message.contains("\"sdp\" :")) {
						final String cams[] = message.split("<-:->");
						final String camID = cams[0];
						mCamID = camID;
						final String viewerID = cams[1];
						final String jsonStr = cams[2];
						WebRTCUtil.log("Receive MSG:: " + jsonStr);
						PCManager PC_MGR;
						final SessionDescription sdp_answer;
						// The first viewer, when the map is empty, gets the master manager with
						// its viewer ID updated. Any later viewer gets a new non-master manager
						// with tag 0.
						if (!pcManagerSets.isEmpty()) {
							PC_MGR = new PCManager(mCtx, 0, signalR_PCM_Callback, false, viewerID);
						} else {
							if (pcManagerMaster == null) {
								pcManagerMaster = new PCManager(mCtx, 0, signalR_PCM_Callback, true, viewerID);
							}
							pcManagerMaster.setViewerID(viewerID);
							PC_MGR = pcManagerMaster;
						}
						// getViewNum returns the count from its previous background run. When the
						// limit is hit, the viewer is told, a new non-master manager is destroyed,
						// and nothing is added to the map.
						if (getViewNum() >= maxConnectionNum) {//max connection num
							JSONObject maxViewJSON = new JSONObject();
							try {
								maxViewJSON.put("type", "cammaxviewer");
								maxViewJSON.put("viewercount", getViewNum());
								maxViewJSON.put("maxviewercount", maxConnectionNum);
								WebRTCUtil.sendMessageToViewer(SRManager, signalR_PCM_Callback, camID, viewerID, maxViewJSON.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (PC_MGR.isMaster == false) {
								PC_MGR.destroy();
							}
							return;
						}

						pcManagerSets.put(viewerID, PC_MGR);
						// The service is told the new manager count only while the camera is not
						// running.
						if (!CoreParams.CameraIsRunning) {
							notifyServicePcNum(pcManagerSets.size());
						}
						WebRTCUtil.log("new pcManagerSets num-- " + pcManagerSets.size());

						// Any peer connection left in this manager is removed before a new one is
						// created for the offer.
						if (PC_MGR.getPC() != null) {
							PC_MGR.removePC();
						}

						// Messages this peer connection needs to send are routed back to the
						// viewer through the current SRManager.
						final PeerConnection peerConnect1 = PC_MGR.createPeerConnection(viewerID, camID, new SignalRWebRTCSession.SendMSGToViewerCallBack() {
							@Override
							public void sendMSGToViewer(String cameraID, String viewID, String message) {
								WebRTCUtil.sendMessageToViewer(SRManager, signalR_PCM_Callback, cameraID, viewID, message);
							}
						});
						if (peerConnect1 != null) {
							PC_MGR.storePC(viewerID, camID, peerConnect1);
							try {
								final JSONObject jsonObject = new JSONObject(jsonStr);
								// The viewer's SDP is wrapped as an OFFER despite the variable
								// name, and doAnswer produces and sends the reply through
								// SRManager.
								sdp_answer = new SessionDescription(SessionDescription.Type.OFFER, jsonObject.getString("sdp"));
								PC_MGR.doAnswer(peerConnect1, sdp_answer, camID, viewerID, SRManager);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}//sdp

					// ICE candidate. The JSON carries "id" as the media stream ID, "label" as the
					// m-line index in string form, and "candidate" as the SDP line. A candidate is
					// dropped when no manager exists for the viewer or the manager has no peer
					// connection yet.
					if (message.contains("\"candidate\":") || message.contains("\"candidate\" :")) {
						final String[] cams = message.split("<-:->");
						final String viewerID = cams[1];
						final String jsonStr = cams[2];
						WebRTCUtil.log("Receive MSG:: " + jsonStr);
						PCManager PC_MGR = pcManagerSets.get(viewerID);
						if (PC_MGR != null) {
							try {
								final JSONObject jsonObject = new JSONObject(jsonStr);
								IceCandidate candidate;
								PeerConnection peerConnect1 = PC_MGR.getPC();
								if (peerConnect1 != null) {
									candidate = new IceCandidate(jsonObject.getString("id"), Integer.parseInt(jsonObject.getString("label")), jsonObject.getString("candidate"));
									peerConnect1.addIceCandidate(candidate);
								}
							} catch (final JSONException e) {
								e.printStackTrace();
								WebRTCUtil.logE(e.getMessage());
							} catch (final Exception ex) {
								ex.printStackTrace();
								WebRTCUtil.logE(ex.getMessage());
							}
						}
					}//candidate

					if (message.contains(":\"call\"") || message.contains(": \"call\"")) {

						// "call" from a viewer. The arrival time is recorded and the manager is
						// marked called and unmuted. Then, on the UI thread, the first video track
						// is enabled and shown in a free slot through a new SurfaceViewRenderer.
						DetectionCoreSets.setNewWRArriveTime(System.currentTimeMillis(), 1);
						final String cams[] = message.split("<-:->");
						final String cameraId = cams[0];
						final String viewerId = cams[1];
						WebRTCUtil.log("Receive MSG in handler:: " + message);
						PCManager PC_MGR = pcManagerSets.get(viewerId);
						if (PC_MGR != null) {
							PC_MGR.setStreamsIsCalled(true);
							final MediaStream mediaStream = PC_MGR.getStreams();
							if (mediaStream != null) {
								PC_MGR.setSpeakerMute(false);
								if (callService != null) {
									final Activity mActivity = callService.getUIHandler();
									if (mActivity != null) {
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												List<VideoTrack> videoTracks = mediaStream.videoTracks;
												if (videoTracks.size() > 0) {
													VideoTrack videoTrack = videoTracks.get(0);
													if (videoTrack != null) {
														videoTrack.setEnabled(true);
														// When all three slots are taken, Tags is empty and
														// nothing is rendered, but the track stays enabled
														// and the manager stays marked called.
														String Tags = getNotShowedRenderTag(viewerId);
														WebRTCUtil.log("call videoTrack --> addSink " + Tags + " camID= " + cameraId + " attachLayoutWindow!=null ==" + (attachLayoutWindow != null));
														if (TextUtils.isEmpty(Tags) == false) {
															if (attachLayoutWindow != null) {
																RelativeLayout Rl = attachLayoutWindow.findViewWithTag(Tags);
																SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(mActivity);
																surfaceViewRenderer.setTag(Tags.replace("_outer", ""));
																surfaceViewRenderer.setEnableHardwareScaler(true);
																Rl.setVisibility(View.VISIBLE);
																surfaceViewRenderer.setVisibility(View.VISIBLE);
																try {
																	WebRTCUtil.log("surfaceViewRenderer.init");
																	// The renderer shares the manager's EGL context. An
																	// init failure is only logged, and the sink is still
																	// attached afterwards.
																	surfaceViewRenderer.init(PC_MGR.mRootEglBase.getEglBaseContext(), null);
																} catch (Exception ex) {
																	WebRTCUtil.log("surfaceViewRenderer.init  " + ex.getMessage());
																	ex.printStackTrace();
																}
																videoTrack.addSink(surfaceViewRenderer);
																Rl.addView(surfaceViewRenderer);

																// The slot carries the viewer ID as its content
																// description, and showedSets records the slot
																// before the activity repositions the views.
																Rl.setContentDescription(viewerId);
																WebRTCSession.this.putInShowedSets(viewerId, Tags);
																((MobileWebCam) mActivity).resetPositionToRight(viewerId, Tags);
															}
														}
													}//videoTrack != null
												}//videoTracks.size() > 0
											}
										});
									}
								}
							} else {
								WebRTCUtil.log("call but mediaStream == null");
							}
						} else {
							WebRTCUtil.log("call but pcManagerInner == null");
						}
					}
					// hangup or pause. Only the compact form :"hangup" clears the called flag, so
					// a paused viewer stays called and is shown again when a window is attached.
					// On the UI thread, the track is disabled and the renderer and slot are
					// released.
					if (message.contains(":\"hangup\"") || message.contains(":\"pause\"") || message.contains(": \"hangup\"") || message.contains(": \"pause\"")) {
						final String cams[] = message.split("<-:->");
						final String viewerId = cams[1];
						WebRTCUtil.log("Receive MSG in handler:: " + message);
						final PCManager pcManagerInner = pcManagerSets.get(viewerId);
						if (pcManagerInner != null) {
							if (message.contains(":\"hangup\"")) {
								pcManagerInner.setStreamsIsCalled(false);
							}
							final MediaStream mediaStream = pcManagerInner.getStreams();
							if (mediaStream != null) {
								if (callService != null) {
									final Activity mActivity = callService.getUIHandler();
									if (mActivity != null) {
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												List<VideoTrack> videoTracks = mediaStream.videoTracks;
												if (videoTracks.size() > 0) {
													VideoTrack videoTrack = videoTracks.get(0);
													if (videoTrack != null) {
														videoTrack.setEnabled(false);
														String Tags = showedSets().get(viewerId);
														WebRTCUtil.log("videoTrack --> remove Sink " + Tags);
														if (TextUtils.isEmpty(Tags) == false) {
															if (attachLayoutWindow != null) {
																RelativeLayout relativeLayout = attachLayoutWindow.findViewWithTag(Tags);
																SurfaceViewRenderer render = attachLayoutWindow.findViewWithTag(Tags.replace("_outer", ""));
																// A SurfaceViewRenderer in the slot means a video
																// view; it is detached and released, and the slot is
																// freed in showedSets.
																if (render != null) {
																	videoTrack.removeSink(render);
																	render.pauseVideo();
																	render.clearImage();
																	render.release();
																	render.setVisibility(View.GONE);
																	relativeLayout.removeAllViews();
																	relativeLayout.setVisibility(View.GONE);
																	removeFromShowedSets(viewerId);
																} else {//p2t
																	try {
																		// Without a renderer, the slot is only freed when
																		// its first child is tagged "GlPreview". In that
																		// case the activity puts the local preview back into
																		// the slot.
																		View View1 = relativeLayout.getChildAt(0);
																		if (View1 != null) {
																			if (View1.getTag().equals("GlPreview")) {
																				removeFromShowedSets(viewerId);
																				((MobileWebCam) mActivity).reAddLocalPreViewToRight(videoTrack, relativeLayout);
																			}
																		}
																	} catch (Exception ex) {
																		ex.printStackTrace();
																	}
																}
															}
														}
													}//videoTrack != null
												}//videoTracks.size() > 0
											}
										});
									}
								}
							}
						} else {
							WebRTCUtil.log("hangup but pcManagerInner == null");
						}
					}//:\"hangup\" || :\"pause\"
					// setCamProperty. The "property" and "status" strings are forwarded to the
					// service with the camera and viewer IDs. Parse or cast errors are written to
					// the log file.
					if (message.contains("\"type\":\"setCamProperty\"") || message.contains("\"type\" : \"setCamProperty\"")) {//cam property set

						final String[] strings = message.split("<-:->");
						final String cameraID = strings[0];
						final String viewID = strings[1];
						final String newMsg = strings[2];
						if (TextUtils.isEmpty(newMsg) == false) {
							try {
								final JSONObject jsonObject = new JSONObject(newMsg);
								final String property = (String) jsonObject.get("property");
								final String status = (String) jsonObject.get("status");

								if (callService != null) {
									callService.setProperty(property, status, cameraID, viewID);
								}
							} catch (Exception e) {
								e.printStackTrace();
								XLog.logINFOToFile("setProperty-", e.getMessage());
							}
						}
					}

					if ((message.contains("\"type\":\"GetCameraThumbnail\"") || message.contains("\"type\" : \"GetCameraThumbnail\""))) {
						WebRTCUtil.log("GetCameraThumbnail --- " + message);
						// Thumbnail requests are queued. The handleThumb flag lets only one worker
						// thread start, and that worker drains the queue.
						handleThumbsQueue.offer(message);

						if (handleThumb == false && handleThumbsQueue.size() > 0) {
							handleThumb = true;
							new Thread(
									new Runnable() {
										@Override
										public void run() {
											while (handleThumbsQueue.size() > 0) {
												String dd = handleThumbsQueue.poll();
												try {
													final String[] strings = dd.split("<-:->");
													final String cameraID = strings[0];
													final String viewID = strings[1];
													final String newMsg = strings[2];
													final JSONObject receivedObj = new JSONObject(newMsg);
													final JSONObject returnObj = new JSONObject();

													// Each thumbnail reply is sent with isend "False".
													// After the list, a closing reply is sent with isend
													// "True", empty content and time, clientToken
													// "False", and width and height "0".
													returnObj.put("isend", "False");

													returnObj.put("type", receivedObj.get("type"));
													returnObj.put("clientToken", receivedObj.get("clientToken"));
													returnObj.put("width", receivedObj.get("width"));
													returnObj.put("height", receivedObj.get("height"));
													returnObj.put("ReturnSets", receivedObj.get("ReturnSets"));
													String[] neededPlayFiles = null;
													// ReturnSets "-1" means two things. A copy with
													// ReturnSets "1" is queued for the CameraDate
													// thumbnail itself, and the minute recordings from
													// CameraDate to one hour later, in local time, are
													// listed.
													if (receivedObj.get("ReturnSets").equals("-1")) {
														// Queue the single-thumbnail request, then list every recorded minute of the following hour
														JSONObject singleObj = new JSONObject(newMsg);
														singleObj.put("ReturnSets", "1");
														String newDD = cameraID + "<-:->" + viewID + "<-:->" + singleObj.toString();
														handleThumbsQueue.offer(newDD);

														String startTimeStr = (String) receivedObj.get("CameraDate");
														Date startTimeLocal = StringUtil.UTCToLocalDate(StringUtil.StrToDateWithJsonFormat(startTimeStr));
														Calendar instant = Calendar.getInstance();
														instant.setTime(startTimeLocal);
														instant.add(Calendar.HOUR_OF_DAY, 1);
														String[] recordedFiles = LocalPlayUtils.getRecordedFiles(startTimeLocal, instant.getTime(), "mins");
														if (recordedFiles != null && recordedFiles.length >= 1) {
															Map<String, String> allUsefulMoreThanOneMinuteDateTimeSets = new HashMap<>();

															for (String onlyTime : recordedFiles) {
																Date StartDate = StringUtil.LocalDateToUTC(LocalPlayUtils.dateMinFormat.parse(onlyTime));
																Calendar instantEnd = Calendar.getInstance();
																instantEnd.setTime(StartDate);
																instantEnd.add(Calendar.SECOND, 59);
																Date EndDate = instantEnd.getTime();

																// Start and start+59 s fall in the same minute, so
																// key2 always equals key. Each recorded minute
																// therefore adds only its :00 timestamp, in
																// "MM/dd/yyyy HH:mm:ss.0000000" form.
																String key = StringUtil.DateToStrWithFormat(StartDate, "MM/dd/yyyy HH:mm");
																String start = StringUtil.DateToStrWithFormat(StartDate, "MM/dd/yyyy HH:mm:ss.0000000");
																if (allUsefulMoreThanOneMinuteDateTimeSets.containsKey(key) == false) {
																	allUsefulMoreThanOneMinuteDateTimeSets.put(key, start);
																}

																String key2 = StringUtil.DateToStrWithFormat(EndDate, "MM/dd/yyyy HH:mm");
																String end = StringUtil.DateToStrWithFormat(EndDate, "MM/dd/yyyy HH:mm:ss.0000000");
																if (allUsefulMoreThanOneMinuteDateTimeSets.containsKey(key2) == false) {
																	allUsefulMoreThanOneMinuteDateTimeSets.put(key2, end);
																}
															}

															neededPlayFiles = allUsefulMoreThanOneMinuteDateTimeSets.values().toArray(new String[0]);
														} else {
															// With no recordings in the hour, the list is empty
															// and only the closing reply is sent.
															neededPlayFiles = new String[0];
														}
													} //Return Sets==-1

													else {
														neededPlayFiles = new String[1];
														neededPlayFiles[0] = (String) receivedObj.get("CameraDate");
													}

													if (neededPlayFiles.length > 1) {
														// The strings are sorted as text. With the
														// MM/dd/yyyy HH:mm layout, this puts the minutes of
														// one day in time order.
														Arrays.sort(neededPlayFiles);
													}

													int queueSize = neededPlayFiles.length;
													for (int i = 0; i < queueSize; i++) {
														String date = null;
														Date needDate = null;
														Date needUTCDate = null;
														try {
															date = neededPlayFiles[i];
															needDate = StringUtil.StrToDateWithJsonFormat(date);
														} catch (Exception ex) {
															ex.printStackTrace();
															WebRTCUtil.log(ex.getMessage());
															continue;
														}
														try {
															// For a "-1" request each reply carries its own
															// minute as CameraDate; otherwise the requested
															// CameraDate is echoed.
															if (receivedObj.get("ReturnSets").equals("-1")) {
																returnObj.put("CameraDate", date);
															} else {
																returnObj.put("CameraDate", receivedObj.get("CameraDate"));
															}
															// UTCToLocalDate turns the requested UTC time into
															// the local time that names the thumbnail folder and
															// file.
															needUTCDate = StringUtil.UTCToLocalDate(needDate);
														} catch (Exception ex) {
															ex.printStackTrace();
															WebRTCUtil.log(ex.getMessage());
															continue;
														}

														String timeUTC = "";
														try {
															// After formatting, the split at "_" gives the
															// folder part "yyyy-MM-dd-HH" and the minute. For
															// example, local time 14:07 gives a folder name
															// ending "-14" and the file name "07.jpg".
															// findClosestFile then picks the nearest image in
															// that folder.
															SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm", Locale.US);
															String dateTimeStr = sdf.format(needUTCDate);
															String[] dtStrs = dateTimeStr.split("_");

															String timeStrUTC = dtStrs[1] + ".jpg";
															String thumbFolderPath = PathUtil.GetTemporaryFolder("thumb");
															String matchedFolder = thumbFolderPath + dtStrs[0];
															String matchedFileName = LocalPlayUtils.findClosestFile(matchedFolder, timeStrUTC);
															String base64 = LocalPlayUtils.encodeImageToBase64(matchedFileName);
															// The reported time is the requested UTC time, not
															// the time of the local file that was found.
															timeUTC = StringUtil.DateToStr(needDate);
															JSONObject thumbnailInfo = new JSONObject();
															thumbnailInfo.put("content", base64);
															thumbnailInfo.put("time", timeUTC);
															returnObj.put("thumbnailInfo", thumbnailInfo);
															WebRTCUtil.sendMessageToViewer(SRManager, signalR_PCM_Callback, cameraID, viewID, returnObj.toString());
														} catch (Exception ex) {
															ex.printStackTrace();
															WebRTCUtil.log(ex.getMessage());
														}
													} //neededPlayServerFiles.size()
													returnObj.put("clientToken", "False");
													returnObj.put("isend", "True");
													returnObj.put("width", "0");
													returnObj.put("height", "0");

													JSONObject thumbnailInfo = new JSONObject();
													thumbnailInfo.put("content", "");
													thumbnailInfo.put("time", "");
													returnObj.put("thumbnailInfo", thumbnailInfo);
													WebRTCUtil.sendMessageToViewer(SRManager, signalR_PCM_Callback, cameraID, viewID, returnObj.toString());

												} catch (Exception e) {
													WebRTCUtil.log(e.getMessage());
												}
												try {
													// The worker waits 1 s once the queue is empty, so
													// requests that arrive in that second are handled by
													// the same thread before it exits.
													if (handleThumbsQueue.size() == 0) {
														Thread.sleep(1000);
													}
												} catch (InterruptedException ex) {
													ex.printStackTrace();
												}
											}
											// Cleared after the loop, so the next request starts a
											// new worker.
											handleThumb = false;
										}
									}
							).start();
						}
					}


					if ((message.contains("\"type\":\"SetDirectPlayerState\"") || message.contains("\"type\" : \"SetDirectPlayerState\""))) {
						// SetDirectPlayerState. The state "0" pauses this viewer's local playback,
						// and any other value resumes it. A viewer with no manager causes an
						// exception that is caught and logged. The return skips all later checks.
						WebRTCUtil.log("SetDirectPlayerState --- " + message);
						try {
							final String[] strings = message.split("<-:->");
							final String cameraID = strings[0];
							final String viewID = strings[1];
							final String newMsg = strings[2];
							final JSONObject receivedObj = new JSONObject(newMsg);
							final JSONObject returnObj = new JSONObject();

							String state = (String) receivedObj.get("state");
							if (state.equalsIgnoreCase("0")) {
								pcManagerSets.get(viewID).pauseLocalPlay();
							} else {
								pcManagerSets.get(viewID).resumeLocalPlay();
							}
						} catch (Exception e) {
							WebRTCUtil.log(e.getMessage());
						}
						return;
					}//SetDirectPlayerState
					if ((message.contains("\"type\":\"GetTimeLine\"") || message.contains("\"type\" : \"GetTimeLine\""))) {
						// GetTimeLine builds a "time" array of {startTime, endTime} entries for
						// the requested "unit" and returns early. A LinkedHashMap keeps the order
						// in which the files were listed and drops duplicate keys.
						String cameraID;
						String viewID;
						JSONObject receivedObj;
						JSONObject returnObj;
						try {
							final String[] strings = message.split("<-:->");
							cameraID = strings[0];
							viewID = strings[1];
							final String newMsg = strings[2];
							receivedObj = new JSONObject(newMsg);
							returnObj = new JSONObject();
						} catch (JSONException e) {
							WebRTCUtil.log(e.getMessage());
							return;
						}
						try {
							String unit = (String) receivedObj.get("unit");
							returnObj.put("type", receivedObj.get("type"));
							returnObj.put("unit",  receivedObj.get("unit"));
							returnObj.put("clientToken", receivedObj.get("clientToken"));

							String startTimeStr = null;
							String endTimeStr = null;
							Date startTimeLocal = null;
							Date endTimeLocal = null;

							Map<String, TimeSpan> allDateTimeSets = new LinkedHashMap<>();
							JSONArray times = new JSONArray();
							// "alldays" and "1day" both list every recorded day file. Each entry
							// is its creation time in UTC with minutes and seconds forced to zero,
							// with start equal to end.
							if (unit.equalsIgnoreCase("alldays") || unit.equalsIgnoreCase("1day")) {
								String[] mm = LocalPlayUtils.getRecordedFiles(null, null, "days");
								if (mm != null && mm.length >= 1) {
									for (String str : mm) {
										Date d = LocalPlayUtils.getFileCreateTime(str);
										String start = StringUtil.DateToStrWithFormat(StringUtil.LocalDateToUTC(d), "MM/dd/yyyy HH:00:00.0000000");
										String end = start;
										if (allDateTimeSets.containsKey(start) == false) {
											allDateTimeSets.put(start, new TimeSpan(start, end));
										}
									}
								}
							} else {
								// For hour and minute units, startTime and endTime are required.
								// They are converted from UTC to local time to select the files.
								startTimeStr = (String) receivedObj.get("startTime");
								endTimeStr = (String) receivedObj.get("endTime");
								startTimeLocal = StringUtil.StrToDateWithJsonFormat(startTimeStr);
								endTimeLocal= StringUtil.StrToDateWithJsonFormat(endTimeStr);
								startTimeLocal = StringUtil.UTCToLocalDate(startTimeLocal);
								endTimeLocal = StringUtil.UTCToLocalDate(endTimeLocal);
								if (unit.equalsIgnoreCase("60mins")) {
									String[] mm = LocalPlayUtils.getRecordedFiles(startTimeLocal, endTimeLocal, "hours");
									if (mm != null && mm.length >= 1) {
										for (String time : mm) {
											Date Date = LocalPlayUtils.dateHourFormat.parse(time);
											Date = StringUtil.LocalDateToUTC(Date);
											String key = StringUtil.DateToStrWithFormat(Date, "MM/dd/yyyy HH");
											String value = StringUtil.DateToStrWithFormat(Date, "MM/dd/yyyy HH:mm:ss.0000000");
											if (allDateTimeSets.containsKey(key) == false) {
												// An hour entry has the same start and end: the top
												// of that hour in UTC.
												allDateTimeSets.put(key, new TimeSpan(value, value));
											}
										}
									}
								} else if (unit.equalsIgnoreCase("1min")) {
									String[] mm = LocalPlayUtils.getRecordedFiles(startTimeLocal, endTimeLocal, "mins");
									if (mm != null && mm.length >= 1) {
										for (String str1 : mm) {
											Date Date = LocalPlayUtils.dateMinFormat.parse(str1);
											Date = StringUtil.LocalDateToUTC(Date);
											Calendar instant = Calendar.getInstance();
											instant.setTime(Date);
											// A minute entry spans from :00 to :59 of that minute.
											// For example, a file at local 10:05 becomes 10:05:00
											// to 10:05:59, shifted to UTC.
											instant.add(Calendar.SECOND, 59);
											Date endDate = instant.getTime();

											String key = StringUtil.DateToStrWithFormat(Date, "MM/dd/yyyy HH:mm");
											String start = StringUtil.DateToStrWithFormat(Date, "MM/dd/yyyy HH:mm:ss.0000000");
											String end = StringUtil.DateToStrWithFormat(endDate, "MM/dd/yyyy HH:mm:ss.0000000");
											if (allDateTimeSets.containsKey(key) == false) {
												allDateTimeSets.put(key, new TimeSpan(start, end));
											}
										}
									}
								}
							}

							for (TimeSpan value : allDateTimeSets.values()) {
								JSONObject TimeSpan = new JSONObject();
								TimeSpan.put("startTime", value.getStartTime());
								TimeSpan.put("endTime", value.getEndTime());
								times.put(TimeSpan);
							}
							returnObj.put("time", times);

							WebRTCUtil.sendMessageToViewer(SRManager, signalR_PCM_Callback, cameraID, viewID, returnObj.toString());
						} catch (JSONException  e) {
							e.printStackTrace();
						} catch (ParseException e) {
							WebRTCUtil.log(e.getMessage());
						}
						return;
					}//GetTimeLine

					if ((message.contains("\"type\":\"setRemoteQuickPlaySpeed\"") || message.contains("\"type\" : \"setRemoteQuickPlaySpeed\""))) {
						// setRemoteQuickPlaySpeed. playSpeed is read through toString, so both
						// numeric and string JSON values parse. A missing manager or bad value is
						// caught and logged.
						try {
							final String[] strings = message.split("<-:->");
							final String cameraID = strings[0];
							final String viewID = strings[1];
							final String newMsg = strings[2];
							final JSONObject receivedObj = new JSONObject(newMsg);

							float playSpeed = Float.parseFloat(receivedObj.get("playSpeed").toString());
							PCManager playBack_pcManager = pcManagerSets.get(viewID);
							playBack_pcManager.setLocalPlaySpeed(playSpeed);
						} catch (Exception e) {
							WebRTCUtil.log(e.getMessage());
						}
					}//setRemoteQuickPlaySpeed

					//[{"type":"setRemotePlayTime","playDate":"0001-01-01T00:00:00.0000000Z","askCount":0}]
					if ((message.contains("\"type\":\"setRemotePlayTime\"") || message.contains("\"type\" : \"setRemotePlayTime\""))) {
						// setRemotePlayTime. An empty playDate, or one containing "/9999", leaves
						// date null and is passed that way to setTimeAndPlay. Any other value is
						// converted from UTC to local time. The WebRTC and history support flags
						// become false when there is no service.
						try {
							final String[] strings = message.split("<-:->");
							final String cameraID = strings[0];
							final String viewID = strings[1];
							final String newMsg = strings[2];
							final JSONObject receivedObj = new JSONObject(newMsg);
							String playTime = (String) receivedObj.get("playDate");
							String searchForward = (String) receivedObj.get("searchForward");

							Date date = null;
							if (TextUtils.isEmpty(playTime) == false && playTime.contains("/9999") == false) {
								date = StringUtil.StrToDateWithJsonFormat(playTime);
								date = StringUtil.UTCToLocalDate(date);
							}
							if (pcManagerSets.get(viewID) != null) {
								pcManagerSets.get(viewID).setTimeAndPlay(date, searchForward, callService!=null && callService.getSupportWebRTC(), callService!=null && callService.getSupportHistory());
							}
						} catch (Exception e) {
							WebRTCUtil.log(e.getMessage());
						}
					}//setRemotePlayTime
				}//4

			}

			@SuppressWarnings("unused")
			@Override
			public int sendPropertiesToViewer(String camID, String viewID, int p2tCheckBox, int switchProperty, String prohibitedString, int viewPause) {
				// Returns -1 when there is no service to build and send the properties.
				if (callService == null) {
					return -1;
				}
				return callService.sendPropertiesToViewer(camID, viewID, p2tCheckBox, switchProperty, prohibitedString, viewPause);
			}

			@Override
			public void sendMsgToViewer(String viewID, String message) {
				// Sends from the last offered camera ID. A "syncVideoProgressByRemote" message is
				// followed by a properties update. p2tCheckBox comes from the "camera_select"
				// preference, or 0 if it fails to parse. The switch comes from the account's
				// "ButtonStateOn" flag. viewPause is -1 when viewStatus is "2" (playing local) and
				// 1 otherwise.
				WebRTCUtil.sendMessageToViewer(SRManager, signalR_PCM_Callback, mCamID, viewID, message);
				if (message != null && message.contains("syncVideoProgressByRemote")) {
					int p2tCheckBox = 0;
					try {
						p2tCheckBox = Integer.parseInt(ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).getString("camera_select", "0"));
					} catch (Exception ex) {
					}
					boolean switchProperty = Utils.takeBooleanParamByAccount("ButtonStateOn", false);
					int viewPause = 1;
					if (message.contains("\"viewStatus\":\"2\"")) {//Playing local
						viewPause = -1;
					}
					signalR_PCM_Callback.sendPropertiesToViewer(mCamID, viewID, p2tCheckBox, switchProperty ? 1 : 0, "", viewPause);
				}
			}

			@Override
			public void sendAudioDataToService(byte[] data) {
				if (callService != null) {
					callService.sendAudioDataToService(data);
				}
			}

			@Override
			public boolean needDetectAudio() {
				// Reports false when there is no service.
				if (callService != null) {
					return callService.needDetectAudio();
				}
				return false;
			}

			@Override
			public void notifyServicePcNum(int num) {
				if (callService != null) {
					callService.notifyServicePcNum(num);
				}
			}
		};
	}

	// Queue filled by the type 4 handler and drained by the single thumbnail worker that
	// handleThumb guards.
	private final ConcurrentLinkedQueue<String> handleThumbsQueue = new ConcurrentLinkedQueue<>();
	private boolean handleThumb = false;

	// Logon failures count up from 1 past this limit before the session is cleared. The count also
	// sets the retry delay in units of 3000 ms.
	private static final int MAX_SignalR_Try_Num = 3;
	private int signalRFailedTryTimes = 1;

	private void resetSignalFailedRTryTimes() {
		signalRFailedTryTimes = 1;
	}

	// Implemented by the hosting service. getUIHandler supplies the Activity used for UI-thread
	// work, which the call and hangup handlers cast to MobileWebCam.
	public interface SendMsgToServiceCallBack {
		int sendPropertiesToViewer(String camID, String viewID, int p2tCheckBox, int switchProperty, String prohibitPropertyTypeStr, int viewPause);

		int setLiveSupportProperty(String SignalRProperty);

		void setProperty(String type, String status, String cameraID, String viewID);

		void checkUpdateCamStatus();

		boolean getSupportWebRTC();

		boolean getSupportHistory();

		void sendAudioDataToService(byte[] data);

		boolean needDetectAudio();

		void notifyServicePcNum(int num);

		Activity getUIHandler();
	}

	public interface SendMSGToViewerCallBack {
		void sendMSGToViewer(String camID, String viewID, String message);
	}

	// Built in the constructor and set to null in onDestroy. Every PCManager and SignalRManager3
	// created here receives this object.
	public SR_PCM_Callback signalR_PCM_Callback;

	@Override
	public void onCreate(LifecycleOwner owner) {
		// The first connection attempt runs 100 ms after creation.
		DefaultLifecycleObserver.super.onCreate(owner);
		WebRTCUtil.log("start signalR Connection");
		tryStartSignalR(100);
	}

	private void startSRMonitor() {
		// Any previous monitor is cancelled first. The new one runs 5 minutes later and then every
		// 5 minutes, and starts a connection only while signalRConnected is false.
		cancelSRMonitor();
		if (SR_monitor_Timer == null) {
			SR_monitor_Timer = new Timer();
			SR_monitor_Timer.schedule(new TimerTask() {
				@Override
				public void run() {
					WebRTCUtil.log("----timer startSRMonitor execute----");
					if (signalRConnected == false) {
						WebRTCUtil.log("----timer execute----");
						startSRRunnable.run();
					}
				}
			}, 1000 * 60 * 5L, 1000 * 60 * 5L);
		}
	}
	private void cancelSRMonitor() {
		if (SR_monitor_Timer != null) {
			try {
				SR_monitor_Timer.cancel();
				SR_monitor_Timer = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	private void tryStartSignalR(int firstDelay) {
		// Replaces any pending retry timer. The first attempt runs after firstDelay ms, then every
		// 30 s, until a "connected" state cancels the timer. Each attempt stops and replaces
		// SRManager.
		cancelTimer();
		if (SRTimer == null) {
			SRTimer = new Timer();
			SRTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					WebRTCUtil.log("----timer execute----");
					startSRRunnable.run();
				}
			}, firstDelay, 1000 * 30);
		}
	}

	Runnable startSRRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Without a session, the stored "KEEP_USER_PWD" value must split at "|" into
				// exactly an account and a password before login is tried. Each early return
				// leaves the timer to try again 30 s later.
				if (TextUtils.isEmpty(AppBase.getInstance().sessionID)) {//No session: log in with the stored account
					SystemSettings systemSettings = new SystemSettings(mCtx);
					String userPWD = systemSettings.GetValue("KEEP_USER_PWD", 0L);
					if (TextUtils.isEmpty(userPWD)) {
						return;
					}
					String[] tmp = userPWD.split("\\|");
					if (tmp.length != 2) {
						return;
					}
					try {
						String account = tmp[0];
						String password = tmp[1];
						ApplicationBase.getInstance().apiUtil.Login(true, account, password);
					} catch (Exception e) {
						WebRTCUtil.log(Objects.requireNonNull(e.getMessage()));
						return;
					}
				}

				String sessionID = AppBase.getInstance().sessionID;
				if (TextUtils.isEmpty(sessionID)) {
					return;
				}
				// queryStr is appended directly after "sesID=<session>", so any separator it needs
				// must already be part of it.
				String queryStrNew = "sesID=" + sessionID;
				if (SRManager != null) {
					SRManager.stopConnection();
					SRManager = null;
				}
				SRManager = new SignalRManager3(mCtx, baseUrl, queryStrNew + queryStr, hubName, signalR_PCM_Callback);
				WebRTCUtil.log(baseUrl + queryStr);

				// Server messages arrive through the "NewMessage" method with three strings and
				// reach the callback as type 4.
				SRManager.registerLocalMethod("NewMessage", String.class, String.class, String.class);//(String cameraIDget, String clientID, String message)
				SRManager.beginConnection(30);
			} catch (Exception ex) {
				WebRTCUtil.log("--- !!! startSR Runnable in error---" + ex.getMessage());
			}
		}
	};



	private void cancelTimer() {
		if (SRTimer != null) {
			try {
				SRTimer.cancel();
				SRTimer = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	// Non-null only while camera registration is being retried.
	Timer RegisterTimer = null;

	private void tryRegisterCams() {
		// Sends the "folderID" setting as a one-element array with "RegisterCameras". The first
		// try runs after 1 ms, then every 20 s, until sendMessageToServer returns 0. A parse or
		// send exception is logged and the timer keeps retrying.
		if (RegisterTimer == null) {
			RegisterTimer = new Timer();
			RegisterTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					WebRTCUtil.log("----register timer execute----");
					try {
						long[] cameraFolderIDs = new long[]{Long.parseLong(SystemSettings.GetValueByKey("folderID"))};
						int signFlag = WebRTCUtil.sendMessageToServer(SRManager, signalR_PCM_Callback, "RegisterCameras", (Object) cameraFolderIDs);
						if (signFlag == 0) {
							cancelRegisterCamTimer();
						}
					} catch (Exception e) {
						WebRTCUtil.log("RegisterCameras :: -- call meet Exception " + e.getMessage());
						e.printStackTrace();
					}
				}
			}, 1, 1000 * 20);
		}
	}

	private void cancelRegisterCamTimer() {
		if (RegisterTimer != null) {
			WebRTCUtil.log(" ---cancel RegisterCam Timer");
			RegisterTimer.cancel();
			RegisterTimer = null;
		}
	}

	@Override
	public void onDestroy(LifecycleOwner owner) {
		// Unregistering the cameras and stopping the connection run on a background thread. The
		// timers, callback, views and managers are released synchronously on the calling thread.
		DefaultLifecycleObserver.super.onDestroy(owner);
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							long[] cameraFolderIDs = new long[]{Long.parseLong(SystemSettings.GetValueByKey("folderID"))};
							int signFlag = WebRTCUtil.sendMessageToServer(SRManager, signalR_PCM_Callback, "UnRegisterCameras", (Object) cameraFolderIDs);
							WebRTCUtil.log("UnRegisterCameras :: -- " + signFlag);
						} catch (Exception e) {
							WebRTCUtil.log("UnRegisterCameras :: --error " + e.getMessage());
							e.printStackTrace();
						}

						if (SRManager != null) {
							SRManager.unRegisterLocalMethod("NewMessage");
							SRManager.stopConnection();
							WebRTCUtil.log("stop signalR Connection");
							SRManager = null;
						}
					}
				}
		).start();

		cancelTimer();
		cancelSRMonitor();
		signalR_PCM_Callback = null;

		// The views are torn down before the map is cleared, because teardown looks up each shown
		// viewer's manager.
		setAttachLayoutWindow(null);
		for (PCManager er : pcManagerSets.values()) {
			// The master is skipped here and destroyed once below, since it may also sit in the
			// map.
			if (er.isMaster != true) {
				er.destroy();
			}
		}
		pcManagerSets.clear();
		if (pcManagerMaster != null) {
			pcManagerMaster.destroy();
			pcManagerMaster = null;
		}
		WebRTCUtil.log("--CameraService onDestroy--");
	}

	public int getViewNumReal() {
		// Counts every manager in the map, whatever its connection state.
		if (pcManagerSets != null && !pcManagerSets.isEmpty()) {
			return pcManagerSets.size();
		} else {
			return 0;
		}
	}

	// Written by the background counter and read by callers; volatile so callers see the latest
	// count.
	private volatile int connectedNum = 0;
	// Returns the last counted number of connected peers and recounts in the background
	@SuppressWarnings("BusyWait")
	public int getViewNum() {
		// With an empty map it returns 0 at once and starts no count. For example, if two peers
		// have just reached CONNECTED, one call may still return the older count, and a later call
		// returns 2.
		if (pcManagerSets != null && !pcManagerSets.isEmpty()) {
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								int connectedNumVList = 0;
								Iterator<PCManager> iterator = pcManagerSets.values().iterator();
								while (iterator.hasNext()) {
									PCManager pcManager = iterator.next();
									if (pcManager.getPC() != null) {
										if (pcManager.getPC().connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
											connectedNumVList++;
										}
									}
								}
								connectedNum = connectedNumVList;
							} catch (ConcurrentModificationException ne) {
								WebRTCUtil.log(ne.getMessage());
							} catch (Exception ex) {
								WebRTCUtil.log(ex.getMessage());
							}
						}
					}
			).start();

			return connectedNum;
		} else {
			return 0;
		}
	}

	public void startAudio() {
		// Audio starts and stops only on the master manager.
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

	public void clearAbandonedPCs() {
		// Asks each manager to drop its abandoned peer connections.
		for (PCManager pcManager : pcManagerSets.values()) {
			if (pcManager != null) {
				pcManager.removeAbandoned();
			}
		}
	}

	public void sendMsgToViewer(final String CamID, final String ViewerID, final String msg) {
		// Sends on a new thread. For a viewer whose manager is not playing with live, the compact
		// "callable":"1" is rewritten to "callable":"0" before sending.
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						String msg2Send = msg;
						PCManager pcManager = pcManagerSets.get(ViewerID);
						if (pcManager != null && pcManager.isPlayWithLive() == false && msg2Send.contains("\"callable\":\"1\"")) {
							msg2Send = msg2Send.replace("\"callable\":\"1\"", "\"callable\":\"0\"");
						}
						WebRTCUtil.sendMessageToServer(SRManager, signalR_PCM_Callback, "SendMessageToViewer",
								CamID, ViewerID, msg2Send);
					}
				}
		).start();
	}

	public void sendMsgToAllViewers(String CamID, String msg) {
		// An empty camera ID falls back to the last offered one. Each manager's viewer gets its
		// own send thread, and the callable rewrite is repeated in sendMsgToViewer with the same
		// result.
		try {
			if (TextUtils.isEmpty(CamID)) {
				CamID = mCamID;
			}

			for (PCManager pcManager : pcManagerSets.values()) {
				if (pcManager != null) {
					String viewerMsg = msg;
					if (pcManager.isPlayWithLive() == false && msg.contains("\"callable\":\"1\"")) {
						viewerMsg = msg.replace("\"callable\":\"1\"", "\"callable\":\"0\"");
					}
					sendMsgToViewer(CamID, pcManager.getViewerID(), viewerMsg);
				}
			}//for
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public int updateCameraStatus(String paramsStr) {
		// Returns sendMessageToServer's result for "UpdateCameraStatus". It returns -1 if the
		// "folderID" setting does not parse or the send throws.
		int er = -1;
		try {
			long cameraFolderID = Long.parseLong(SystemSettings.GetValueByKey("folderID"));
			er = WebRTCUtil.sendMessageToServer(SRManager, signalR_PCM_Callback, "UpdateCameraStatus", cameraFolderID, paramsStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return er;
	}

	public int setLiveState(String paramsStr) {
		// Returns sendMessageToServer's result for "SetSignalRProperty", or -1 if the send throws.
		int er = -1;
		try {
			er = WebRTCUtil.sendMessageToServer(SRManager, signalR_PCM_Callback, "SetSignalRProperty", paramsStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return er;
	}

	public int SetConnProperty(String CameraUUIDPara, String status) {
		// Ignores both arguments and always returns 0.
		return 0;
	}


}
