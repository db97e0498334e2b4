/*
 * Same footer item as FooterButton, but the wrapper gets the text_selector drawable and the icon
 * colour is not set at construction. Here setTextColor turns the icon and description blue instead
 * of changing the background. The past-due badge and enable handling follow the same rules.
 */
package dhq.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dhq.common.ui.IconTextView2;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

public class FooterButtonWithoutBG extends LinearLayout {
	private View layout;
	private LinearLayout container;
	private IconTextView2 iconTV2;
	private TextView desc;
	public FooterButtonWithoutBG(Context context, int icon, String description, Boolean isEnable, OnClickListener listener, int accountStatu) {	
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(LocalResource.getInstance().GetLayoutID("footerbutton"), null);
		// Weight 1 on both this view and the inflated layout lets sibling footer items split a
		// horizontal row evenly.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	param.gravity = Gravity.CENTER;
    	param.weight = 1;
    	super.setLayoutParams(param);
    	layout.setLayoutParams(param);
		super.addView(layout);
		container = (LinearLayout)layout.findViewWithTag("wrapper");
		container.setBackgroundResource(LocalResource.getInstance().GetDrawableID("text_selector"));
		iconTV2 = (IconTextView2)layout.findViewWithTag("icon");
		// The icon keeps the colour from the footerbutton layout until setTextColor runs.
		iconTV2.setText(icon);
		desc = (TextView)container.findViewWithTag("descr");
		desc.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		desc.setText(description);
		container.setOnClickListener(listener);
		// isEnable is auto-unboxed, so passing null throws NullPointerException.
		EnableOrDisable(isEnable);
		if(description.equalsIgnoreCase(LocalResource.getInstance().GetString("cameraprev_myaccount"))){
			if(accountStatu != 0){
				desc.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
			}
			// The Past_due badge appears only for accountStatu 0, with a customer and balance
			// loaded and a CashBalance whose text starts with "-", e.g. -20.
			if(accountStatu == 0 && ApplicationBase.getInstance().Customer != null && ApplicationBase.getInstance().Customer.acctBalance != null && (ApplicationBase.getInstance().Customer.acctBalance.CashBalance + "").startsWith("-")){
				desc.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				desc.setTextSize(11);
				desc.setBackgroundResource(LocalResource.getInstance().GetDrawableID("textview_style3"));
				desc.setText(LocalResource.getInstance().GetString("Past_due"));
			}
		}
	}
	public void setDescrption(String description){
		
		desc.setText(description);		
	}
	public void setTextColor(){
		    // RGB 44,139,187 replaces the white set in the constructor for both the icon and the
		    // description.
		    iconTV2.setTextColor(Color.rgb(44, 139, 187));
		    desc.setTextColor(Color.rgb(44, 139, 187));
	}
	private void EnableOrDisable(Boolean enable) {
		container.setEnabled(enable);
		desc.setEnabled(enable);
	}
	@Override
	public android.widget.LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return super.generateLayoutParams(attrs);
	}
	public void Enable() {
		EnableOrDisable(true);
	}
	public void Disable() {
		EnableOrDisable(false);
	}
}
