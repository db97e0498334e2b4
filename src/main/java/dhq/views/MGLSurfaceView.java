/*
 * Shows the camera preview by drawing frames from a SurfaceTexture with OpenGL ES 2.0, and also
 * implements IMSGUpdater to write upload and recording status into two TextViews supplied by the
 * activity. setSurfaceTexture registers this view as the texture's frame listener. Each new frame
 * calls requestRender, and because rendering happens only on request, onDrawFrame runs once per
 * delivered frame: it latches the newest image and hands drawing to the shared RendererController.
 * onPause and onDetachedFromWindow unregister the listener. UpdateText chooses one of three status
 * formats from the PhotoSettings mode and posts the update to the UI thread.
 */
package dhq.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CamActivity;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.StringUtil;
import dhq.data.CoreParams;
import dhq.glview.RendererController;
import dhq.service.UploadFTPPhotoTask;
import dhq.service.UploadFTPVideoTask;
import dhq.util.PhotoSettings;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MGLSurfaceView  extends GLSurfaceView implements    SurfaceTexture.OnFrameAvailableListener ,IMSGUpdater  {

	
	Context mContext;
	 
	private static final String TAG = "MGLSurfaceView-UI";
	TextView mTextView; 
	 
	/**
	 * Both constructors cast the context to CamActivity, so inflating this view in any other
	 * Context throws ClassCastException.
	 */
	private CamActivity mActivity;
	  

	/**
	 * Written by setSurfaceTexture on the caller's thread and read on the GL thread in
	 * onDrawFrame. While it is null, each frame is only cleared to black.
	 */
	private SurfaceTexture mSft;
	
 
	/**
	 * Target of Toast and of online/offline. While it is null those calls do nothing.
	 */
	TextView mMotionTextView; 
		
	private PhotoSettings mSettings ; 
	
	
	public MGLSurfaceView(Context context) {
		super(context);

		
		mContext = context;
	 
		mActivity = (CamActivity)context;
		mSettings = new PhotoSettings(context);
		setup();
	}
	 
	
	public MGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	
		
		
		mActivity = (CamActivity)context;
		mSettings = new PhotoSettings(context);
		setup();
	}

	/**
	 * setEGLContextClientVersion and setEGLConfigChooser must come before setRenderer, because
	 * GLSurfaceView rejects them once a renderer is set. setRenderMode must come after it. The
	 * config asks for 8 bits each of red, green, blue and alpha, a 24-bit depth buffer and an
	 * 8-bit stencil buffer.
	 */
	private void setup()  
	{  
			setDebugFlags(DEBUG_LOG_GL_CALLS);
			
			setEGLContextClientVersion(2);

			setEGLConfigChooser(8, 8, 8, 8, 24, 8);

			setRenderer(new MyRenderer());

			// Frames are drawn only when requestRender is called, which happens from
			// setSurfaceTexture and from onFrameAvailable.
			setRenderMode(RENDERMODE_WHEN_DIRTY );
			
			setPreserveEGLContextOnPause(true);
	}
	
	/**
	 * Runs on the GL thread and passes setup and drawing to the RendererController singleton.
	 */
	private class MyRenderer implements GLSurfaceView.Renderer {
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Called again whenever a new EGL surface is created, so the controller rebuilds its
			// GL objects after the context is lost.
			RendererController.getController().init();
		}
		
		/**
		 * The larger side is passed first. A portrait 1080x1920 surface therefore gives
		 * configScreen(1920, 1080), the same as a landscape surface.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)  {
		 // the renderer is always configured in landscape orientation
		 if( width > height)
			 RendererController.getController().configScreen(width, height);
		 else
			 RendererController.getController().configScreen(height, width);
 
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}
 
		@Override
		public void onDrawFrame(GL10 gl) {
			
			// Draw background color
			GLES20.glClearColor( 0,0, 0,1f );
	    	// glClear respects the write masks, so depth writes and all colour channels are
	    	// enabled first. Otherwise the clear could leave stale depth or colour.
	    	GLES20.glDepthMask(true); GLES20.glColorMask(true,true,true,true);
	    	// Depth testing is turned off after the clear because the video background is drawn as
	    	// a flat layer.
	    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); GLES20.glDisable(GLES20.GL_DEPTH_TEST);

			if(mSft==null)
				return;

			// updateTexImage latches the most recent camera frame into the external texture. It
			// needs the GL context current, which is true on this thread. If it fails, the error
			// is logged and the previous image is drawn again.
			try{
				 mSft.updateTexImage();
			} 
			catch (Exception e) {
				 
				Log.i(TAG, "onDrawFrame..."+e.getMessage());
				
			} 
			 
 
			RendererController.getController().drawVideoBackground();
			// Blocks until the GPU has finished this frame before the buffers are swapped.
			GLES20.glFinish();
		}
	 
		
	}  
	

	
	/**
	 * The status text is refreshed before the GL thread resumes.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "GLSurfaceView onResume");
		
		UpdateText();
		Log.i("MobileWebCam", "Preview.onResume()");
		 
		super.onResume();
	}
	
	/**
	 * Removing the listener stops frames that arrive while paused from queueing requestRender
	 * calls.
	 */
	@Override
	public void onPause() {
		
		 
		Log.d(TAG, "onPause");
		
		if (mSft != null)
		{
			mSft.setOnFrameAvailableListener(null);
		}
		
		LogUtil.log("MGLSurfaceView "  + "   .onPause()" );
		
		super.onPause();
	}
 
	 
	// set warning views
	public void setNumStatusView(TextView warningView, TextView motionTextView) {
		mTextView = warningView;
		mMotionTextView = motionTextView;
	}
	
	
	/**
	 * Passing null clears the texture. The immediate requestRender then draws one black frame.
	 */
	public void setSurfaceTexture(SurfaceTexture st) {
		mSft = st;
		if( st != null ) {
			mSft.setOnFrameAvailableListener(this);
			
		}
		 
		requestRender();
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		super.surfaceCreated(holder);
		
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
	}
	
	/**
	 * The frame listener is removed here as well, so a detached view no longer receives frame
	 * callbacks.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		if (mSft != null) {
			mSft.setOnFrameAvailableListener(null);
		}
		
		super.onDetachedFromWindow();
	}

	
	/**
	 * This can be called on any thread. requestRender only flags the GL thread to draw.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		
		// render the new camera frame
		requestRender();
		
		
	}
 
	
	/**
	 * All three branches colour the text dark red when more than 3 uploads are queued, and light
	 * green otherwise.
	 */
	@Override
	public void UpdateText() {
		
		if(mTextView == null)
			return;
		
		// Mode 0 without library support shows the video size and a fixed rate of one image per
		// second.
		if ((mSettings.model_select == 0) && (!mSettings.librarySupport)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (CoreParams.gUploadingCount>3) {
						mTextView.setTextColor(Color.argb(255, 128, 0, 0));		
					}
					else {
						mTextView.setTextColor(Color.argb(255, 170,255, 150));		
					}
					
				 
					mTextView.setText(mSettings.mSelectVideoW+"X"+mSettings.mSelectVideoH+
							", "+ "1 image / s"+
							LocalResource.getInstance().GetString("images_uploaded")+
							" "+UploadFTPPhotoTask.uploadedCount+
							LocalResource.getInstance().GetString("queued_part")+" "+
							CoreParams.gUploadingCount);	
					
				} // end run
			});
		}
		else if (mSettings.model_select == 1) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (CoreParams.gUploadingCount>3) {
						mTextView.setTextColor(Color.argb(255, 128, 0, 0));		
					}
					else {
						mTextView.setTextColor(Color.argb(255, 170,255, 150));		
					}
								
					// Intervals below 100 ms mean "auto". They are replaced by mRefreshDurationII,
					// and that value is saved back as the chosen frequency.
					int intervalMS = mSettings.mSelect_FrequencyII; 	 
					if(intervalMS <100) // Auto
					{
						intervalMS = mSettings.mRefreshDurationII;
						
						mSettings.SavePreferSettings("mSelect_FrequencyII", mSettings.mRefreshDurationII);	
					}
				
 
					// For example, 500 ms gives 1000/500 = 2, shown as "2 image(s) /s". 120000 ms
					// gives 120 s, shown as "1 image /2min(s)". 7200000 ms gives 7200 s, shown as
					// "1 image /2hour". 1000 ms gives exactly 1, which is not above 1, so it is
					// shown as "1 image /1s".
					double rateMS = intervalMS;
					Double rateMSP = StringUtil.StrToDouble(1000/rateMS);
					String fpsText = "";
					if(rateMSP>1) {
						int fpsTextII = StringUtil.StrToInt(rateMSP);
						
						fpsText = fpsTextII + " image(s) /s";		
					}
					else {
						Double rateSS = StringUtil.StrToDouble(rateMS/1000);
						if ((rateSS>=60)&&(rateSS<60*60)) {
							fpsText = "1 image /"+StringUtil.StrToInt(rateSS/60)+"min(s)";
							
						}else if((rateSS>=60*60)) {
							fpsText = "1 image /"+StringUtil.StrToInt(rateSS/60/60)+"hour";	
						}
						else {
							fpsText = "1 image /"+StringUtil.StrToInt(rateSS)+"s";	
						  
						}
					}
				
					
					mTextView.setText(mSettings.mSelectImageW+"X"+mSettings.mSelectImageH+
							", "+ fpsText +
							LocalResource.getInstance().GetString("images_uploaded")+
							" "+UploadFTPPhotoTask.uploadedCount+
							LocalResource.getInstance().GetString("queued_part")+" "+
							CoreParams.gUploadingCount);	
					
				} // end run
			});
			
		}
		else {
			// Reached for model_select values other than 0 and 1, and for mode 0 with library
			// support. It reports video settings and the video upload counter.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (CoreParams.gUploadingCount>3) {
							mTextView.setTextColor(Color.argb(255, 128, 0, 0));		
					}
					else {
						mTextView.setTextColor(Color.argb(255, 170,255, 150));		
					}
				
					int intervalMS = mSettings.mSelect_Frequency; 	
					// A stored frequency of 1 means "auto" and is replaced by mRefreshDuration,
					// which is then saved.
					if(intervalMS ==1) // Auto
					{
						intervalMS = mSettings.mRefreshDuration;
						
						
						mSettings.SavePreferSettings("mSelect_Frequency", mSettings.mRefreshDuration);	
					}
					
					double rateMS = intervalMS;

					
					Double rateMSP = StringUtil.StrToDouble(1000/rateMS);
					String fpsText = "";
					// The test here is >= 1, so 1000 ms shows "1 fps". 2000 ms gives 0.5 per
					// second, shown as "1 frame /2s".
					if(rateMSP>=1) {
						int fpsTextII = StringUtil.StrToInt(rateMSP);
						if(fpsTextII == 1)
							fpsText = fpsTextII + " fps";		
						else
							fpsText = fpsTextII + " fps";		
					}
					else {
						Double rateSS = StringUtil.StrToDouble(rateMS/1000);
						
						fpsText = "1 frame /"+StringUtil.StrToInt(rateSS)+"s";	
						
					}
					
					mTextView.setText(mSettings.mSelectVideoW+"X"+mSettings.mSelectVideoH+
							", "+ fpsText +
							LocalResource.getInstance().GetString("videos_uploaded")+
							" "+UploadFTPVideoTask.uploadedCount+
							LocalResource.getInstance().GetString("queued_part")+" "+
							CoreParams.gUploadingCount);	
					
				} // end run
			});
			
		}
		
	}
 
	
 
	
	/**
	 * Writes msg in white. The text is left alone while it already contains the maximum-storage
	 * message, so that warning stays visible.
	 */
	@Override
	public void Toast(final String msg, final int time) {
		
		if(mMotionTextView == null)
			return;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				mMotionTextView.setTextColor(Color.argb(255, 255,255, 255));					 
				 							
				if(! mMotionTextView.getText().toString().contains(LocalResource.getInstance().GetString("reached_maximum_storage")) )
				mMotionTextView.setText(msg);
				
			}
		});
		
	}
	
	@Override
	public void Toast2(final String msg, final int time, final int time2) {
		
		
	}
	

	@Override
	public void Toast3(final String msg, final int time, final int time2) {
		
		
	}
	
	 
	/**
	 * online and offline both show the same message, chosen by playButtonStateWithNoUILock.
	 */
	public void online() {
		offline(false);
	}
	
	public void offline(boolean displayOptions) {
		if (CoreParams.playButtonStateWithNoUILock()) {
			Toast(LocalResource.getInstance().GetString("record_in"), 0);
		}
		else {
			Toast(LocalResource.getInstance().GetString("Tap_red_start"), 0);
		}
	} 
 
	
	@Override
	public void ToastError(String errMsg) {
		
		
	}
	
	
	@Override
	public void SetPreview(Bitmap bitmap) {
		
		
	}


	/**
	 * Sizes the view from the display rather than from the measure specs. In portrait the width is
	 * widened by 200 px, and if the parent is a RelativeLayout the view is centred so the overflow
	 * is split evenly on both sides.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayWidth=display.getWidth();
		int displayHeight=display.getHeight();

		if(displayWidth < displayHeight){
			setMeasuredDimension(displayWidth+200,displayHeight);
			
			 ViewGroup.LayoutParams param = (ViewGroup.LayoutParams) this.getLayoutParams(); 
             // The class is compared exactly, so subclasses of RelativeLayout.LayoutParams do not
             // get the centring rule.
             if(param.getClass() == RelativeLayout.LayoutParams.class) {
                     RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) param;
                     rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
             }
			
			
             this.setLayoutParams(param);
          
			 
		} else {
			setMeasuredDimension(displayWidth,displayHeight);
		}
		SurfaceHolder holder =  getHolder(); 
		// Fixes the GL buffer at the display size, so the rendering resolution does not follow the
		// widened measured width.
		holder.setFixedSize(displayWidth, displayHeight); 
	}

	@Override
	public void JobFinished() {
	}
	
 
}
