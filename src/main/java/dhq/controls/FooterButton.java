/*
 * A weighted footer item: the constructor inflates the footerbutton layout, finds the wrapper,
 * icon and description views by tag, paints them white and attaches the click listener to the
 * wrapper. For the account entry the description can become a past-due badge. Enable and Disable
 * switch the wrapper and the description together.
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

public class FooterButton extends LinearLayout {
	private View layout;

	private LinearLayout container;
	private IconTextView2 iconTV2;
	private TextView desc;

	public FooterButton(Context context, final int icon, String description, Boolean isEnable, OnClickListener listener, int accountStatu) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(LocalResource.getInstance().GetLayoutID("footerbutton"), null);
		
		// The same WRAP_CONTENT, weight 1 params go on this view and on the inflated layout, so
		// footer items placed in a horizontal LinearLayout share its width evenly.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	param.gravity = Gravity.CENTER;
    	param.weight = 1;
    	super.setLayoutParams(param);
    	layout.setLayoutParams(param);
		super.addView(layout);
		container = (LinearLayout)layout.findViewWithTag("wrapper");
		container.setBackgroundResource(LocalResource.getInstance().GetDrawableID("ripple_bg"));
		iconTV2 = (IconTextView2)layout.findViewWithTag("icon");		
		iconTV2.setText(icon);
		iconTV2.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		desc = (TextView)container.findViewWithTag("descr");	
		desc.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		desc.setText(description);
		container.setOnClickListener(listener);
		// isEnable is unboxed here, so passing null throws NullPointerException.
		EnableOrDisable(isEnable);
		// A case-insensitive match against the cameraprev_myaccount string identifies the account
		// button.
		if(description.equalsIgnoreCase(LocalResource.getInstance().GetString("cameraprev_myaccount"))){
			if(accountStatu != 0){
				desc.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
			}
			// The badge appears only for accountStatu 0 when CashBalance's text starts with "-"
			// (e.g. -3.5); the null checks skip it when no customer or balance is loaded.
			if(accountStatu == 0 && ApplicationBase.getInstance().Customer != null && ApplicationBase.getInstance().Customer.acctBalance != null && (ApplicationBase.getInstance().Customer.acctBalance.CashBalance + "").startsWith("-")){
				desc.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				desc.setTextSize(11);
				desc.setBackgroundResource(LocalResource.getInstance().GetDrawableID("textview_style3"));
				desc.setText(LocalResource.getInstance().GetString("Past_due"));
			}
			
		}

	}

	public void setDescrption(String description)
	{
		desc.setText(description);
	}

	public void setTextColor()
	{
		// Sets the wrapper's background to a fixed blue and leaves the text colours as they are.
		container.setBackgroundColor(Color.rgb(76, 148, 255));
	}

	private void EnableOrDisable(Boolean enable){
		container.setEnabled(enable);
		desc.setEnabled(enable);
	}
	@Override
	public android.widget.LinearLayout.LayoutParams generateLayoutParams(
			AttributeSet attrs) {
		return super.generateLayoutParams(attrs);
	}

	public void Enable()
	{
		EnableOrDisable(true);
	}
	public void Disable()
	{
		EnableOrDisable(false);
	}
}
