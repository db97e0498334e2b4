/*
 * A ViewPager that holds an item-click listener, a last touch point and the current ZoomImageView
 * as fields for other code to set and read; it adds no paging or touch behavior of its own.
 */
package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager  {
	
	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnItemClickListener {
		void onItemClicked(View view, int position);
	}

	protected OnItemClickListener mOnItemClickListener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	PointF last;
	public ZoomImageView mCurrentView;
	
}
