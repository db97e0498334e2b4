package dhq.common.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture, zooms by pinch or double tap, pans while zoomed, and at normal
 * size hands a horizontal fling to nextImgNotify (+1 next, -1 previous). A single tap is a click.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	public INextImgNotify nextImgNotify = null;

	protected Matrix mMatrix = new Matrix();
	protected float mScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				onSingleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mScale > 1f) {
					resetScale();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mScale > 1f) {
					mMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (mScale <= 1f && nextImgNotify != null && e1 != null
						&& Math.abs(vx) > Math.abs(vy)) {
					nextImgNotify.GotoNextImage(vx < 0 ? 1 : -1);
				}
				return true;
			}
		});
	}

	/** Called on a confirmed single tap; a click by default. */
	protected void onSingleTap() {
		performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// While zoomed the picture keeps the drag, so a pager around it does not turn the page.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
		}
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetScale();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetScale();
	}

	/** Back to the fitted, centred picture. */
	public void resetScale() {
		mScale = 1f;
		Drawable d = getDrawable();
		// ImageView's constructor may set a picture before this class's fields exist.
		if (mMatrix == null) {
			return;
		}
		int vw = getWidth(), vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	private void zoomBy(float factor, float fx, float fy) {
		if (getDrawable() == null) {
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			resetScale();
		}
		float target = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		factor = target / mScale;
		mScale = target;
		if (mScale == 1f) {
			resetScale();
			return;
		}
		mMatrix.postScale(factor, factor, fx, fy);
		applyMatrix();
	}

	private void applyMatrix() {
		super.setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
		invalidate();
	}
}
