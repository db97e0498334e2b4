/*
 * Wraps the camera preview in one view, picked once in the constructor from
 * AppBase.camModuleSelected: an OpenGL surface for the Camera1 module, or a CameraX PreviewView
 * otherwise. Click handling, tags and getPreview go through coreView, which exists in both modes.
 * The rendering, layout, lifecycle and GL-thread calls are forwarded to the GL surface only when
 * Camera1 is selected; in CameraX mode they do nothing.
 */
package dhq.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;

import dhq.data.CameraModuleSelect;
import dhq.ui.AppBase;

public class CameraPreviewViews {
	private static final String TAG = "CameraPreviewViews";
	/**
	 * The view that was actually built; it is final and assigned in both constructor branches, so
	 * the click, tag and getPreview calls work in either mode.
	 */
	private final View coreView;
	private CameraGLSurfaceView mGlPreview;
	private PreviewView cameraXPreviewView;

	// mGlPreview is only created for Camera1; CameraX uses a PreviewView instead
	public CameraPreviewViews(Context context, SurfaceTexture imageSurfaceTexture, int largest_common_refresh) {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1) {
			mGlPreview = new CameraGLSurfaceView(context, imageSurfaceTexture, largest_common_refresh);
			coreView = mGlPreview;
		} else {
			cameraXPreviewView = new PreviewView(context);
			// RelativeLayout.LayoutParams with MATCH_PARENT width and height make the CameraX view
			// fill its parent; the Camera1 branch sets no layout params here.
			ViewGroup.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			cameraXPreviewView.setLayoutParams(lps);
			coreView = cameraXPreviewView;
		}

	}

	public View getPreview() {
		return coreView;
	}

	public void performClick() {
		coreView.performClick();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		coreView.setOnClickListener(listener);
	}

	/**
	 * This and each forwarding method below test camModuleSelected again at call time rather than
	 * checking mGlPreview, so they rely on the flag still holding the value it had when this
	 * object was constructed.
	 */
	@SuppressWarnings("static-access")
	public void stopGLThread_Temp() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.stopGLThread_Temp();
	}

	public void fixPreviewII(int previewWidth, int previewHeight) {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.fixPreviewII(previewWidth, previewHeight);
	}

	public void requestLayout_fix() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.requestLayout_fix();
	}

	public void requestRender() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.requestRender();
	}

	public void postInvalidate() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.postInvalidate();
	}

	public void requestLayout() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.requestLayout();
	}

	public void invalidate() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.invalidate();
	}

	public void onResume() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.onResume();
	}

	public void onPause() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.onPause();
	}

	/**
	 * Unlike the other forwarding methods, the tag is applied in both modes, either to the GL view
	 * or to the PreviewView.
	 */
	public void setTag(String displayed_resolution) {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.setTag(displayed_resolution);
		else
			cameraXPreviewView.setTag(displayed_resolution);

	}

	@SuppressWarnings("static-access")
	public void setPreserveEGLContextOnPause(boolean mRendererHasBeenSet) {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.setPreserveEGLContextOnPause(mRendererHasBeenSet);
	}

	@SuppressWarnings("static-access")
	public void setOnFrameAvailableListener() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.setOnFrameAvailableListener();
	}

	public void fixPreview() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.fixPreview();
	}

	/**
	 * Starting and stopping the GL thread, like the pause and resume calls, are ignored in CameraX
	 * mode.
	 */
	public void stopGLThread() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.stopGLThread();
	}

	public void startGLThread() {
		if (AppBase.camModuleSelected == CameraModuleSelect.Camera1)
			mGlPreview.startGLThread();
	}


}
