/*
 * Backs a settings dialog where the user picks a watermark time format from a spinner and types an
 * organization name, while a sample line shows the resulting watermark text. onCreateDialogView
 * reads the current values from the PhotoSettings made in the constructor. Each spinner pick or
 * text edit is saved at once through SavePreferSettings, not when the dialog closes. onClick lets
 * the base class show the dialog first, then restyles it, relabels the buttons and hides the
 * positive one.
 */
package dhq.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.common.util.UIUtil;
import dhq.ui.R;
import dhq.util.PhotoSettings;

public class WaterMarkSetDialogPreference extends DialogPreference {
    private final Context mContext;
    private final String waterSample = "";
    private PhotoSettings mPhotoSettings = null;
    

    public WaterMarkSetDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mPhotoSettings = new PhotoSettings(context);
    }

    public WaterMarkSetDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        mPhotoSettings = new PhotoSettings(context);

    }
        
    

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_watermark, null);
        final String watermark_org = mPhotoSettings.watermark_org;
        String watermark_format = mPhotoSettings.watermark_format;
        final boolean wateOn = mPhotoSettings.watermark_on;
        
        final String[] mStrS = mContext.getResources().getStringArray(R.array.waterTimeFormatS);
        final TextView sampleTxt = (TextView) view.findViewById(R.id.timeTxt);
        // The first sample is built from the stored format and organization, before any listener
        // has run.
        sampleTxt.setText(StringUtil.getWaterTimeStr(watermark_format, watermark_org, mContext));
         
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as an index into mStrS, so it has to stay
                // below mStrS.length.
                mPhotoSettings.SavePreferSettings("watermark_format", mStrS[position]);
                //apply to the text
                String waterTimeStr = StringUtil.getWaterTimeStr(mStrS[position], mPhotoSettings.watermark_org, mContext);
                // When the built text is empty, a localized placeholder is shown so the sample
                // line never goes blank.
                if (TextUtils.isEmpty(waterTimeStr))
                    waterTimeStr = LocalResource.getInstance().GetString("displayNothing"); 
                sampleTxt.setText(waterTimeStr);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Finds the first case-insensitive match of the stored format. With no match, pos ends at
        // mStrS.length, for example 3 for a three-entry array, and the range check below then
        // selects entry 0.
        int pos = 0;
        for (String item : mStrS) {
            if (item.equalsIgnoreCase(watermark_format))
                break;
            pos++;
        }
        spinner.setSelection(mStrS.length > pos && pos >= 0? pos : 0);

        final EditText orgNameEditTxt = (EditText) view.findViewById(R.id.orgName);
        orgNameEditTxt.setText(watermark_org);
        orgNameEditTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            
            @Override
            public void afterTextChanged(Editable s) {
                String strS = s.toString();
                // Names over 20 characters are cut to 20 and written back. That setText fires
                // afterTextChanged again with the 20-character text, which passes this check, so
                // the sample and save run for it and then once more in this outer call.
                if (strS.length() > 20) {
                    Toast.makeText(mContext, LocalResource.getInstance().GetString("timeStrReachLimit"),
                            Toast.LENGTH_SHORT).show();
                    strS = strS.substring(0, 20);
                    orgNameEditTxt.setText(strS);
                }
                // The format comes from the stored settings field, not from the spinner, while the
                // organization comes from the typed text.
                String waterTimeStr = StringUtil.getWaterTimeStr(mPhotoSettings.watermark_format, strS, mContext);
                if (TextUtils.isEmpty(waterTimeStr))
                    waterTimeStr = LocalResource.getInstance().GetString("displayNothing");
                sampleTxt.setText(waterTimeStr);
                mPhotoSettings.SavePreferSettings("watermark_org", strS);
            }
        });
        
        return view;
    }

    @Override
    protected void onClick() {
        // super.onClick shows the dialog, so getDialog only returns it after this call; the
        // styling and button lookups below depend on that order.
        super.onClick();
        
        UIUtil.setCustomDialogStyle((AlertDialog)getDialog(), mContext);
        AlertDialog dialog = (AlertDialog)getDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(LocalResource.getInstance().GetString("button_ok"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(LocalResource.getInstance().GetString("save_text"));
        // With the positive button gone, the relabeled negative button is the only button left to
        // close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

}
