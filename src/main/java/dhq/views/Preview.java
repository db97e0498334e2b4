/*
 * A full-screen SurfaceView that serves as the camera screen's status display. It implements
 * IMSGUpdater so other code can push a status line and a message line into two TextViews supplied
 * through setNumStatusView. UpdateText picks one of three formats from the PhotoSettings mode and
 * the upload counters. Both UpdateText and Toast post their work to the CamActivity UI thread, so
 * callers on any thread may use them. The surface callbacks only record whether the holder exists,
 * and onMeasure sizes the view from the display.
 */
package dhq.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CamActivity;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.StringUtil;
import dhq.data.CoreParams;
import dhq.service.UploadFTPPhotoTask;
import dhq.service.UploadFTPVideoTask;
import dhq.util.PhotoSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class Preview extends SurfaceView implements SurfaceHolder.Callback, IMSGUpdater {
	public SurfaceHolder sHolder = null;
	private CamActivity mActivity = null;
	private PhotoSettings mSettings = null;
	public Preview gPreview = null;
	public static long mPhotoLockTime = 0;
	boolean shouldRunTryOpenCam = false;
	/**
	 * Cleared in surfaceCreated and set in surfaceDestroyed, so it is true whenever no surface
	 * exists.
	 */
	boolean holderAlreadyDestroyed = false;
	/**
	 * Bitmap and lock are public for other code; this class never reads them.
	 */
	public AtomicBoolean mPreviewBitmapLock = new AtomicBoolean(false);
	public Bitmap mPreviewBitmap = null;
	TextView mTextView;
	TextView mMotionTextView;	
	long lastRunning;
	Context mContext;

	public Preview(final Context context, AttributeSet attrs) {
		super(context, attrs);
		lastRunning = System.currentTimeMillis();
		mContext = context;
		// The context must be a CamActivity, or this cast throws.
		mActivity = (CamActivity) context;
		Log.i("MobileWebCam", "Preview(...)");
		mSettings = new PhotoSettings(context);
		sHolder = getHolder();
		sHolder.addCallback(this);
	}

	public void setNumStatusView(TextView text, TextView motionText) {
		mTextView = text;
		mMotionTextView = motionText;		
	}

	public void onResume() {
		// gPreview refers to this view only between onResume and onDestroy.
		gPreview = this;
		UpdateText();
		Log.i("MobileWebCam", "Preview.onResume()");
	}

	public void onPause() {
		LogUtil.log("Preview ----   .onPause()");
		Log.i("MobileWebCam", "Preview.onPause()");
	}

	public void onDestroy() {
		gPreview = null;
		Log.i("MobileWebCam", "Preview.onDestroy()");
	}
	public void close() {
	}

	public void setAutoFocus() {
		
	}

	public void initAndRestartCamera() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MobileWebCam", "surfaceCreated");
		holderAlreadyDestroyed = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		holderAlreadyDestroyed = true;
	}

	public void online() {
		offline(false);
	}

	public void offline(boolean shouldTimeout) {
		// The message depends only on the recording state held in CoreParams.
		if (CoreParams.playButtonStateWithNoUILock()) {
			Toast("Recording...", Toast.LENGTH_SHORT);
		} else {
			Toast("Not recording. Tap the red button to start.",
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void SetPreview(Bitmap bitmap) {}
	@Override
	public void UpdateText() {
		// Until setNumStatusView supplies the status view nothing is posted, so it must be called
		// before any status appears.
		if (mTextView == null) {
			return;
		}

		// Mode 0 without librarySupport shows a fixed one-image-per-second line. Mode 1 shows the
		// image interval. Every other case, including mode 0 with librarySupport, shows the video
		// frame rate.
		if (mSettings.model_select == 0 && !mSettings.librarySupport) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// More than three queued uploads turns the line dark red; three or fewer
					// leaves it light green.
					if (CoreParams.gUploadingCount > 3) {
						mTextView.setTextColor(Color.argb(0xFF, 128, 0, 0));						
					} else {
						mTextView.setTextColor(Color.argb(0xFF, 170, 255, 150));
					}
					mTextView.setText(		
						mSettings.mSelectVideoW + "X" + mSettings.mSelectVideoH + ", 1 image / s"
								+ LocalResource.getInstance().GetString("images_uploaded") + " " + UploadFTPPhotoTask.uploadedCount
								+ LocalResource.getInstance().GetString("queued_part") + " " + CoreParams.gUploadingCount);		
				}
			});
		} else if (mSettings.model_select == 1) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CoreParams.gUploadingCount > 3) {
						mTextView.setTextColor(Color.argb(0xFF, 128, 0, 0));
					} else {
						mTextView.setTextColor(Color.argb(0xFF, 170, 255, 150));
					}
					int datatime = mSettings.mSelect_FrequencyII ;
					String filenumcount = "1 frame /" ;
					// Intervals under 100 ms are replaced by mRefreshDurationII, and that value is
					// saved back as the frequency.
					if(datatime<100){
						datatime = mSettings.mRefreshDurationII;
						mSettings.SavePreferSettings("mSelect_FrequencyII", mSettings.mRefreshDurationII);	
					}					
					// The interval in ms becomes a rate. For example, 500 ms gives 1000/500 = 2,
					// above 1, so the line shows images per second. 120000 ms gives 120 s, at
					// least 60 and under 3600, so the line shows 120/60 = 2 minutes. Intervals of
					// 1000 ms or more fall through to the seconds, minutes or hours branches.
					Double secondp = datatime/1000.0 ;
					Double secondp2 = StringUtil.StrToDouble(1000.0/datatime) ;
					int frames = StringUtil.StrToInt(secondp2);
					if(secondp2>1){
						filenumcount = frames + " image(s) /s";
					}
					else {
						Double secondp3 = StringUtil.StrToDouble(secondp);
						secondp = secondp3 ;
						if(secondp>=60.0&&secondp<3600.0){
							secondp3 = secondp/60.0 ;							
							frames = StringUtil.StrToInt(secondp3);
							filenumcount = "1 image /" + frames +"min(s)";
						}
						else if(secondp>=3600.0){
							secondp3 = secondp/3600.0 ;
							frames = StringUtil.StrToInt(secondp3);
							filenumcount = "1 image /" + frames +"hour" ;
						}							
						else{
							filenumcount = "1 image /" + StringUtil.StrToInt(secondp) + "s" ;
						}						
					}
					mTextView.setText(mSettings.mSelectImageW + "X"
						+ mSettings.mSelectImageH + "," + " " + filenumcount  + LocalResource.getInstance().GetString("images_uploaded")  + " "
								+ UploadFTPPhotoTask.uploadedCount + LocalResource.getInstance().GetString("queued_part") + " "
								+ CoreParams.gUploadingCount);
				}
			});
		}
		else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CoreParams.gUploadingCount > 3) {
						mTextView.setTextColor(Color.argb(0xFF, 128, 0, 0));
					} else {
						mTextView.setTextColor(Color.argb(0xFF, 170, 255, 150));
					}
					int datatime = mSettings.mSelect_Frequency ;
					String fps = "fps" ;
					// A stored frequency of exactly 1 is replaced by mRefreshDuration and saved
					// back.
					if(datatime==1){
						datatime = mSettings.mRefreshDuration;
						mSettings.SavePreferSettings("mSelect_Frequency", mSettings.mRefreshDuration);	
					}					
					// For example, 200 ms gives 1000/200 = 5, shown as frames per second. 2000 ms
					// gives 0.5, below 1, so the line shows one frame per 2 s instead.
					Double secondp = datatime/1000.0 ;
					Double secondp2 = StringUtil.StrToDouble(1000.0/datatime) ;
					int frames = StringUtil.StrToInt(secondp2);					
					if(secondp2>=1){							
						if(frames==1)
						frames = StringUtil.StrToInt(secondp2);
						fps = frames + " fps";
					}
					else {
						Double secondp3 = StringUtil.StrToDouble(secondp);
						secondp = secondp3 ;
						if(secondp>=1.0){
						frames = StringUtil.StrToInt(secondp3);
						fps = "1 frame /" + frames +"s" ;
						}
						else{
							fps = "1 frame /" + StringUtil.StrToInt(secondp) + "s" ;
						}		
					}
					mTextView.setText(mSettings.mSelectVideoW + "X"
							+ mSettings.mSelectVideoH + "," + " " + fps  + LocalResource.getInstance().GetString("videos_uploaded")  + " "
									+ UploadFTPVideoTask.uploadedCount + LocalResource.getInstance().GetString("queued_part") + " "
									+ CoreParams.gUploadingCount);
				}
			});
		}
	}

	@Override
	public void ToastError(String msg) {}

	@Override
	public void Toast(final String msg, int duration) {
		// Messages go only to the motion view, always in white, and are dropped if that view was
		// never supplied.
		if (mMotionTextView == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMotionTextView.setTextColor(Color.argb(0xFF, 255, 255, 255));
				mMotionTextView.setText(msg);
			}
		});
	}	

	@Override
	public void JobFinished() {
	}

	@Override
	public void Toast2(String counter, int x, int y) {
		
	}

	@Override
	public void Toast3(String counter, int x, int y) {
		
	}	
	@Override 
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){ 
		Display disp = ((WindowManager) this.getContext().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int disp_width = disp.getWidth(); 
		int disp_height = disp.getHeight(); 
		 
		// In portrait the view is measured 200 px wider than the display. In landscape it matches
		// the display exactly.
		if(disp_width < disp_height){ 
		setMeasuredDimension(disp_width+200, disp_height);//宽度超出屏幕范围
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		// The exact-class test means subclasses of RelativeLayout.LayoutParams do not get the
		// centering rule. Centering splits the 200 px overflow evenly past both screen edges.
		if(lp.getClass() == RelativeLayout.LayoutParams.class)
		((RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.setLayoutParams(lp);
		}
		else
		setMeasuredDimension(disp_width,disp_height); 
		 
		// The surface buffer is fixed to the display size in both orientations, so in portrait it
		// is stretched across the wider view.
		SurfaceHolder sh = this.getHolder(); 
		sh.setFixedSize(disp_width,disp_height); 
	} 
}
