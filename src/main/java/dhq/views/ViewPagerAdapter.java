/*
 * A PagerAdapter for a fixed list of RelativeLayout pages, each with an ImageView as its first
 * child; the first four pages get the in1 to in4 drawables decoded at screen scale. The
 * constructor reads in1's bounds once and fills shared BitmapFactory.Options with a power-of-two
 * sample size and a density ratio. instantiateItem reuses those options for every decode, so all
 * four images are scaled by in1's size. Pages are added to the container on instantiation, removed
 * on destroy, and keyed by the view itself.
 */
package dhq.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import dhq.cloudcamera.R;

import java.io.InputStream;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	private final List<View> views;
	private final Activity activity;
	/**
	 * Shared decode options, filled once in the constructor and read by each decode in
	 * instantiateItem.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * Holds the ImageView of the most recently instantiated page.
	 */
	private ImageView iv = null;

	public ViewPagerAdapter(final List<View> views, final Activity activity) {
		this.views = views;
		this.activity = activity;
		
		final android.content.res.Resources res = activity.getResources();// 得到到Resources对象    
		InputStream is = res.openRawResource(R.drawable.in1);	//得到资源InputStream
		//first, set inJustDecodeBounds = true to check dimensions  
		options.inJustDecodeBounds = true;  
		// With inJustDecodeBounds true this call only fills outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeStream(is, null, options);
		int DPI = res.getDisplayMetrics().densityDpi;  		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		int width = 0;
		int height = 0;
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
		// Sample size is computed against the full screen size in pixels, using in1's bounds from
		// the decode above.
		options.inSampleSize = calculateInSampleSize(options,width,height);//第一次采样，inJustDecodeBounds为true  
				  
		// Scale is the larger image-to-screen ratio left after subsampling: 4320x7680 on
		// 1080x1920 gives 4, divided by inSampleSize 2 gives 2. With
		// inTargetDensity = DPI and inDensity = DPI * Scale, the decoder scales by 1/Scale; the
		// int cast truncates.
		double scalx = (double) options.outWidth/width ;
		double scaly = (double) options.outHeight/height;
		double Scale = Math.max(scalx, scaly) / options.inSampleSize;
		//下面这两行代码设置RGB_565，可以有效节省内存
		options.inPreferredConfig = Bitmap.Config.RGB_565;  
		options.inScaled = true;  
		options.inDensity = (int) (DPI * Scale);
		options.inTargetDensity=DPI;  
		// Turning off bounds-only mode here makes later decodes with these options produce real
		// bitmaps.
		options.inJustDecodeBounds = false; 		  
	}

	@Override
	public int getCount() {
		if (views != null)
			return views.size();
		return 0;
	}

	@Override
	public boolean isViewFromObject(final View v, final Object obj) {
		// The page key is the view itself, matching what instantiateItem returns.
		return v == obj;
	}

	@Override
	public void destroyItem(final ViewGroup view, final int position,
			final Object object) {
		final View v = (View) object;
		// A null key is ignored; otherwise the view is detached, while its bitmap is left in
		// place.
		if (v == null)
			return;
		view.removeView(v);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		// Each listed view must be a RelativeLayout with an ImageView at child 0, or the casts
		// throw. Positions 4 and up keep whatever image their layout already shows.
		final RelativeLayout layout = (RelativeLayout) views.get(position);
		iv = (ImageView) layout.getChildAt(0);		
		if (position == 0){
			// Each decode opens a fresh raw-resource stream and applies in1's sample size and
			// density, even for in2 to in4.
			Bitmap out = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.drawable.in1), null,  
					options); // 将流解码为Bitmap图片
			iv.setImageBitmap(out);
		}
		if (position == 1){
			Bitmap out = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.drawable.in2), null,  
					options); 
			iv.setImageBitmap(out);
		}
		if (position == 2){
			Bitmap out = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.drawable.in3), null,  
					options); 
			iv.setImageBitmap(out);
		}
		if (position == 3){
			Bitmap out = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.drawable.in4), null,  
					options); 
			iv.setImageBitmap(out);
		}
		// The layout is attached here because the pager shows only what the adapter adds, and
		// destroyItem removes it again.
		container.addView(layout);
		return views.get(position);
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, and restoreState ignores its input, so the pages are rebuilt from the
		// list.
		return null;
	}

	@Override
	public void restoreState(final Parcelable state, final ClassLoader loader) {
	}

	/**
	 * Recycles the bitmap of a live BitmapDrawable and then clears the image, so the view no
	 * longer refers to a recycled bitmap.
	 */
	private void releaseImageViewResource(final ImageView imageView) {
		if (imageView == null)
			return;
		final Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			final BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
			final Bitmap bitmap = bmpDrawable.getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		imageView.setImageResource(0);
	}
	public int calculateInSampleSize(BitmapFactory.Options options,  
	            int reqWidth, int reqHeight) {  
	        final int height = options.outHeight;  
	        final int width = options.outWidth;  
	        // A sample size of 1 means no subsampling, which is returned when the image fits
	        // within both limits.
	        int inSampleSize = 1;  
	  
	        if (height > reqHeight || width > reqWidth) {  
	  
	            final int halfHeight = height / 2;  
	            final int halfWidth = width / 2;  
	  
	            // Calculate the largest inSampleSize value that is a power of 2 and keeps both  
	            // height and width larger than the requested height and width.  
	            while ((halfHeight / inSampleSize) > reqHeight  
	                    && (halfWidth / inSampleSize) > reqWidth) {  
	                inSampleSize *= 2;  
	            }  
	        }  
	        return inSampleSize;  
	    } 
}
