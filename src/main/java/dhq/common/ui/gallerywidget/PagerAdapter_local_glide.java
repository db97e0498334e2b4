package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import dhq.common.ui.IconTextView;
import dhq.common.util.LocalResource;

import java.util.List;

public class PagerAdapter_local_glide extends BasePagerAdapter {

	private DisplayImageOptions options;
	
	private LinearLayout top;
	private FrameLayout backGroud;
	Handler handler;

	@SuppressWarnings("deprecation")
	public PagerAdapter_local_glide(Context context, List<String> resources, TextView title, TextView position, Button openBt, IconTextView downbt, IconTextView sharebt) {
		super(context, resources, false);
		this.title = title;
		this.position = position;
		this.openBt = openBt;
		this.downbt = downbt;
		this.sharebt = sharebt;
	}
	
	@SuppressWarnings("deprecation")
	public PagerAdapter_local_glide(Context context, List<String> resources, TextView title, TextView position, Button openBt, Button editBt, IconTextView downbt, IconTextView sharebt, 
			LinearLayout top, LinearLayout bottom, FrameLayout backGroud, Handler handler) {
		super(context, resources, false);
		this.title = title;
		this.position = position;
		this.openBt = openBt;
		this.editBt = editBt;
		this.downbt = downbt;
		this.sharebt = sharebt;
		this.top = top;
		this.bottom = bottom;
		
		// bottom must be non-null here: the share and download containers and their labels are
		// looked up inside it by resource names resolved through LocalResource.
		sharebtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetoll"));
		sharebttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetotxt"));
		
		downbtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownupll"));
		downbttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownuptxt"));
		
		this.backGroud = backGroud;
		this.handler = handler;
		// Images are decoded fresh each time, with no memory or disk cache, with EXIF orientation
		// honoured, and in RGB_565, which takes two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).considerExifParams(true
		).bitmapConfig(Bitmap.Config.RGB_565).
		postProcessor(new ResizeBmpBeforeDisplay()).resetViewBeforeLoading(false).build();
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		String src = mResources.get(position);
		try
		{
			String filepath = src.substring(src.indexOf("&filepath=") + 10, src.length());
			showOpenButton(openBt, filepath);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int index) {
		TouchImageView_local_glide imageView = new TouchImageView_local_glide(mContext, downbt, sharebt, 
				top, bottom, backGroud, handler);
		String src = mResources.get(index);
		String filepath = "";
		try
		{
			filepath = src.substring(src.indexOf("&filepath=") + 10, src.length());
			showOpenButton(openBt, filepath);
			src = src.replace("&filepath=" + filepath, "");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// 第一页显示在title
		if(index == 0)
		{
			position.setText(" (" + (mCurrentPosition + 1) + "/" + mResources.size() + ")");
		}
		String url = !src.startsWith("drawable://") ? "file://" + src : src;
		imageView.setUrl(url, filepath, options);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Inserting at index 0 and returning the view itself makes the page its own key object,
		// which the pager later passes back to setPrimaryItem and destroyItem.
		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

}
