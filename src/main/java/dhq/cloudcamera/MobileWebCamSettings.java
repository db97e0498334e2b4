/*
 * Backs the app's settings screen with the "webcamsettings" preferences and keeps each
 * preference's summary text in step with its stored value. On create it registers itself as the
 * change listener and calls the handler once, so summaries are filled before any edit. The handler
 * ignores which key changed and rebuilds every summary each time. It also fills in an empty FTP
 * directory with a default and forces the FTP upload task to reconnect.
 */
package dhq.CloudCamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

public class MobileWebCamSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public String mFTPDir = "";
	private Context mContext = null;
	private SharedPreferences mPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("webcamsettings");
		addPreferencesFromResource(R.layout.settings);
		mPrefs = getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// An empty key is enough here because the handler never reads the key.
		onSharedPreferenceChanged(mPrefs, "");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		mFTPDir = prefs.getString("ftp_dir", "");
		// Committing this default notifies listeners again, but on that pass the value is no
		// longer empty, so the recursion stops.
		if (mFTPDir.equals("")) {
			// Default the FTP directory to the device model
			mFTPDir = Build.MODEL;
			EditTextPreference etp = (EditTextPreference) findPreference("ftp_dir");
			etp.setText(mFTPDir);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("ftp_dir", mFTPDir);			
			edit.commit();
		}
		// This runs after any preference change, not only FTP ones.
		PhotoService.UploadFTPPhotoTask.ForceReconnect();
		getPreferenceManager().findPreference("ftp_dir").setSummary(
				mFTPDir);
		// Picture Quality
		String value_picture_size_sel = prefs.getString(
				"picture_size_sel", "");
		String str_picture_size_sel;
		switch (Integer.parseInt(value_picture_size_sel)) {
		case 0:
			str_picture_size_sel = "320*240";
			break;
		case 1:
			str_picture_size_sel = "640*480";
			break;
		case 2:
			str_picture_size_sel = "800*600";
			break;
		case 3:
			str_picture_size_sel = "1280*960";
			break;
		// Any index outside 0 to 3 shows the smallest size.
		default:
			str_picture_size_sel = "320*240";
			break;
		}
		getPreferenceManager().findPreference(
				"picture_size_sel").setSummary(str_picture_size_sel);

		// Refresh interval
		String cam_refresh = prefs.getString("cam_refresh", "");
		// For example, a stored value of "30" shows "1 image / 30s".
		getPreferenceManager().findPreference(
				"cam_refresh").setSummary("1 image / "+cam_refresh+"s");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
