/*
 * LinearLayout that inflates the layout resource named view_thumbnail, looked up through
 * LocalResource, into itself on construction; the two setters pass straight through to
 * setBackgroundResource and setId.
 */
package dhq.common.ui;

import dhq.common.util.LocalResource;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class Toolbar extends LinearLayout {

	public Toolbar(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(LocalResource.getInstance().GetLayoutID("view_thumbnail"), this, true);
	}
	
	public void SetBackground(int resid) {
		this.setBackgroundResource(resid);
	}
	
	public void SetID(int id) {
		this.setId(id);
	}
}
