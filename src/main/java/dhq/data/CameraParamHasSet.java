/*
 * Compares cached static copies of camera settings against a PhotoSettings snapshot and returns
 * the first difference found as a CameraRestartType, checking in a fixed priority order. Most
 * branches copy the new value into the cache before returning, so repeated calls report one change
 * per call until nothing differs. The license and model checks do not write back, so they keep
 * returning the same type until mLicensePwd or model_select is assigned.
 */
package dhq.data;

import dhq.common.util.LicenseBindManager;
import dhq.util.PhotoSettings;
import dhq.util.Utils;

public class CameraParamHasSet {

    private static final String TAG = "ParamsChange -- ";
    public static int target_w;
    public static int model_select;
    public static boolean SupportWebRTC_living = false;
    public static boolean supportWebRTC_inset = false;
    public static boolean supportWebRTC_history = false;
    public static boolean supportWebRTC_2way = false;
    public static boolean supportControlRemote = false;
    public static int cameraSelect = 0;
    public static String mLicensePwd = "";
    
    public static CameraRestartType hasChanged(PhotoSettings photoSettings) {
        if (photoSettings != null) {
            // Because the checks run in order, only the first differing setting is reported per
            // call. If both live and two-way support changed, this call returns liveReset and the
            // next call returns callableReset.
            if (SupportWebRTC_living != photoSettings.support_webrtc_inSettings) {
                Utils.log(TAG, "-- reset callable --");
                SupportWebRTC_living = photoSettings.support_webrtc_inSettings;
                return CameraRestartType.liveReset;
            }
            if (supportWebRTC_2way != photoSettings.support_webrtc_2way) {
                Utils.log(TAG, "-- reset callable --");
                supportWebRTC_2way = photoSettings.support_webrtc_2way;
                return CameraRestartType.callableReset;
            }
            if (supportWebRTC_history != photoSettings.support_webrtc_history) {
                Utils.log(TAG, "-- reset his --");
                supportWebRTC_history = photoSettings.support_webrtc_history;
                return CameraRestartType.historyReset;
            }
            if (supportControlRemote != photoSettings.support_set_property_remote) {
                Utils.log(TAG, "-- reset remote control --");
                supportControlRemote = photoSettings.support_set_property_remote;
                return CameraRestartType.remoteControlReset;
            }
            
            // This fires only when a license is selected, its password is not null, and the
            // password differs from mLicensePwd.
            if (LicenseBindManager.selectedLicense != null && LicenseBindManager.selectedLicense.mFTPPwd != null &&
                    (!mLicensePwd.equals(LicenseBindManager.selectedLicense.mFTPPwd)) ) {
                Utils.log(TAG, "-- Restart service --");
                return CameraRestartType.restartService;
            }
            // A cached value of 0 means the previous mode was video, since the width check below
            // pairs 0 with video width. So a change from 0 to 1 gives video_image, and any change
            // from a non-zero value gives image_video.
            if (model_select != photoSettings.model_select) {
                Utils.log(TAG, "-- model changed --");
                if (model_select == 0)
                    return CameraRestartType.video_image;
                else
                    return CameraRestartType.image_video;
            }
            
            if (cameraSelect != photoSettings.cameraSelect) {
                Utils.log(TAG, "-- cam select changed --");
                cameraSelect = photoSettings.cameraSelect;
                return CameraRestartType.restartCam;
            }

            // target_w follows the width of the current mode. In video mode with a cached 1920 and
            // mSelectVideoW of 1280, the cache becomes 1280 and restartCam is returned.
            if (photoSettings.model_select == 0) {
                if (target_w != photoSettings.mSelectVideoW) {
                    target_w = photoSettings.mSelectVideoW;
                    Utils.log(TAG, "-- video w changed --");
                    return CameraRestartType.restartCam;
                }
            } else {
                if (target_w != photoSettings.mSelectImageW) {
                    Utils.log(TAG, "-- image w changed --");
                    target_w = photoSettings.mSelectImageW;
                    return CameraRestartType.restartCam;
                }
            }
        }
        // A null snapshot, or one with no tracked difference, needs no restart.
        return CameraRestartType.not_restart;
    }
        
}
