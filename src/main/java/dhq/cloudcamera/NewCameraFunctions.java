/*
 * Probes once, when the class loads, whether two wrapper classes can be used, and keeps the
 * answers in two static flags. Each method then either delegates to a wrapper or returns a neutral
 * fallback: a null list, one camera, false, or nothing done. Callers must handle these fallbacks,
 * especially null lists and a null camera.
 */
package dhq.CloudCamera;

import android.hardware.Camera;

import java.util.List;

public class NewCameraFunctions {
	private static boolean mNewCameraAvailable=false;
	private static boolean mPictureSizesAvailable=false;

	static {
		// Throwable is caught so that linkage errors, not only exceptions, also mark the feature
		// unavailable.
		try {
			NewCameraWrapper.checkAvailable();
			mNewCameraAvailable = true;
		} catch (Throwable re) {
			mNewCameraAvailable = false;
		}
		
		try {
			NewPictureSizesWrapper.checkAvailable();
			mPictureSizesAvailable = true;
		} catch (Throwable re) {
			mPictureSizesAvailable = false;
		}
	}
	
	static public List<Camera.Size> getSupportedPictureSizes(Camera.Parameters params) {
		if (mPictureSizesAvailable)
			return NewPictureSizesWrapper.getSupportedPictureSizes(params);
		// Null means the supported sizes are unknown, not that the list is empty.
		return null;
	}
	
	static public void setPictureSize(Camera.Parameters params,int w, int h) {
		// Without support this does nothing, and the current picture size stays unchanged.
		if (mPictureSizesAvailable)
			NewPictureSizesWrapper.setPictureSize(params, w, h);
	}
	
	static public int getNumberOfCameras() {
		if (mNewCameraAvailable)
			return NewCameraWrapper.getNumberOfCameras();
		// Without the probe succeeding, a single camera is assumed.
		return 1;
	}
	
	static public Camera openFrontCamera() {
		if (mNewCameraAvailable)
			return NewCameraWrapper.openFrontCamera();
		// Null here means no front camera was opened.
		return null;
	}

	static public boolean isZoomSupported(Camera.Parameters params) {
		if (mNewCameraAvailable)
			return NewCameraWrapper.isZoomSupported(params);
		return false;
	}
	
	static public void setZoom(Camera.Parameters params,int value) {
		if (mNewCameraAvailable)		
			NewCameraWrapper.setZoom(params, value);
	}
	
	static public List<String> getSupportedWhiteBalance(Camera.Parameters params) {
		if (mNewCameraAvailable)
			return NewPictureSizesWrapper.getSupportedWhiteBalance(params);
		return null;
	}
	
	static public void setWhiteBalance(Camera.Parameters params,String isowb) {
		if (mNewCameraAvailable)		
			NewPictureSizesWrapper.setWhiteBalance(params, isowb);
	}
	
	static public boolean isFlashSupported(Camera.Parameters params) {
		if (mNewCameraAvailable)
			return NewCameraWrapper.isFlashSupported(params);
		return false;
	}
	
	static public void setFlash(Camera.Parameters params,String flashmode) {
		if (mNewCameraAvailable)		
			NewCameraWrapper.setFlash(params, flashmode);
	}
	
}
