package dhq.common.ui.gallerywidget;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Post-processor set on every adapter's display options; a null bitmap is returned as null.
 */
public class ResizeBmpBeforeDisplay implements BitmapProcessor{

	// Returns the bitmap unchanged; the size checks have no effect.
	@Override
	public Bitmap process(Bitmap bmp) {
		if(bmp != null)
		{
			if(bmp.getWidth() < bmp.getHeight())
			{
				bmp.getWidth();
			}else
			{
				bmp.getHeight();
			}
		}
		return bmp;
	}
}
