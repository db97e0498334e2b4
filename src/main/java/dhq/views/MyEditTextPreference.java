/*
 * Provides the edit-text setting for the FTP folder name. On confirm, a new non-empty name that
 * differs from the stored "ftp_dir" is passed to SettingsActivity.editFolderNameOnServer.
 * Otherwise the previous value is written back. The field is prefilled from PhotoSettings, and the
 * dialog is restyled each time it opens. setOutContext must be given the SettingsActivity before a
 * changed name is confirmed.
 */
package dhq.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dhq.cloudcamera.R;
import dhq.cloudcamera.SettingsActivity;
import dhq.common.util.UIUtil;
import dhq.util.PhotoSettings;

public class MyEditTextPreference extends EditTextPreference  {
 
	Context mContext = null;
	
	SettingsActivity  activitySettings = null;
	
	public MyEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public MyEditTextPreference(Context context) {
		super(context );
		mContext = context;
		
	}
	public void setOutContext(Context c){
		activitySettings = (SettingsActivity) c;
		mContext = c;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		// The old value is read before super, because super with a positive result may persist the
		// edited text.
		String ftpDir = getSharedPreferences().getString("ftp_dir", "");  
		
		super.onDialogClosed(positiveResult);

		String newname = getEditText().getText().toString().trim() ;
		
		// The comparison ignores case, so a name that differs only in letter case is treated as
		// unchanged. An empty name also falls through to the restore.
		if(!newname.equalsIgnoreCase("") && !newname.equalsIgnoreCase(ftpDir)) {
			if (positiveResult) {
				// Only the rename call happens here. The stored preference already holds the new
				// text written by super.
				activitySettings.editFolderNameOnServer( ftpDir, newname );
			}
			return;
		}
		
		// keep the previous folder name
		getSharedPreferences().edit().putString("ftp_dir", ftpDir).commit();
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		
		super.onAddEditTextToDialogView(dialogView, editText);
		
	 
		// PhotoSettings is rebuilt each time, so the field shows the currently saved folder.
		PhotoSettings   mSettings = new PhotoSettings( mContext );
	 
	 
		String destDir = mSettings.mFTPDir;
		editText.setText(destDir);
	}
	
	@Override
	protected void onClick() {
		super.onClick(); 
		
		// Read after super.onClick has shown the dialog, so the buttons exist and can be
		// relabelled.
		AlertDialog mDialog = (AlertDialog) getDialog();
		if (mDialog != null) { 
			Button bPos = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			bPos.setText(R.string.button_ok); 
			Button bNet = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			bNet.setText(R.string.button_cancel); 
		} 
		EditText et = getEditText();
		et.setTextColor(Color.rgb(60, 60, 60));
		et.setBackgroundResource(R.drawable.edit_bg);  
		UIUtil.setCustomDialogStyle( (AlertDialog) getDialog(), mContext );
	}

	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) { 
	
		super.onPrepareDialogBuilder(builder);
		
		builder.setTitle(getTitle()); 
	}


 
	
	
}
