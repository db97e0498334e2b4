package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import dhq.common.ui.IconTextView;
import dhq.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery pager over a list of picture sources; keeps the current page and the bar views that the
 * page adapters fill in.
 */
public class BasePagerAdapter extends PagerAdapter {
	protected final Context mContext;
	protected final List<String> mResources;
	protected final boolean isServer;
	protected int mCurrentPosition = 0;
	/** Object ids of the selected items. */
	public List<Long> listSelected = new ArrayList<Long>();
	public TouchImageView_server_local currentTouchIV;

	protected TextView title;
	protected TextView position;
	protected Button openBt;
	protected Button editBt;
	protected IconTextView downbt;
	protected IconTextView openbt;
	protected IconTextView sharebt;
	protected IconTextView showModeView;
	protected LinearLayout top;
	protected LinearLayout bottom;
	protected LinearLayout sharebtll;
	protected TextView sharebttxt;
	protected LinearLayout openbtll;
	protected TextView openbttxt;
	protected LinearLayout downbtll;
	protected TextView downbttxt;

	public BasePagerAdapter(Context context, List<String> resources, boolean isServer) {
		this.mContext = context;
		this.mResources = resources;
		this.isServer = isServer;
	}

	@Override
	public int getCount() {
		return mResources == null ? 0 : mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (mCurrentPosition != position && container instanceof GalleryViewPager
				&& ((GalleryViewPager) container).mCurrentView != null) {
			((GalleryViewPager) container).mCurrentView.resetScale();
		}
		mCurrentPosition = position;
		if (container instanceof GalleryViewPager) {
			if (object instanceof TouchImageView_outer) {
				((GalleryViewPager) container).mCurrentView = ((TouchImageView_outer) object).getImageView();
			} else if (object instanceof TouchImageView_local_glide) {
				((GalleryViewPager) container).mCurrentView = ((TouchImageView_local_glide) object).mImageView;
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** The open button is offered for videos, which the gallery shows only as a picture. */
	protected void showOpenButton(Button openBt, String filepath) {
		int visibility = StringUtil.IsMovie(filepath) ? View.VISIBLE : View.GONE;
		if (openBt != null) {
			openBt.setVisibility(visibility);
		}
		if (openbtll != null) {
			openbtll.setVisibility(visibility);
		}
	}
}
