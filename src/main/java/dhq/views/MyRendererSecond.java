/*
 * Same flow as MyRendererOne but drawing through DirectDrawer2. The texture id and SurfaceTexture
 * arrive by constructor or by SetMyRendererOne, the drawer is rebuilt in onSurfaceCreated, and
 * each frame clears to white, latches the newest image and draws it with its transform matrix. It
 * also logs any pending GL error before the latch. onPause deletes the GL texture named by the
 * stored id, so it must run on the GL thread while the context is current.
 */
package dhq.views;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRendererSecond implements GLSurfaceView.Renderer {
    private DirectDrawer2 mDirectDrawer;
    private SurfaceTexture mSurfaceTexture = null;
    private int mSurfaceID = -2;
    private final String TAG = "MyRendererOne";

    public MyRendererSecond(){

    }
  	public void SetMyRendererOne(final int str,final SurfaceTexture mSurfaceTe) {	
  		mSurfaceID = str;
  		mSurfaceTexture = mSurfaceTe;
  		mDirectDrawer = new DirectDrawer2(mSurfaceID);
  	}
  	public MyRendererSecond(SurfaceTexture surface,int did) {
		mSurfaceID = did;
		mSurfaceTexture = surface;
	}

  	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
  		Log.i(TAG,"onSurfaceCreated...");
  		mDirectDrawer = new DirectDrawer2(mSurfaceID);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(TAG,"onSurfaceChanged...");
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
			Log.i(TAG,"onDrawFrame...");
		    GLES20.glClearColor(1, 1, 1, 1);  
			//glClear（）函数采用单个参数，该参数是一个值的按位或以指示要清除的缓冲区。可以指定的值如下：
			//GL_COLOR_BUFFER_BIT ：表示要清除颜色缓冲区。
			//GL_DEPTH_BUFFER_BIT ：表示清除深度缓冲区。
			//GL_STENCIL_BUFFER_BIT ：表示清除模板缓冲区。
		    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		    if(mSurfaceTexture  == null)
		    	return;
		    try{
		    	// glGetError returns and clears one recorded error flag, so at most one pending
		    	// error is logged per frame.
		    	int error_opengl = GLES20.glGetError();
		        if(error_opengl!=0)Log.e(TAG, "onDrawFrame... error: " + error_opengl);
		    	mSurfaceTexture.updateTexImage();
		    }catch(Exception e){
		    	Log.i(TAG,"onDrawFrame..." + e.getMessage());
		    }
		    	float[] mtx = new float[16];   
				mSurfaceTexture.getTransformMatrix(mtx);  
		    // The matrix must be read after updateTexImage, because it describes the image that
		    // call latched.
		    mDirectDrawer.draw(mtx);
	}
	public void onPause() {
		try {
				// The stored id is treated as a GL texture name. Any Throwable from the delete is
				// rethrown unchecked.
				GLES20.glDeleteTextures(1,new int[] { mSurfaceID },0);
			} catch (Throwable th) {
				throw new RuntimeException(th);
			}
	}

}
