/*
 * A dialog preference that shows a seek bar with a value label and saves the chosen integer as
 * soon as the finger is lifted from the bar. The constructor reads its settings from android:
 * attributes. onCreateDialogView builds the view and loads the stored value, and onBindDialogView
 * applies the maximum afterwards. Opening and dismissing the dialog flip the static audio_on flag
 * and report "on" or "off" to an optional callback.
 */
package dhq.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import dhq.common.util.LocalResource;
import dhq.common.util.UIUtil;
import dhq.ui.R;
import dhq.util.PhotoSettings;

public class SeekBaPreferenceWithProgress extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String androids = "http://schemas.android.com/apk/res/android";
	private final String mSuffix;
	private final int mDefault;
	private int mMax;
	private int mValue = 0;
	private TextView mValueText;
	public ProgressBar mProgress;
	public SeekBar mSeekBar;
	private final Context mContext;
	private PhotoSettings mPhotoSettings = null;
	public TextView motionText;
	public static boolean audio_on;
	PreferenceCallBK callBK;

	public interface PreferenceCallBK{
		public void message(String m);
	}

	public void setCallBK(PreferenceCallBK call){
		callBK = call;
	}

	public SeekBaPreferenceWithProgress(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		// Reads android:text as a suffix for the displayed value, plus android:defaultValue (0 if
		// absent) and android:max (100 if absent).
		mSuffix = attrs.getAttributeValue(androids, "text");
		mDefault = attrs.getAttributeIntValue(androids, "defaultValue", 0);
		mMax = attrs.getAttributeIntValue(androids, "max", 100);
		mPhotoSettings = new PhotoSettings(context);
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(
				R.layout.layout_motion,
				null);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mValueText = (TextView) view.findViewById(R.id.setValue);
		// Falls back to mDefault when nothing has been stored yet.
		if (shouldPersist())
			mValue = getPersistedInt(mDefault);
		mSeekBar.setProgress(mValue);
		mValueText.setText(mValue + "");
		motionText = (TextView) view.findViewById(R.id.motionDes);
		// audio_on is static, so it is shared by all instances. It is true while a dialog is open
		// and false after dismiss. callBK, where set, must be set before the dialog opens.
		audio_on = true;
		if (callBK != null) callBK.message("on");
		return view;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The maximum reaches the bar only when the dialog is bound, so setMax(int) must be called
		// before the dialog opens to take effect there.
		mSeekBar.setMax(mMax);
		
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore the stored int is read, or 0 when not persisting; otherwise defaultValue must
		// be a non-null Integer or the cast and unboxing fail.
		if (restore)
			mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
		else 
			mValue = (Integer) defaultValue;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {

	}

	public void onStartTrackingTouch(SeekBar seek) {

	}

	/**
	 * The value is saved on touch release, whichever dialog button is pressed later.
	 */
	public void onStopTrackingTouch(SeekBar seek) {
		int value = seek.getProgress();
		String t = String.valueOf(value);
		// For example, progress 40 with suffix "%" shows "40%".
		mValueText.setText(mSuffix == null ? t : t.concat(mSuffix));
		if (shouldPersist()) 
			persistInt(value);
		callChangeListener(Integer.valueOf(value));
	}

	public void setMax(int max) {
		mMax = max;
	}

	public int getMax() {
		return mMax;
	}

	public void setProgress(int progress) {
		mValue = progress;
		// Before the dialog view exists, only mValue is updated.
		if (mSeekBar != null)
			mSeekBar.setProgress(progress);
	}

	public int getProgress() {
		return mValue;
	}

	@Override
	protected void onClick() {
		super.onClick();
		// super.onClick shows the dialog, so getDialog() is available for styling here.
		UIUtil.setCustomDialogStyle((AlertDialog) getDialog(), mContext);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		audio_on = false;
		if (callBK != null) callBK.message("off");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		builder.setTitle(getTitle());

		// With null listeners, both buttons only close the dialog.
		builder.setPositiveButton(LocalResource.getInstance().GetString("button_ok"), null);
		builder.setNegativeButton(LocalResource.getInstance().GetString("button_cancel"), null);
	}

}
