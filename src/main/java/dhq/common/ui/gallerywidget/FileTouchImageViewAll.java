/*
 * Loads a local image file into the inherited touch image view on a background task, reporting
 * read progress as a percentage. setUrl lowercases the title, registers a new ImageLoadTask in
 * taskCache under the path and starts it. doInBackground passes the path and title to the
 * inherited getBitmap. getSoftMapFromReal reads the file twice: first to measure the image, then
 * to decode a subsampled RGB_565 bitmap, retrying with coarser sampling when memory runs out.
 */
package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import dhq.common.util.LocalResource;
import dhq.common.util.PackageUtil;
import dhq.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * 从本地文件路径加载图片，同时支持内部存储和外部存储中的文件。
 */
public class FileTouchImageViewAll extends UrlTouchImageViewWrap{

	public FileTouchImageViewAll(Context ctx) {
		super(ctx);
	}

	public FileTouchImageViewAll(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public void setUrl(String url_str, String title) {
		// The title is lowercased before use, so a null title throws a NullPointerException here.
		stringtitle = title.toLowerCase();
		ImageLoadTask task = new ImageLoadTask();
		taskCache.put(url_str, task);
		task.execute(url_str, stringtitle);
	}

	public class ImageLoadTask extends UrlTouchImageViewWrap.ImageLoadTask {

		@Override
		protected Bitmap doInBackground(String... urlAndTitle) {
			String url_str = urlAndTitle[0];
			// Stores the title in the task's inherited title field before decoding.
			title = urlAndTitle[1];
			return getBitmap(url_str, title);
		}
		
		@Override
		public SoftReference<Bitmap> getSoftMapFromReal(String urlpara, String titlepara) {
			final String url = urlpara;
			String title = titlepara;
			Bitmap bitmap = null;
			SoftReference<Bitmap> bitmapRef = null;
			// Titles that are neither images nor movies yield null without opening the file.
			if (!StringUtil.IsImage(title) && !StringUtil.IsMovie(title)) {
				return null;
			}
			// When the package name contains this substring, movies show a drawable resource
			// instead of a decoded file; if that resource decodes to null, the file path below is
			// still tried.
			if (PackageUtil.GetThisPackageName().indexOf("cameraftpremoteviewer") >= 0) {
				if (StringUtil.IsMovie(title)) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							LocalResource.getInstance().GetDrawableID("touming"));
					if (bitmap != null)
						return new SoftReference<Bitmap>(bitmap);
				}
			}
			try {
				File file = new File(url);
				FileInputStream httpConn = new FileInputStream(file);
				// The file length serves as the content length, so progress is bytes read over
				// file size; the null output and empty path mean nothing is copied.
				InputStreamWrapper mInputStreamWrapper = new InputStreamWrapper(
						httpConn, 8192, file.length(), null, "");
				mInputStreamWrapper
						.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {

							@Override
							public void onProgress(float progressCompleted,
									long bytesLoaded, long contentLength) {
								FileTouchImageViewAll.ImageLoadTask.this
										.publishProgress((int) (progressCompleted * 100));
							}

							@Override
							public void clearPart() {
							}
						});

				BitmapFactory.Options options = new BitmapFactory.Options();
				DisplayMetrics dm = mContext.getApplicationContext()
						.getResources().getDisplayMetrics();
				final int width = dm.widthPixels;
				final int height = dm.heightPixels;
				// The first pass reads only the image dimensions and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(mInputStreamWrapper, null, options);
				mInputStreamWrapper.close();
				httpConn.close();
				// Integer division of image size by screen size: a 4000x3000 image on a 1080x1920
				// screen gives ratioW 3 and ratioH 1, so inSampleSize becomes 3; an image smaller
				// than the screen gives 0, which BitmapFactory treats as 1.
				int ratioW = options.outWidth / width;
				int ratioH = options.outHeight / height;
				if (ratioW > ratioH) {
					options.inSampleSize = ratioW;
				} else {
					options.inSampleSize = ratioH;
				}
				options.inJustDecodeBounds = false;

				// RGB_565 stores 2 bytes per pixel instead of 4.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				FileInputStream httpConn2 = new FileInputStream(file);
				mInputStreamWrapper = new InputStreamWrapper(httpConn2,
						8192, file.length(), null, "");
				mInputStreamWrapper
						.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {

							@Override
							public void onProgress(float progressCompleted,
									long bytesLoaded, long contentLength) {
								FileTouchImageViewAll.ImageLoadTask.this
										.publishProgress((int) (progressCompleted * 100));
							}

							@Override
							public void clearPart() {
							}
						});
				mProgressBar.setTypeStile("Opening ");
				// 内存不足时加大采样率重试，读取失败则停止
				for (int i = 1; i <= 3; i++) {
					try {
						// The attempt number multiplies the current value, so a start of 3 gives
						// 3, 6, then 18 across the three attempts; a start of 0 stays 0 every
						// time.
						options.inSampleSize *= i;
						httpConn2.close();
						// Each attempt reopens the file because a decode consumes the stream; this
						// wrapper uses a 512-byte buffer.
						httpConn2 = new FileInputStream(file);
						mInputStreamWrapper = new InputStreamWrapper(
								httpConn2, 512, file.length(), null, "");
						mInputStreamWrapper
								.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {

									@Override
									public void onProgress(
											float progressCompleted,
											long bytesLoaded, long contentLength) {
										FileTouchImageViewAll.ImageLoadTask.this
												.publishProgress((int) (progressCompleted * 100));
									}

									@Override
									public void clearPart() {
									}
								});
						bitmap = BitmapFactory.decodeStream(
								mInputStreamWrapper, null, options);
						// Any completed decode ends the loop, even when it returns null.
						break;
					} catch (OutOfMemoryError error) {
						System.gc();
						if (null != bitmap) {
							bitmap.recycle();
						}
					} catch (IOException e) {
						System.gc();
						if (null != bitmap) {
							bitmap.recycle();
						}
						break;
					} finally {
						httpConn2.close();
					}
				}
				// After three out-of-memory failures, the reference wraps null.
				bitmapRef = new SoftReference<Bitmap>(bitmap);

				mInputStreamWrapper.close();
				httpConn2.close();

			} catch (Exception e) {
				// An exception such as a missing file leaves bitmapRef null, and null is returned.
				e.printStackTrace();
			}
			return bitmapRef;
		}

	}

}
