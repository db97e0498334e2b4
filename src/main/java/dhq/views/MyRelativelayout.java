/*
 * A RelativeLayout whose background follows its visibility: making it visible applies the
 * bolder_out drawable, and hiding it, whether INVISIBLE or GONE, clears the background to none.
 */
package dhq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import dhq.cloudcamera.R;

public class MyRelativelayout extends RelativeLayout {

	public MyRelativelayout(Context context) {
		super(context);
	}

	public MyRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativelayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	@Override
	public void setVisibility(int visibility) {
		if(visibility==View.VISIBLE)
			setBackgroundResource(R.drawable.bolder_out);
        else if(visibility==View.INVISIBLE)
        	setBackgroundResource(0);
        else if(visibility==View.GONE)
        	setBackgroundResource(0);
        // The background is swapped before the base visibility change, so the view never appears
        // without its border drawable.
        super.setVisibility(visibility);
	}
	
	

}
