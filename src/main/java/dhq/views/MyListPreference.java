/*
 * Provides a list setting whose dialog uses a custom layout. The row to highlight is chosen by
 * matching the dialog title against localised strings and reading PhotoSettings.
 * onPrepareDialogBuilder stores the index of the current value, and onCreateDialogView builds the
 * list. onItemClick rejects blocked rows, stores the tapped index and closes the dialog.
 * onDialogClosed then applies that entry through callChangeListener. For the license dialog, the
 * entries are first replaced from LicenseBindManager.
 */
package dhq.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dhq.cloudcamera.R;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.LocalResource;
import dhq.common.util.UIUtil;
import dhq.util.CameraUtils;
import dhq.util.PhotoSettings;

public class MyListPreference extends ListPreference  implements AdapterView.OnItemClickListener  {
	
	public static final String TAG = "ThemedListPreference";

	private TextView mDialogTitle_sub;
 
	private CharSequence mDialogTitle;
	
	private final PhotoSettings mSettings ;
	
	private boolean isLicenseBind=false;
	/**
	 * The index of the clicked entry.
	 * We need this since onDialogClosed doesn't give us this info
	 */
	private int mClickedDialogEntryIndex;
	private final Context mContext;
	/**
	 * Recomputed from the settings on every getView call, not from getValue. It is -1 when
	 * findIndexOfValue finds no match, which leaves every row unhighlighted.
	 */
	private int selectPosition ;
	
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSettings = new PhotoSettings( context);
		mContext = context;
		
	}
	
	public MyListPreference(Context context) {
		super(context );
		mSettings = new PhotoSettings( context);
		mContext = context;
		
	}
	
	@Override
	protected View onCreateDialogView() {

		// The layout must contain dialog_title, dialog_title_sub and android.R.id.list.
		final View view = View.inflate(getContext(), R.layout.dialog_settings, null);
		
		mDialogTitle_sub = (TextView)view.findViewById(R.id.dialog_title_sub);
		
		mDialogTitle = getDialogTitle();
		if (mDialogTitle == null) {
			mDialogTitle = getTitle();
		}
		
		TextView titleView = (TextView)view.findViewById(R.id.dialog_title);
		titleView.setText(mDialogTitle);

		ListView list = (ListView)view.findViewById(android.R.id.list);
		
		
		
		// Title matching ignores case. The entries are replaced before the adapter is built, so
		// the list shows the license choices.
		if(mDialogTitle.toString().toLowerCase().startsWith( LocalResource.getInstance().GetString("Preference_license_select_dialog").toLowerCase() )){
			LicenseBindManager.getLicenses();
			setEntries(LicenseBindManager.entries);
			setEntryValues(LicenseBindManager.entryValues);
			isLicenseBind =true;
		}
			
		
		ListAdapter adapter = new ArrayAdapter<CharSequence>(getContext(),
				R.layout.prefer_listitem, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View listItemView = super.getView(position, convertView, parent);

				
				// For resolution dialogs, the subtitle shows the plan level (the first entry) and
				// the selected camera's maximum size. In mode 0 the row is found by matching the
				// video width as an entry value; otherwise the image width is used.
				if(mDialogTitle.toString().toLowerCase().startsWith( LocalResource.getInstance().GetString("Select_video_resolution").toLowerCase() ) 
						||mDialogTitle.toString().toLowerCase().startsWith( LocalResource.getInstance().GetString("Select_image_resolution").toLowerCase() )) {
					
					mDialogTitle_sub.setVisibility(View.VISIBLE);
					 
					String sub = LocalResource.getInstance().GetString("resolution_limit")+" ";
					String text = "";
					if(mSettings.model_select ==0){
						text = ""+ mSettings.mSelectVideoW;
						sub += CameraUtils.getMaxPreviewSize(mSettings.cameraSelect);
					}
					else{
						text = ""+ mSettings.mSelectImageW;
						sub += CameraUtils.getMaxImageSize(mSettings.cameraSelect);
					}
					
					mDialogTitle_sub.setText(LocalResource.getInstance().GetString("plan_level")
							+" "+getEntries()[0]+", "+sub);		 
					
					selectPosition = findIndexOfValue(text);
					 
				}
				else if(mDialogTitle.toString().toLowerCase().contains(LocalResource.getInstance().GetString("Video_Frame_Rate").toLowerCase()) 
						|| mDialogTitle.toString().toLowerCase().contains(LocalResource.getInstance().GetString("Image_Upload_Frequency").toLowerCase()) ) {
					
					mDialogTitle_sub.setVisibility(View.VISIBLE);
					mDialogTitle_sub.setText(LocalResource.getInstance().GetString("plan_level")
							+" "+getEntries()[0]); 
					String text = "";
					if(mSettings.model_select ==0){
						text = ""+ mSettings.mSelect_Frequency;
					}
					else{
						text = ""+ mSettings.mSelect_FrequencyII;
					}
					selectPosition = findIndexOfValue(text);
					
				}
				else if(mDialogTitle.toString().toLowerCase().contains(LocalResource.getInstance().GetString("Preference_cam_mode").toLowerCase() ) ){
					
					// The camera-mode dialog highlights row 0 for mode 0 and row 1 for any other
					// mode.
					if(mSettings.model_select ==0)
						selectPosition = 0;
					else
						selectPosition = 1;
					
				}
				else if(mDialogTitle.toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_cam_select_text").toLowerCase())  
						&&  !mDialogTitle.toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_license_text").toLowerCase()) ){
				
					// Titles that also contain the license text are excluded here.
					if(mSettings.cameraSelect ==0)
						selectPosition = 0;
					else
						selectPosition = 1;
					
				}
				 
				else if( mDialogTitle.toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_cam_motion").toLowerCase() ) ){
					
					// Stored values 1 to 4 map to rows 4 to 1 in reverse order, and anything else
					// maps to row 0. This branch is tested before the no-audio branch, so a title
					// matching both strings uses this mapping.
					selectPosition = mSettings.motionAndRecordValue(); 
					if( selectPosition ==1 ) 
						selectPosition=4;
					else if( selectPosition ==2 ) 
						selectPosition=3;
					else if( selectPosition ==3 )	
						selectPosition=2;
					else if( selectPosition ==4 ) 
						selectPosition=1;
					else 
						selectPosition=0;
					 
				} 
				else if( mDialogTitle.toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_cam_motion_noAudio").toLowerCase() ) ){
					
					// In the shorter no-audio list, value 1 maps to row 2, value 2 to row 1, and
					// anything else to row 0.
					selectPosition = mSettings.motionAndRecordValue(); 
					if( selectPosition ==1 ) 
						selectPosition=2;
					else if( selectPosition ==2 ) 
						selectPosition=1;
					else 
						selectPosition=0;
					
				} 
		 
				if(selectPosition == position) {				
					((TextView)listItemView).setTextColor(Color.rgb(69, 149, 229)); 
					((TextView)listItemView).setBackgroundColor(Color.LTGRAY); 
				}
				else {				
					((TextView)listItemView).setTextColor(Color.BLACK); 
					((TextView)listItemView).setBackgroundColor(Color.TRANSPARENT);
				}
				
				// grey out continuous recording when the license does not allow it
				if(((mDialogTitle.toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_cam_motion").toLowerCase() )
						||mDialogTitle.toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_cam_motion_noAudio").toLowerCase() ))
						&& !LicenseBindManager.isContinuous())
						&&((TextView)listItemView).getText().toString().toLowerCase().contains( LocalResource.getInstance().GetString("Preference_cam_motion_continuously_text").toLowerCase() )) {
					((TextView)listItemView).setTextColor(Color.LTGRAY); 
					((TextView)listItemView).setBackgroundColor(Color.TRANSPARENT);
				}
				
				return listItemView;
			}
			
		};
		
		list.setAdapter(adapter);
		
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
	
		list.setOnItemClickListener(this);
		
		return view;
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// Without entries, the stock ListPreference dialog is used.
		if (getEntries() == null || getEntryValues() == null) {
			super.onPrepareDialogBuilder(builder);
			return;
		}

		// Starts at the current value, so pressing OK without tapping a row re-applies it. The
		// index is -1 when the value is not among the entries.
		mClickedDialogEntryIndex = findIndexOfValue(getValue());
		// The title comes from the custom view instead of the builder.
		builder.setTitle(null);
	

		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNegativeButton(R.string.button_cancel, null);
	}
 
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// false stops ListPreference from applying its own selection, so only the index tracked by
		// this class is committed.
		super.onDialogClosed(false);

		if (positiveResult && mClickedDialogEntryIndex >= 0 && getEntryValues() != null) {
			String value = getEntryValues()[mClickedDialogEntryIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
	
	@Override
	protected void onClick() {
		super.onClick();

		UIUtil.setCustomDialogStyle( (AlertDialog) getDialog(), mContext );
	}
	
	
	
	/**
	 * A blocked row returns early and keeps the dialog open. If the row has no recordMotionType
	 * view, the lookup yields null, the exception is caught, and the tap is accepted.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 		 
						try {
							TextView tv = (TextView)view.findViewById(R.id.recordMotionType);
							if( tv.getText().toString().contains(
									LocalResource.getInstance().GetString("Preference_cam_motion_continuously_text")) 
									&& ! LicenseBindManager.isContinuous()	){
								return;
							}
							
							if(tv.getText().toString().contains(
									LocalResource.getInstance().GetString("Record_when_sound_detected")) 
									&& ! mSettings.need_record_audio	){
								 
							    // The sound-detection row needs audio recording enabled. Otherwise
							    // a centred toast explains why it cannot be chosen.
							    Toast toast = Toast.makeText(mContext, 
									 LocalResource.getInstance().GetString("Audio_capture_disabled") , 
									 Toast.LENGTH_LONG);  
							    toast .setGravity(Gravity.CENTER, 0, 0);  
							    toast.show();  
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					
		
		mClickedDialogEntryIndex = position;
		// Marks the positive button as clicked, so the dismiss that follows calls
		// onDialogClosed(true) and commits the tapped entry.
		this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
		getDialog().dismiss();
	}


  
	 
}
