/*
 * Refreshes the camera's settings from the server's account balance and license data, and writes
 * them into shared preferences and the live PhotoSettings object. run first picks image or video
 * mode from model_select and fetches the matching balance. It then requests the license, falling
 * back to a license serialized on disk for the FTP login. The license fills the shared customer
 * balance's resolution, frame rate and motion flags, which become size, frequency and motion
 * preferences, with selections clamped to plan limits. A change of license key between runs forces
 * a settings reset and, when loggedPages is set, a restart of the camera recording service;
 * LicenseBindManager, AppBase and ApplicationBase hold the static state shared with the rest of
 * the app.
 */
package dhq.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import dhq.cloudcamera.App;
import dhq.cloudcamera.CameraService;
import dhq.common.api.APICameraGetCameraLicense;
import dhq.common.api.APIUtil;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.data.LicenseObj;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.PathUtil;
import dhq.data.CameraRestartType;
import dhq.data.CoreParams;
import dhq.service.webrtc.PCManager;
import dhq.service.webrtc.WebRTCUtil;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

public class RunnableGetSettings implements Runnable
    {
    /**
     * Server-side key/value settings; its GetValue supplies temp_Free_type for the license
     * request.
     */
    private final SystemSettings sysSettings;
    /**
     * Live camera settings; many of its fields are updated next to the matching preference keys so
     * the in-memory values follow what is committed.
     */
    private final PhotoSettings mSettings;
    /**
     * Static, so the 15-minute throttle on parameter logging holds across every instance; 0 makes
     * the first run log.
     */
    private static Long lastLogParamSet = 0L;
    private final SharedPreferences mSharedPfs;
    private final Context mCxt;
    /**
     * When true, run restores default sizes and frequencies; run clears it at its end.
     */
    private boolean reset = false;
    /**
     * Gates the camera-service restart after a license key change; only the three-argument
     * constructor can set it to false.
     */
    private boolean loggedPages = true;

    /**
     * Plain refresh: no forced reset, and a restart is allowed.
     */
    public RunnableGetSettings(Context cxt)
        {
        this.sysSettings = new SystemSettings(cxt);
        this.mSettings = new PhotoSettings(cxt);
        mSharedPfs = this.mSettings.getMSharedPrefs();
        mCxt = cxt;
        }

    public RunnableGetSettings(boolean reset, Context cxt, boolean loggedPages)
        {
        this.sysSettings = new SystemSettings(cxt);
        this.mSettings = new PhotoSettings(cxt);
        this.reset = reset;
        mSharedPfs = this.mSettings.getMSharedPrefs();
        mCxt = cxt;
        this.loggedPages = loggedPages;
        }


    @Override
    public void run()
        {
        try
            {
            boolean issuesChanged = false;
            FuncResult result = null;
            "".equalsIgnoreCase(SystemSettings.GetValueByKey("userTypeFromBalance"));
            // -1 means no mode has been chosen yet. The image balance is fetched first and its
            // free-plan flag decides the mode; video mode needs a second balance request.
            if (mSettings.model_select == -1)
                {
                result = ApplicationBase.getInstance().apiUtil.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.image);
                // a paid image plan keeps image mode, otherwise switch to video
                AcctBalance_CFTP acctBalance = (AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance;
                // Reads the flag as a string from the customer balance the app holds globally,
                // compared without regard to case.
                if (acctBalance.isFreePlan_image.equalsIgnoreCase("false"))
                    {
                    mSharedPfs.edit().putString("model_select", "1").commit();
                    mSettings.model_select = 1;
                    Log.e("FrequencyII0 reset -1 1", String.valueOf(mSettings.model_select));
                    }
                else
                    {
                    result = ApplicationBase.getInstance().apiUtil.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.video);
                    mSharedPfs.edit().putString("model_select", "0").commit();
                    mSettings.model_select = 0;
                    }
                }
            else if (mSettings.model_select == 0)
                {
                // 0 is video mode; any other value, including 1, fetches the image balance.
                result = ApplicationBase.getInstance().apiUtil.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.video);
                }
            else
                {
                result = ApplicationBase.getInstance().apiUtil.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.image);
                }
            // Nothing below runs unless the balance call returned a result marked successful; only
            // the 15-minute log and the clearing of reset follow in that case.
            boolean res = result != null && result.Result;
            if (res)
                {
                final FuncResult r;
                String UserPlanType = SystemSettings.GetValueByKey("userTypeFromBalance");
                // The license request carries the plan type from the balance, the trial free type,
                // and the FTP directory and credentials.
                APICameraGetCameraLicense api = new APICameraGetCameraLicense("0", UserPlanType
                        , sysSettings.GetValue("temp_Free_type"), mSettings.mFTPDir, mSettings.mFTPPassword, mSettings.mFTPLogin);
                r = api.StartRequest();
                // res now tracks the license request, but it may be overridden below by whether a
                // license is available at all.
                res = r.Result;
                String resolution = null;
                CameraRestartType recordingType = CameraRestartType.same_type;
                // Path of the serialized license, built from the FTP login and the LicenseObj
                // class name; the license is written back there once one is in hand.
                String objSerializePath = PathUtil.getObjSerializePath(mSettings.mFTPLogin, LicenseObj.class.getName());
                // With no license in memory, the copy on disk decides res: loaded gives true and
                // missing gives false, whatever the request returned.
                if (LicenseBindManager.selectedLicense == null)
                    {
                    LicenseBindManager.selectedLicense = LicenseObj.deserialize(objSerializePath);
                    if (LicenseBindManager.selectedLicense != null)
                        res = true;
                    else res = false;
                    }

                if (res && LicenseBindManager.selectedLicense != null)
                    {
                    String key = LicenseBindManager.selectedLicense.getKey();
                    // A change is flagged only when both the previous and current keys are
                    // non-empty and differ ignoring case, so the first license seen never counts
                    // as a change.
                    if (!TextUtils.isEmpty(LicenseBindManager.lastSelectedLicenseKey) &&
                            !TextUtils.isEmpty(key) &&
                            !LicenseBindManager.lastSelectedLicenseKey.equalsIgnoreCase(key))
                        {
                        issuesChanged = true;
                        }
                    if (issuesChanged)
                        {
                        // A key's mode is video when it contains the substring "video recording,"
                        // and image otherwise. For example, a previous video key and a current
                        // image key give video_image, the reverse gives image_video, and the same
                        // mode keeps same_type.
                        String lastIssuesType = "image";
                        if (LicenseBindManager.lastSelectedLicenseKey.contains("video recording,"))
                            lastIssuesType = "video";
                        String currentIssuesType = "image";
                        if (key.contains("video recording,"))
                            currentIssuesType = "video";
                        if (!lastIssuesType.equalsIgnoreCase(currentIssuesType))
                            {
                            if (lastIssuesType.equalsIgnoreCase("video"))
                                {
                                recordingType = CameraRestartType.video_image;
                                }
                            else
                                recordingType = CameraRestartType.image_video;
                            }
                        }
                    }
                // Because && binds tighter than ||, defaults are restored when reset or
                // issuesChanged is set, or when the plan type is not "0" and the customer
                // balance's userTypeWithTrial is "0".
                if (!UserPlanType.equalsIgnoreCase("0") && AppBase.getInstance().Customer != null &&
                        AppBase.getInstance().Customer.acctBalance != null &&
                        ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance).userTypeWithTrial.equalsIgnoreCase("0")
                        || reset || issuesChanged)
                    {
                    // reset selected sizes and frequencies to defaults
                    SharedPreferences.Editor editor = mSharedPfs.edit();
                    // Zero sizes and a frequency of 1 are the markers the later steps treat as
                    // unselected, so the server's resolution and frame rate are adopted below.
                    mSettings.mSelectImageW = 0;
                    editor.putInt("mSelectImageW", mSettings.mSelectImageW);
                    mSettings.mSelectImageH = 0;
                    editor.putInt("mSelectImageH", mSettings.mSelectImageH);
                    mSettings.mSelectVideoW = 0;
                    editor.putInt("mSelectVideoW", mSettings.mSelectVideoW);
                    mSettings.mSelectVideoH = 0;
                    editor.putInt("mSelectVideoH", mSettings.mSelectVideoH);
                    mSettings.mSelect_FrequencyII = 1;
                    editor.putInt("mSelect_FrequencyII", mSettings.mSelect_FrequencyII);
                    mSettings.mSelect_Frequency = 1;
                    editor.putInt("mSelect_Frequency", mSettings.mSelect_Frequency);
                    editor.commit();
                    Log.e("FrequencyII reset init", String.valueOf(mSettings.mSelect_FrequencyII));

                    }
                // The license is persisted for later runs. Then mType "1" selects video mode (0)
                // and any other value selects image mode (1), overriding the mode chosen earlier.
                if (res && LicenseBindManager.selectedLicense != null)
                    {
                    LicenseObj obj2Init = LicenseBindManager.selectedLicense;
                    obj2Init.serialize(objSerializePath);

                    Customers customers = ApplicationBase.getInstance().Customer;
                    if (obj2Init.mType.equalsIgnoreCase("1"))
                        {
                        mSettings.update("model_select", "0");
                        mSettings.model_select = 0;
                        }
                    else
                        {
                        mSettings.update("model_select", "1");
                        mSettings.model_select = 1;
                        }
                    // License values are copied into the shared customer balance, and the
                    // preference steps below read that balance rather than the license.
                    customers.acctBalance.Retention = obj2Init.retention;

                    if (mSettings.model_select == 0) // video
                        {
                        // The video branch copies resolution, frame rate, and the motion and
                        // free-plan booleans as "true"/"false" strings.
                        customers.acctBalance.Resolution = obj2Init.resolution_video;
                        customers.acctBalance.Frequency = obj2Init.frameRate_video;
                        ((AcctBalance_CFTP) customers.acctBalance).isMotionDetected_video = obj2Init.isMotionOn_video ? "true" : "false";
                        ((AcctBalance_CFTP) customers.acctBalance).isFreePlan_video = obj2Init.isFreePlan_video ? "true" : "false";
                        }
                    else
                        {
                        customers.acctBalance.Resolution = obj2Init.resolution_img;
                        customers.acctBalance.FrequencyII = obj2Init.frameRate_img;
                        // Image frame intervals below 200 ms are replaced by 1000 ms; for example,
                        // 150 becomes 1000, while 200 is kept.
                        if (customers.acctBalance.FrequencyII < 200) //200ms
                            {
                            customers.acctBalance.FrequencyII = 1 * 1000; // 1 seconds.
                            }
                        ((AcctBalance_CFTP) customers.acctBalance).isMotionDetected_image = obj2Init.isMotionOn_img ? "true" : "false";
                        ((AcctBalance_CFTP) customers.acctBalance).isFreePlan_image = obj2Init.isFreePlan_img ? "true" : "false";
                        }
                    }
                Log.e("FrequencyII reset", "00");
                // A missing customer or balance ends run here, committing nothing further and
                // leaving reset as it is.
                try
                    {
                    resolution = AppBase.getInstance().Customer.acctBalance.Resolution;
                    }
                catch (Exception e)
                    {
                    return;
                    }

                // Known presets map picture_size_sel to 0 through 3. Any other value selects 5 and
                // is split on "x", so "1920x1080" stores 1920 and 1080, while a string without
                // exactly two parts falls back to 0. A non-numeric part throws into the outer
                // catch, and picture_size_sel is written in both modes.
                if (resolution != null && !resolution.isEmpty())
                    {
                    SharedPreferences.Editor editor = mSharedPfs.edit();
                    switch (resolution)
                        {
                        case "320x240":
                            editor.putString("picture_size_sel", "0");
                            if (mSettings.model_select == 1)
                                {
                                editor.putInt("picture_size_custom_w_int", 320);
                                editor.putInt("picture_size_custom_h_int", 240);
                                mSettings.mCustomImageW = 320;
                                mSettings.mCustomImageH = 240;
                                }
                            else
                                {
                                editor.putInt("video_size_custom_w", 320);
                                editor.putInt("video_size_custom_h", 240);
                                mSettings.mCustomVideoW = 320;
                                mSettings.mCustomVideoH = 240;
                                }
                            break;
                        case "640x480":
                            editor.putString("picture_size_sel", "1");
                            if (mSettings.model_select == 1)
                                {
                                editor.putInt("picture_size_custom_w_int", 640);
                                editor.putInt("picture_size_custom_h_int", 480);
                                mSettings.mCustomImageW = 640;
                                mSettings.mCustomImageH = 480;
                                }
                            else
                                {
                                editor.putInt("video_size_custom_w", 640);
                                editor.putInt("video_size_custom_h", 480);
                                mSettings.mCustomVideoW = 640;
                                mSettings.mCustomVideoH = 480;
                                }
                            break;
                        case "800x600":
                            editor.putString("picture_size_sel", "2");
                            if (mSettings.model_select == 1)
                                {
                                editor.putInt("picture_size_custom_w_int", 800);
                                editor.putInt("picture_size_custom_h_int", 600);
                                mSettings.mCustomImageW = 800;
                                mSettings.mCustomImageH = 600;
                                }
                            else
                                {
                                editor.putInt("video_size_custom_w", 800);
                                editor.putInt("video_size_custom_h", 600);
                                mSettings.mCustomVideoW = 800;
                                mSettings.mCustomVideoH = 600;
                                }
                            break;
                        case "1280x960":
                            editor.putString("picture_size_sel", "3");
                            if (mSettings.model_select == 1)
                                {
                                editor.putInt("picture_size_custom_w_int", 1280);
                                editor.putInt("picture_size_custom_h_int", 960);
                                mSettings.mCustomImageW = 1280;
                                mSettings.mCustomImageH = 960;
                                }
                            else
                                {
                                editor.putInt("video_size_custom_w", 1280);
                                editor.putInt("video_size_custom_h", 960);
                                mSettings.mCustomVideoW = 1280;
                                mSettings.mCustomVideoH = 960;
                                }
                            break;
                        default:
                            editor.putString("picture_size_sel", "5");
                            String[] x = resolution.split("x");
                            if (mSettings.model_select == 1)
                                {
                                if (x.length == 2)
                                    {
                                    editor.putInt("picture_size_custom_w_int", Integer.parseInt(x[0]));
                                    editor.putInt("picture_size_custom_h_int", Integer.parseInt(x[1]));
                                    mSettings.mCustomImageW = Integer.parseInt(x[0]);
                                    mSettings.mCustomImageH = Integer.parseInt(x[1]);
                                    }
                                else
                                    {
                                    editor.putString("picture_size_sel", "0");
                                    }
                                }
                            else
                                {
                                if (x.length == 2)
                                    {
                                    editor.putInt("video_size_custom_w", Integer.parseInt(x[0]));
                                    editor.putInt("video_size_custom_h", Integer.parseInt(x[1]));
                                    mSettings.mCustomVideoW = Integer.parseInt(x[0]);
                                    mSettings.mCustomVideoH = Integer.parseInt(x[1]);
                                    }
                                else
                                    {
                                    editor.putString("picture_size_sel", "0");
                                    }
                                }
                            break;
                        }
                    Log.e("FrequencyII reset 11", String.valueOf(mSettings.model_select));
                    // Selected sizes are filled only while still zero, for example after the reset
                    // above. The 640x480 fallback goes to preferences only and leaves the
                    // in-memory fields at zero.
                    String[] x = resolution.split("x");
                    if (mSettings.model_select == 1)
                        {
                        Log.e("FrequencyII reset 111", String.valueOf(mSettings.mSelect_FrequencyII));
                        if (mSettings.mSelectImageW == 0 || mSettings.mSelectImageH == 0)
                            {
                            if (x.length == 2)
                                {
                                editor.putInt("mSelectImageW", Integer.parseInt(x[0]));
                                editor.putInt("mSelectImageH", Integer.parseInt(x[1]));
                                mSettings.mSelectImageW = Integer.parseInt(x[0]);
                                mSettings.mSelectImageH = Integer.parseInt(x[1]);
                                editor.putString("camera_Resolution", String.valueOf(Integer.parseInt(x[0])));
                                }
                            else
                                {
                                editor.putInt("mSelectImageW", 640);
                                editor.putInt("mSelectImageH", 480);
                                editor.putString("camera_Resolution", "640");
                                }
                            }
                        // cam_refreshII always gets the plan frequency. mSelect_FrequencyII takes
                        // it only while it still holds the reset marker 1, so a user's own choice
                        // is otherwise kept.
                        editor.putString("cam_refreshII", "" + AppBase.getInstance().Customer.acctBalance.FrequencyII);
                        Log.e("FrequencyII reset 22", String.valueOf(mSettings.mSelect_FrequencyII));
                        if (mSettings.mSelect_FrequencyII == 1)
                            {
                            editor.putInt("mSelect_FrequencyII", AppBase.getInstance().Customer.acctBalance.FrequencyII);
                            mSettings.mRefreshDurationII = AppBase.getInstance().Customer.acctBalance.FrequencyII;
                            mSettings.mSelect_FrequencyII = AppBase.getInstance().Customer.acctBalance.FrequencyII;
                            editor.putString("camera_Frequency", String.valueOf(mSettings.mSelect_FrequencyII));
                            Log.e("FrequencyII reset 33", String.valueOf(mSettings.mSelect_FrequencyII));
                            }
                        editor.putInt("videoUploadFrequency", AppBase.getInstance().Customer.acctBalance.videoUploadFrequency);
                        // The account-issues flag is stored for whichever mode is active.
                        editor.putBoolean("accountInIssues", AppBase.getInstance().Customer.acctBalance.isAccountIssues());
                        }
                    else
                        {
                        // The video branch mirrors the image one, using Frequency, cam_refresh and
                        // mSelect_Frequency.
                        if (mSettings.mSelectVideoW == 0 || mSettings.mSelectVideoH == 0)
                            {
                            if (x.length == 2)
                                {
                                editor.putInt("mSelectVideoW", Integer.parseInt(x[0]));
                                editor.putInt("mSelectVideoH", Integer.parseInt(x[1]));
                                mSettings.mSelectVideoW = Integer.parseInt(x[0]);
                                mSettings.mSelectVideoH = Integer.parseInt(x[1]);
                                editor.putString("camera_Resolution", String.valueOf(Integer.parseInt(x[0])));
                                }
                            else
                                {
                                editor.putInt("mSelectVideoW", 640);
                                editor.putInt("mSelectVideoH", 480);
                                editor.putString("camera_Resolution", "640");
                                }
                            }
                        editor.putString("cam_refresh", "" + AppBase.getInstance().Customer.acctBalance.Frequency);
                        if (mSettings.mSelect_Frequency == 1)
                            {
                            editor.putInt("mSelect_Frequency", AppBase.getInstance().Customer.acctBalance.Frequency);
                            mSettings.mRefreshDuration = AppBase.getInstance().Customer.acctBalance.Frequency;
                            mSettings.mSelect_Frequency = AppBase.getInstance().Customer.acctBalance.Frequency;
                            editor.putString("camera_Frequency", String.valueOf(mSettings.mSelect_Frequency));
                            }
                        editor.putInt("videoUploadFrequency", AppBase.getInstance().Customer.acctBalance.videoUploadFrequency);
                        editor.putBoolean("accountInIssues", AppBase.getInstance().Customer.acctBalance.isAccountIssues());
                        }
                    editor.commit();
                    }
                else
                    {
                    // With no resolution from the plan, the size choice goes back to the first
                    // preset.
                    mSharedPfs.edit().putString("picture_size_sel", "0").commit();
                    }

                // Clamps selections to the plan limits, in preferences only. A plan width of 640
                // against a selected 1280 stores the plan's 640 and its height; a plan interval of
                // 2000 ms against a selected 1000 stores 2000.
                SharedPreferences.Editor edit = mSharedPfs.edit();
                if (mSettings.model_select == 1)
                    {
                    if (mSettings.mCustomImageW < mSettings.mSelectImageW)
                        {
                        edit.putInt("mSelectImageW", mSettings.mCustomImageW);
                        edit.putInt("mSelectImageH", mSettings.mCustomImageH);
                        }
                    if (mSettings.mRefreshDurationII >= mSettings.mSelect_FrequencyII)
                        {
                        edit.putInt("mSelect_FrequencyII", mSettings.mRefreshDurationII);
                        }
                    }
                else
                    {
                    if (mSettings.mCustomVideoW < mSettings.mSelectVideoW)
                        {
                        edit.putInt("mSelectVideoW", mSettings.mCustomVideoW);
                        edit.putInt("mSelectVideoH", mSettings.mCustomVideoH);
                        }
                    if (mSettings.mRefreshDuration >= mSettings.mSelect_Frequency)
                        {
                        edit.putInt("mSelect_Frequency", mSettings.mRefreshDuration);
                        }
                    }
                // Motion recording is taken from the plan only the first time per mode (the flags
                // default to true) or after a license change; later runs keep the user's setting.
                // A value of "true" stores 0, and anything else stores 2.
                if (mSettings.model_select != 0)   // image
                    {
                    if (mSharedPfs.getBoolean("firstCompareImagedetectToServer", true) || issuesChanged)
                        {
                        try
                            {
                            AcctBalance_CFTP acctBalance = ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance);
                            String isMotionDetected_image = acctBalance.isMotionDetected_image;
                            if (isMotionDetected_image != null && isMotionDetected_image.equalsIgnoreCase("true"))
                                {
                                edit.putString("motion_record_set", "0");
                                edit.putString("motion_record_set_noAudio", "0");
                                }
                            else
                                {
                                edit.putString("motion_record_set", "2");
                                edit.putString("motion_record_set_noAudio", "2");
                                }
                            edit.putBoolean("firstCompareImagedetectToServer", false);
                            }
                        catch (Exception e)
                            {
                            // Returning here skips edit.commit, so the clamps and motion values
                            // queued on this editor are dropped.
                            return;
                            }
                        }
                    }
                else
                    {
                    // video
                    if (mSharedPfs.getBoolean("firstCompareVideodetectToServer", true) || issuesChanged)
                        {
                        try
                            {
                            AcctBalance_CFTP acctBalance = ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance);
                            String isMotionDetected_video = acctBalance.isMotionDetected_video;
                            if (isMotionDetected_video != null && isMotionDetected_video.equalsIgnoreCase("true"))
                                {
                                edit.putString("motion_record_set", "0");
                                edit.putString("motion_record_set_noAudio", "0");
                                }
                            else
                                {
                                edit.putString("motion_record_set", "2");
                                edit.putString("motion_record_set_noAudio", "2");
                                }
                            edit.putBoolean("firstCompareVideodetectToServer", false);
                            }
                        catch (Exception e)
                            {
                            return;
                            }
                        }
                    }
                edit.commit();
                // Preferences are committed before WebRTC is synced to the recording mode, with a
                // half-second pause in between; an interrupt goes to the outer catch.
                Thread.sleep(500);

                PCManager.syncWebRTCWithRecodingMode(mSettings);

                // Restarts the camera service with the restart action so recording picks up the
                // changed license, unless loggedPages is false.
                if (issuesChanged && loggedPages)
                    {
                    Intent intent = App.createCameraServiceIntent();
                    intent.setAction("dhq.cloudcamera.record.restart");
                    App.startCameraService(intent, 4);
                    }
                // A pending internet-issue flag is consumed once a refresh succeeds, and
                // CameraService.refreshFootButtons is set.
                if (CoreParams.WithInternetIssue)
                    {
                    CameraService.refreshFootButtons = true;
                    CoreParams.WithInternetIssue = false;
                    }
                }
            // Runs whether or not the refresh succeeded. 1000 * 60 * 15 is 900000 ms, so
            // parameters are logged at most once every 15 minutes across all instances.
            if (System.currentTimeMillis() - lastLogParamSet > 1000 * 60 * 15) //every 15 minutes log once.
                {
                WebRTCUtil.log(WebRTCUtil.getRunningParams(mSettings));
                lastLogParamSet = System.currentTimeMillis();
                }
            }
        catch (final Exception e)
            {
            // Any exception, including parse and network failures above, is logged and swallowed,
            // so run never throws to its caller.
            if (e.getMessage() != null)
                Log.e("FrequencyIIException", e.getMessage());
            e.printStackTrace();
            }
        // Only paths that reach the end clear reset; the early returns skip this.
        reset = false;
        }
    }
