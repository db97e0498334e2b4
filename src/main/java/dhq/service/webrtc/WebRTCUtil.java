/*
 * Shared WebRTC helpers: logging to a temp log file and to logcat, calling SignalR hub methods
 * synchronously, and formatting the running settings into one string. sendMessageToServer logs the
 * outgoing call, blocks for the server's string reply, parses it as an integer code, reacts to
 * some codes through the SessionCallback, and returns the code. sendMessageToViewer is the same
 * call with the method fixed to SendMessageToViewer. Every step logs through log, which shortens
 * thumbnail payloads before writing them.
 */
package dhq.service.webrtc;

import android.util.Log;

import dhq.common.util.LogUtil;
import dhq.data.CoreParams;
import dhq.util.PhotoSettings;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.github.signalr4j.client.SignalRFuture;

import signalr.SessionCallback;
import signalr.SignalRManagerImp;

public class WebRTCUtil {

    /**
     * Result codes that the server's reply is parsed into. SessionInvalid is also used as the code
     * handed to the callback after a successful RegisterCameras.
     */
    static class ErrorOrHandleType{
        public static final int Successful = 0;
        public static final int AuthenticationFailed = 1;
        public static final int CameraOffline = 2;
        public static final int ViewerOffline=3;
        public static final int MsgSendFailed=4;
        public static final int CameraInvalid=5;
        public static final int ViewerIDInvalid = 6;
        public static final int PermissionDenied = 7;
        public static final int SessionInvalid=8;
    }

    public static void log(String message) {
        try {
            if (message != null) {
                // The non-greedy match stops at the first "time" key after the thumbnail key. For
                // example {"thumbnailInfo":"AAAA","time":5} becomes {"thumbnailInfo": ...
                // ,"time":5}. Because the regex dot does not cross line breaks, a payload split
                // over lines is left whole.
                if(message.contains("\"thumbnailInfo\"") && message.contains("\"time\"")){//缩略图信息不打印
                    String  newMsg = message.replaceAll("\"thumbnailInfo\".*?\"time\"","\"thumbnailInfo\": ... ,\"time\"");
                    message=newMsg;
                }
            }

            // A null message skips the trimming and is still passed to both outputs. Any exception
            // raised while logging is printed, not passed to the caller.
            LogUtil.logInfoToFileTemp("WebRTC_log", message);
            Log.d("WebRTC::Log::", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike log, the message is not trimmed, and the file entry gets an "Error:: " prefix.
     */
    public static void logE(String message) {
        try {
            LogUtil.logInfoToFileTemp("WebRTC_log", "Error:: " + message);
            Log.d("WebRTC::Error::", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int sendMessageToViewer(SignalRManagerImp signalRManager,
                                          SessionCallback msgViews, Object... objects) {


        // Result codes and callback side effects are the same as for sendMessageToServer.
        return sendMessageToServer(signalRManager,msgViews,"SendMessageToViewer",objects);
    }


    public static int sendMessageToServer(SignalRManagerImp signalRManager,
                                          SessionCallback msgViews,
                                          String methodName, Object... objects) {

       // Stays -1 when the manager is null, the argument count is not one to three, or the call
       // fails, times out or returns a reply that is not a number.
       int messageReceived = -1;
        try {
            if (signalRManager == null) return messageReceived;
            SignalRFuture<String> future = null;
            // Only one, two or three arguments are sent. Any other count leaves future null, so
            // nothing is sent and -1 is returned.
            if (objects.length == 1) {
                log("Send MSG :: "+methodName+"(" + objects[0] + ").");
                future = signalRManager.callServerMethod(String.class, methodName, objects[0]);
            }

            if (objects.length == 2) {
                log("Send MSG :: "+methodName+"(" + objects[0] + ", " + objects[1] + ").");
                future = signalRManager.callServerMethod(String.class, methodName, objects[0], objects[1]);
            }

            if (objects.length == 3) {
                log("Send MSG :: "+methodName+"(" + objects[0] + ", " + objects[1] + ", " + objects[2] + ").");
                future = signalRManager.callServerMethod(String.class, methodName, objects[0], objects[1], objects[2]);
            }

            if (future != null) {
                log(methodName+" :: -- result --> future.get()");
                // Blocks the calling thread for up to 40 seconds. A timeout or a non-numeric reply
                // falls into the generic catch and leaves -1; a reply of "3" gives ViewerOffline.
                messageReceived = (Integer.parseInt(future.get(40, TimeUnit.SECONDS)));
            }

        }
        catch (InterruptedException e) {
            log(methodName+" :: -- result = " + e.getMessage());
        } catch (ExecutionException e) {
            log(methodName+" :: -- result = " + e.getMessage());
        } catch (Exception e) {
            log(methodName+" :: -- result = " + e.getMessage());
        }
        log(methodName+" :: -- result = " + messageReceived);


        // Codes with no case below, -1 included, have no side effect and are only returned.
        switch (messageReceived) {
            case ErrorOrHandleType.Successful:
                // A success on RegisterCameras asks the callback to recheck camera status, using
                // code 8.
                if(msgViews != null && methodName.equalsIgnoreCase("RegisterCameras")){
                    msgViews.messageReceived(ErrorOrHandleType.SessionInvalid, "checkUpdateCameraStatus!!");
                }
                break;
            case ErrorOrHandleType.ViewerOffline:
                WebRTCUtil.log("##### Viewer is offline!!");
                break;
            // Falls through, so code 1 is handled exactly like code 8.
            case ErrorOrHandleType.AuthenticationFailed:
                //继续处理;
            case ErrorOrHandleType.SessionInvalid:
                // The callback gets the literal code 5 with a session-invalid message.
                if (msgViews != null)
                    msgViews.messageReceived(5, "Session Invalid!!!");
                break;
        }


        return messageReceived;
    }


    /**
     * Builds one "name-:-value" line, comma-separated, from the given settings and the global
     * CoreParams state, for logging. setting must not be null.
     */
    public static String getRunningParams(PhotoSettings setting) {
        return "model-:-" + setting.model_select + ", " +
                "webRTCLib-:-" + setting.webRTCLibSupport + ", " +
                "Select-:-" + setting.cameraSelect + ", " +

                "libraryS-:-" + setting.librarySupport + ", " +
                "FrequencyII-:-" + setting.mSelect_FrequencyII+", "+

                "mAudioValue-:-" + setting.mAudioValue+ ", "+
                "mMotionPixels-:-" + setting.mMotionPixels+ ", "+
                "motionAndRecord-:-" + setting.motionAndRecordValue()+ ", "+
                "motionAndRecord_noAudio-:-" + setting.motionAndRecordValue()+ ", "+

                "mCustomImageW-:-" + setting.mCustomImageW+ ", "+
                "mCustomVideoW-:-" + setting.mCustomVideoW+ ", "+
                "mSelectImageW-:-" + setting.mSelectImageW+ ", "+

                "support_autorun-:-" + setting.support_autorun + ", " +
                "support_bkg-:-" + setting.support_bkg + ", " +
                "support_showIgnorePower-:-" + setting.support_showIgnorePower + ", " +
                "support_webrtc_2way-:-" + setting.support_webrtc_2way + ", " +
                "support_webrtc_inSettings-:-" + setting.support_webrtc_inSettings + ", " +
                "supportHistorySender-:-" + setting.support_webrtc_history + ", " +


                "coreActivityIsRunning-:-" + CoreParams.coreActivityIsRunning+ ", " +
                "rec_btn_status-" + CoreParams.playBtnStateInfo()+
                "keep-recordingOn-" + CoreParams.keepRecordingStateOn();
    }
}
