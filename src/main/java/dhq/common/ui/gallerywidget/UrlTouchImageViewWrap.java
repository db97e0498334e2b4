package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import dhq.common.util.numprogress.CircleProgressBar;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Zoomable picture loaded in the background from a URL, with a circular progress bar in the middle
 * until it shows.
 */
public class UrlTouchImageViewWrap extends FrameLayout {
	protected Context mContext;
	protected String stringtitle;
	protected ZoomImageView mImageView;
	protected CircleProgressBar mProgressBar;
	/** Load tasks by URL. */
	protected final Map<String, ImageLoadTask> taskCache = new HashMap<String, ImageLoadTask>();

	public UrlTouchImageViewWrap(Context ctx) {
		super(ctx);
		mContext = ctx;
		init();
	}

	public UrlTouchImageViewWrap(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
		init();
	}

	protected void init() {
		mImageView = new ZoomImageView(mContext);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mImageView.setVisibility(View.GONE);
		addView(mImageView);
		mProgressBar = new CircleProgressBar(mContext, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mProgressBar.setLayoutParams(params);
		addView(mProgressBar);
	}

	public void setUrl(String url_str, String title) {
		stringtitle = title;
		ImageLoadTask task = new ImageLoadTask();
		taskCache.put(url_str, task);
		task.execute(url_str, title);
	}

	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
		protected String title;
		private String url;

		@Override
		protected Bitmap doInBackground(String... urlAndTitle) {
			return getBitmap(urlAndTitle[0], urlAndTitle[1]);
		}

		protected Bitmap getBitmap(String url_str, String titlepara) {
			url = url_str;
			SoftReference<Bitmap> ref = getSoftMapFromReal(url_str, titlepara);
			return ref == null ? null : ref.get();
		}

		/** Downloads and decodes the picture, publishing the share read as a percentage. */
		public SoftReference<Bitmap> getSoftMapFromReal(String urlpara, String titlepara) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlpara).openConnection();
				InputStream in = conn.getInputStream();
				InputStreamWrapper wrapper = new InputStreamWrapper(in, 8192, conn.getContentLength(), null, "");
				wrapper.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
					@Override
					public void onProgress(float progressCompleted, long bytesLoaded, long contentLength) {
						publishProgress((int) (progressCompleted * 100));
					}

					@Override
					public void clearPart() {
					}
				});
				Bitmap bitmap = BitmapFactory.decodeStream(wrapper);
				wrapper.close();
				conn.disconnect();
				return bitmap == null ? null : new SoftReference<Bitmap>(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			taskCache.remove(url);
			mProgressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
				mImageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
