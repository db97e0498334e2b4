/*
 * Mirrors the private "webcamsettings" SharedPreferences file into public fields and derives
 * capture and recording decisions from them. The constructor registers this object as the change
 * listener and runs one full load, so the fields are filled once it returns. Any later change
 * reloads every field, whichever key changed. The save, update and Initialize methods each commit
 * synchronously, and that commit fires the same reload. The load also repairs a few invalid stored
 * values and writes them back. ShouldFetchData, with distributeNumbers, turns the clamped
 * mSelect_Frequency into a count and picks which indices of a batch to fetch.
 */
package dhq.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import dhq.common.util.StringUtil;
import dhq.data.CommonParams;
import dhq.data.CoreParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoSettings implements SharedPreferences.OnSharedPreferenceChangeListener, Serializable {
	public static final long serialVersionUID = 1;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	/**
	 * Reloaded from key firstClipDuration2 on every load, defaulting to true.
	 */
	public boolean mFirstClipDuration = false;
	
	/**
	 * These initializers only last until the constructor's first load. The defaults that take
	 * effect are the ones passed to the getters in onSharedPreferenceChanged: mRefreshDurationII
	 * starts at 60000 here but loads as 3000 when cam_refreshII is unset.
	 */
	public String mFTPDir = android.os.Build.MODEL;
    public int cameraSelect = 0;
    public int mOrientation = 0;
	public int mOrientation_back = 0;
	
    public int zoomNum_0 = 0;
    public int zoomNum_1 = 0;
	public int rotation_fix_0 = 0;
	public int rotation_fix_1 = 0;
	public boolean librarySupport = true;
	public boolean webRTCLibSupport = true;
	public boolean yuvLibSupport = true;
	public boolean openCVLibSupport = true;
	public boolean rtspLibSupport = false;
	
    public String mFTPLogin = "";
	public String mFTPPassword = "";
	public String mCustomID = "";
	public String mLiveUrl = "";
	public int mRefreshDuration = 1000;
	public int mRefreshDurationII = 60 * 1000;
	public int mSelect_Frequency = 1;
	public int mSelect_FrequencyII = 1;
	public int mImageSize = 0;
	public int mMotionPixels = 50;
	public int mAudioValue = 50;
	public int model_select = -1;
	/**
	 * Two stored mode values; motionAndRecordValue picks one of them, and every mode check below
	 * goes through that method.
	 */
	private int motionAndRecord = 0;
	private int motionAndRecord_noAudio = 0;
	
	public boolean need_record_audio = true;
	public boolean need_send_audio = true;
	public boolean support_bkg = true;
	public boolean support_autorun = false;
	public boolean support_keepOn = false;
	public boolean support_webrtc_inSettings = true;
	public boolean support_webrtc_2way = true;
	public boolean auto_adjust_audioEffects = true;
	public boolean adjust_audioNoise = false;
	public boolean adjust_audioEcho = false;
	public boolean support_webrtc_history = true;
	public boolean support_set_property_remote = true;
	public boolean support_webrtc_2way_before = true;
	public boolean support_webrtc_history_before = true;
	public boolean support_showGoOtherTip = false;
	public boolean support_showIgnorePower = false;
	public boolean support_VideoInsteadByImageTip = false;
	
	public int mCustomImageW = 320;
	public int mCustomImageH = 240;
	public int mCustomVideoW = 320;
	public int mCustomVideoH = 240;
	public int mSelectImageW = 0;
	public int mSelectImageH = 0;
	public int mSelectVideoW = 0;
	public int mSelectVideoH = 0;
	public int videoUploadFrequency = 60;
	public boolean accountInIssues = false;
	
	public int preViewH = 240;
	public int previewW = 320;
	public int takenW = 240;
	public int takenH = 320;
	
	public String watermark_org = "CameraFTP";
    public String watermark_format = "System Default";
    public boolean watermark_on = true;
    
    public int FTPPortUse = 21;
	
	public SharedPreferences getMSharedPrefs()
	{
		return mPrefs;
	}
	public PhotoSettings(Context context) {
		mContext = context;
		mPrefs = mContext.getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
		// The listener is registered before the first load, so later commits, including the
		// repairs made during a load, reach this object.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// The load ignores its key argument, so passing null still refreshes every field.
		onSharedPreferenceChanged(mPrefs, null);// this will force a load of preferences after an update
	}
	/**
	 * Uses motionAndRecord only when audio detection is supported and model_select is 0; in every
	 * other case it uses motionAndRecord_noAudio.
	 */
	public int motionAndRecordValue(){
		if (audioDetectSupport() && model_select == 0)
			return motionAndRecord;
		else
			return motionAndRecord_noAudio;
	}
	
	/**
	 * Reads an int that is stored as a string. An empty value, or one longer than 9 characters,
	 * yields defaultValue. A value that does not parse yields 0.
	 */
	private int getEditInt(Context context, SharedPreferences sharedPreferences, String key, int defaultValue){
		String value = sharedPreferences.getString(key, ""+defaultValue);
		// Nine digits always fit in an int, so "1234567890" (10 characters) falls back to the
		// default instead of overflowing.
		if (value.length() < 1 || value.length() > 9){
			return  defaultValue;
		}
		int result;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			if (nfe.getMessage() != null){
				Toast.makeText(context, nfe.getMessage(), Toast.LENGTH_LONG);
			}
			else{
				Toast.makeText(context, nfe.toString(), Toast.LENGTH_LONG);
			}
			// Callers treat this 0 as invalid. For cam_refresh, "abc" parses to 0, which is then
			// rewritten as 1000.
			result = 0;
		}
		return result;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Changes go into this editor and are committed only when a repair was made.
		SharedPreferences.Editor e = prefs.edit();
		
		mFirstClipDuration = prefs.getBoolean("firstClipDuration2", true);
		
		boolean hasSomethingChanged = false;
		// ftp settings
		mFTPDir = prefs.getString("ftp_dir", android.os.Build.MODEL);
		// An empty directory is replaced by the device model, and the repair is written back.
		if (mFTPDir == null || mFTPDir.equals("")) {
			mFTPDir = android.os.Build.MODEL;
			e.putString("ftp_dir", android.os.Build.MODEL);
			hasSomethingChanged = true;
		}
		FTPPortUse = prefs.getInt("FTPPortUse", 21);
		
		mFTPLogin = prefs.getString("ftp_login", "");
		mCustomID = prefs.getString("ftp_cusid", "");
        mFTPPassword = prefs.getString("ftp_password", "");
		// Stored as a string; Initialize writes "0", "2", "3" or "5" here.
		mImageSize = getEditInt(mContext, prefs, "picture_size_sel", 0);
		mMotionPixels = prefs.getInt("motion_value", 50);
		mAudioValue = prefs.getInt("audio_value", 50);
		
		mRefreshDuration = getEditInt(mContext, prefs, "cam_refresh", 1000);
		// A stored "0", or an unparseable value, becomes 1000 both in the field and in the
		// preferences.
		if (mRefreshDuration == 0){
			e.putString("cam_refresh", ""+1000);
			mRefreshDuration = 1000;
			hasSomethingChanged = true;
		}
		mRefreshDurationII = getEditInt(mContext, prefs, "cam_refreshII", 3000);
		if (mRefreshDurationII == 0){
			e.putString("cam_refreshII", ""+3000);
			mRefreshDurationII = 3000;
			hasSomethingChanged = true;
		}
		
		webRTCLibSupport = prefs.getBoolean("webrtc_Support", true); //Library support
        librarySupport = prefs.getBoolean("library_Support", true); //Library support
        yuvLibSupport = prefs.getBoolean("YUV_Lib_Support", true); //YUV Library support
        openCVLibSupport = prefs.getBoolean("OpenCV_Lib_Support", true); //OpenCV Library support
        rtspLibSupport = prefs.getBoolean("RTSP_Lib_Support", false); //RTSP Library support
        rtspLibSupport = false;
		// These values are stored as strings, so each is parsed separately and falls back to 0
		// when parsing fails.
		try {
            cameraSelect = Integer.parseInt(prefs.getString("camera_select", "0"));
        }
        catch (Exception ex){
            cameraSelect = 0;
        }
        
        try {
            zoomNum_0 = Integer.parseInt(prefs.getString("zoomNum_0", "0"));
        }
        catch (Exception ex){
            zoomNum_0 = 0;
        }
		
		try {
            rotation_fix_0 = Integer.parseInt(prefs.getString("rotation_fix_0", "0"));
        }
        catch (Exception ex){
            rotation_fix_0 = 0;
        }
		try {
            rotation_fix_1 = Integer.parseInt(prefs.getString("rotation_fix_1", "0"));
        }
        catch (Exception ex){
            rotation_fix_1 = 0;
        }
        
        try {
            zoomNum_1 = Integer.parseInt(prefs.getString("zoomNum_1", "0"));
        }
        catch (Exception ex){
            zoomNum_1 = 0;
        }
		
		// An unset key gives -1, but an unparseable string gives 0, and 0 is the value the
		// model_select == 0 checks below match.
		try {
            model_select = Integer.parseInt(prefs.getString("model_select", "-1"));
        }
        catch (Exception ex){
            model_select = 0;
        }
        
		try {
            motionAndRecord = Integer.parseInt(prefs.getString("motion_record_set", "0"));
        }
        catch (Exception ex){
            motionAndRecord = 0;
        }
		
		try {
            motionAndRecord_noAudio = Integer.parseInt(prefs.getString("motion_record_set_noAudio", "0"));
        }
        catch (Exception ex){
            motionAndRecord_noAudio = 0;
        }
		
		mOrientation = prefs.getInt("mOritation", 0);
		mOrientation_back = prefs.getInt("mOritation_back", 0);
		
		support_bkg = prefs.getBoolean("support_bkgd", true);
        need_record_audio = prefs.getBoolean("need_record_audio", true);
        need_send_audio = prefs.getBoolean("need_send_audio", true);
        support_autorun = prefs.getBoolean("support_autorun", false);
        support_keepOn = prefs.getBoolean("support_keepOn", false);
        auto_adjust_audioEffects = prefs.getBoolean("auto_adjust_audioEffects", true);
        adjust_audioNoise = prefs.getBoolean("adjust_audioNoise", false);
        adjust_audioEcho = prefs.getBoolean("adjust_audioEcho", false);
        support_webrtc_inSettings = prefs.getBoolean("support_webrtc", true);
        support_webrtc_2way = prefs.getBoolean("support_webrtc_2way", true);
        support_webrtc_2way_before = prefs.getBoolean("support_webrtc_2way_before", true);
        support_webrtc_history = prefs.getBoolean("support_webrtc_history", true);
        support_webrtc_history_before = prefs.getBoolean("support_webrtc_history_before", true);
        support_set_property_remote = prefs.getBoolean("support_set_property_remote", true);
        support_showGoOtherTip = prefs.getBoolean("support_showGoOtherTip", false);
        support_showIgnorePower = prefs.getBoolean("support_showIgnorePower", false);
        support_VideoInsteadByImageTip = prefs.getBoolean("support_VideoInsteadByImageTip", false);
		previewW = prefs.getInt("previewW", 320);
		preViewH = prefs.getInt("previewH", 240);
		
		takenW = prefs.getInt("takenW", 320);
		takenH = prefs.getInt("takenH", 240);
		
		mCustomImageW = prefs.getInt("picture_size_custom_w_int", 320);
		mCustomImageH = prefs.getInt("picture_size_custom_h_int", 240);
		mCustomVideoW = prefs.getInt("video_size_custom_w", 320);
		mCustomVideoH = prefs.getInt("video_size_custom_h", 240);
		mSelectImageW = prefs.getInt("mSelectImageW", 0);
		mSelectImageH = prefs.getInt("mSelectImageH", 0);
		mSelectVideoW = prefs.getInt("mSelectVideoW", 0);
		mSelectVideoH = prefs.getInt("mSelectVideoH", 0);

		mSelect_Frequency = prefs.getInt("mSelect_Frequency", 1);
		mSelect_FrequencyII = prefs.getInt("mSelect_FrequencyII", 1);
		
		// checkInSet returning -1 counts as not found. Any unlisted value other than 1 is reset to
		// 1000 and saved.
		if (CommonParams.checkInSet(CommonParams.image_fre_value,mSelect_FrequencyII)==-1 && mSelect_FrequencyII !=1){
			Log.e("FrequencyII not match",""+mSelect_FrequencyII);
			mSelect_FrequencyII = 1000;
			e.putInt("mSelect_FrequencyII", 1000);
			hasSomethingChanged = true;
		}
		videoUploadFrequency = prefs.getInt("videoUploadFrequency", 60);
		accountInIssues = prefs.getBoolean("accountInIssues", false);
		
		mLiveUrl = prefs.getString("LiveUrl", "");
		watermark_org = prefs.getString("watermark_org", "CameraFTP");
		watermark_format = prefs.getString("watermark_format", "System Default");
		watermark_on = prefs.getBoolean("watermark_on", true);
		if (hasSomethingChanged) {
			// Committing fires this listener again. That reload finds the repaired values, so it
			// does not commit a second time.
			e.commit();
		}
	}

	
	/**
	 * True for mode 1 or 2 of the value chosen by motionAndRecordValue.
	 */
	public boolean isAlwaysRecordingTwoScene(){
		return motionAndRecordValue() == 1 || motionAndRecordValue() == 2;
	}
	
	public boolean recordNeedMotion(){
		// Motion is needed unless the mode is 1 or recording is audio-only (mode 4 with
		// model_select 0).
		return !(motionAndRecordValue() == 1) && !(isRecordingOnlyByAudio());
	}
	public boolean isRecordingOnlyByAudio(){
		return model_select == 0 && motionAndRecordValue() == 4;
	}
	public boolean needAudioDetection(){
		// Mode 2, 3 or 4 needs audio detection, but only when model_select is 0.
		return model_select == 0 && (motionAndRecordValue() == 4 || motionAndRecordValue() == 2 || motionAndRecordValue() == 3);
	}
	
	public boolean audioDetectSupport(){
		// Needs both the static CoreParams flag and the stored webrtc_Support preference.
		return CoreParams.supportWebRTCByAPI && webRTCLibSupport;
	}
	
	/**
	 * Clamps mSelect_Frequency into 33..1000, with 1 or less mapped to 1000. Examples: 0 gives
	 * 1000, 20 gives 33, 500 stays 500, 2000 gives 1000.
	 */
	public int getSelect_Frequency_temp()
	{
		int temp = mSelect_Frequency;
		if (temp<=1){temp=1000;}
		if (temp<=33){temp=33;}
		if (temp>=1000){temp=1000;}
		return temp;
	}

	/**
	 * localTotal = 1000 / clamped frequency, which ranges from 1 to 30. Example: a frequency of
	 * 200 gives 5, so with total 20 the fetched indices are 1, 2, 6, 10 and 14, from
	 * distributeNumbers(19, 5).
	 */
	public boolean ShouldFetchData(int index, int total, boolean firstShot)
	{
		int localTotal = 1000/getSelect_Frequency_temp();

		// A frequency of 50 or less gives 20 or more: the first localTotal indices are fetched and
		// the rest are skipped.
		if (localTotal>=20)
		{
			if (index<=localTotal){
				return true;
			}
			else{
				return false;
			}
		}
	    
		if (total<=localTotal)
		{
			return true;
		}
		
		// localTotal is 1 for frequencies from 501 to 1000; only index 1 is fetched then.
		if (localTotal==1)
		{
			if (localTotal==index)
			{
				return true;
			}
			else{
				return false;
			}
		}
		else if (total>0 && index>0)
		{
			// Reached only with total > localTotal >= 2, so distributeNumbers gets N >= M >= 2 and
			// always takes its first branch.
			int parts = localTotal;
			return inFetchRange(index,total,parts);
		}
		// Reached only when total or index is not positive; the caller's firstShot decides.
		return firstShot;
	}
	
	private boolean inFetchRange(int index, int total, int parts)
	{
		// total - 1 is used because distributeNumbers always adds 1 itself and then spreads the
		// other parts from 2 upward.
		List<Integer> list_result = distributeNumbers(total-1, parts);
		for (Integer num : list_result) {
   		 if (num == index) {
   			 return true;
   		 }
   	}
		 return false;
	}
	
	/**
	 * 均分数字
	 *
	 * @param N 总和
	 * @param M 要分割的份数
	 * @return List<N>  均分后的结果
	 */
	public static List<Integer> distributeNumbers(int N, int M) {
	    List<Integer> result = new ArrayList<>();
	    // The list always starts with 1; the other M - 1 values start at 2.
	    int begin = 2;
	    result.add(1);
	    // 如果M小于等于N，按间隔直接计算
	    if (M-1 <= N-1) {
	        // Example: N = 19, M = 5 gives interval 18 / 4 = 4 and the list [1, 2, 6, 10, 14].
	        int interval = (N-1) / (M-1);
	        for (int i = 0; i < M-1; i++) {
	            result.add(begin);
	            begin += interval;
	        }
	    } else { // 如果M大于N，先依次添加N-1个数，再按间隔添加其余的数
	        for (int i = 0; i < N-1; i++) {
	            result.add(begin);
	            begin += 1;
	        }
	        int remainder = M-1 - (N-1);
	        int interval = (N - (N-1) - 1) / remainder;
	        for (int i = 0; i < remainder; i++) {
	            N += interval;
	            result.add(N);
	        }
	    }
	    return result;
	}
	
	/**
	 * Each overload commits synchronously, which triggers a full reload of the fields.
	 */
	public void SavePreferSettings(String key, String value) {
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		prefeditor.putString(key, value);
		prefeditor.commit();
	}
	
	public void SavePreferSettings(String key, boolean value) {
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		prefeditor.putBoolean(key, value);
		prefeditor.commit();
	}
	
	public void SavePreferSettings(String key, int value) {
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		prefeditor.putInt(key, value);
		prefeditor.commit();
	}
	
	public void finishedFirstClip() {
		mFirstClipDuration = false;
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		prefeditor.putBoolean("firstClipDuration", mFirstClipDuration);
		prefeditor.commit();
	}
	/**
	 * Same effect as the String overload of SavePreferSettings.
	 */
	public void update(String key, String value)
	{
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		prefeditor.putString(key, value);
		prefeditor.commit();
	}
	public void updateBoolean(String key, boolean value)
	{
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		prefeditor.putBoolean(key, value);
		prefeditor.commit();
	}
	/**
	 * Two separate commits, so the fields are reloaded twice.
	 */
	public void SaveUserInfo(String mgz_account_lst, String mgz_password_lst) {
		SavePreferSettings("ftp_login", mgz_account_lst);
		SavePreferSettings("ftp_password", mgz_password_lst);
	}
	
	/**
	 * Seeds the refresh, size and motion keys in one commit and then stores the login in a
	 * separate commit through SaveUserInfo.
	 */
	public void Initialize(String mgz_account_lst, String mgz_password_lst, int iFrequency, String imageSize) {
		SharedPreferences.Editor prefeditor = mPrefs.edit();
		// A 0 frequency stores "200"; otherwise the value is capped at 200, so 1000 stores "200"
		// and 50 stores "50".
		prefeditor.putString("cam_refresh", ""+((iFrequency != 0) ?Math.min(iFrequency, 200):200));
		// Below 33, or 0, stores "1". Otherwise the integer quotient by 33 is passed through
		// StringUtil.StrToInt, for example 1000 / 33 = 30.
		prefeditor.putString("cam_refreshII", ""+((iFrequency == 0 || iFrequency < 33) ? 1:StringUtil.StrToInt(iFrequency/33)));
		if (imageSize != null && !imageSize.equals("")) {
			if (imageSize.equals("320x240")) prefeditor.putString("picture_size_sel", "0");
			else if (imageSize.equals("640x480"))
				prefeditor.putString("picture_size_sel", "2");
			else if (imageSize.equals("1024x768"))
				prefeditor.putString("picture_size_sel", "3");
			else {
				// Any other size string selects 5 and stores the width and height from "WxH". A
				// non-numeric part makes parseInt throw before the commit.
				prefeditor.putString("picture_size_sel", "5");
				String sizeArray[] = imageSize.split("x");
				if (sizeArray != null && sizeArray.length == 2) {
					prefeditor.putInt("picture_size_custom_w_int", Integer.parseInt(sizeArray[0]));
					prefeditor.putInt("picture_size_custom_h_int", Integer.parseInt(sizeArray[1]));
				}
				else prefeditor.putString("picture_size_sel", "0");
			}
		}
		else {
			prefeditor.putString("picture_size_sel", "0");
		}
		prefeditor.putBoolean("motion_detect", true);
		prefeditor.commit();

		SaveUserInfo(mgz_account_lst, mgz_password_lst);
	}
}
