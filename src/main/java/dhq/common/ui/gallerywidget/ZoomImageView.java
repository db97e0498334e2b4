package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dhq.common.ui.TouchImageView;

/**
 * Zoomable gallery page picture. A single tap shows or hides the gallery's top and bottom bars,
 * with a white background while they show and a black one while they are hidden.
 */
public class ZoomImageView extends TouchImageView {
	private LinearLayout top;
	private LinearLayout bottom;
	private FrameLayout backGround;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomImageViewSupperIcon(LinearLayout top, LinearLayout bottom, FrameLayout backGround) {
		this.top = top;
		this.bottom = bottom;
		this.backGround = backGround;
	}

	@Override
	protected void onSingleTap() {
		if (top != null && bottom != null) {
			boolean show = top.getVisibility() != View.VISIBLE;
			top.setVisibility(show ? View.VISIBLE : View.GONE);
			bottom.setVisibility(show ? View.VISIBLE : View.GONE);
			if (backGround != null) {
				backGround.setBackgroundColor(show ? Color.WHITE : Color.BLACK);
			}
		}
		super.onSingleTap();
	}
}
