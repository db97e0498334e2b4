package dhq.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dhq.Iface.IMSGUpdater;
import dhq.common.ui.IconTextView2;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

/**
 * The Camera1 preview: a GLSurfaceView that draws the camera service's SurfaceTexture (an OES
 * texture) through MyRendererSecond, and shows the status texts through an MSGCenterUpdater.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements IMSGUpdater {
    private final SurfaceTexture mSurfaceTexture;
    private final MSGCenterUpdater mUpdater;
    private final MyRendererSecond mRenderer;

    public CameraGLSurfaceView(Context context, SurfaceTexture surfaceTexture, int textureId) {
        super(context);
        mSurfaceTexture = surfaceTexture;
        mUpdater = new MSGCenterUpdater(context);
        setEGLContextClientVersion(2);
        mRenderer = new MyRendererSecond(surfaceTexture, textureId);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setNumStatusView(TextView statusView, TextView motionView, TextView motionView2,
                                 IconTextView2 liveViewNum, TextView liveViewNum2) {
        mUpdater.setNumStatusView(statusView, motionView, motionView2, liveViewNum, liveViewNum2);
    }

    /** Each new camera frame asks for a redraw. */
    public void setOnFrameAvailableListener() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(st -> requestRender());
        }
    }

    /** Fits the view into its parent with the preview's aspect ratio. */
    public void fixPreview() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            fixPreviewII(parent.getWidth(), parent.getHeight());
        }
    }

    public void fixPreviewII(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        PhotoSettings settings = new PhotoSettings(AppBase.getAppBaseInstance());
        int pw = Math.max(settings.previewW, settings.preViewH);
        int ph = Math.min(settings.previewW, settings.preViewH);
        if (height > width) {
            int t = pw;
            pw = ph;
            ph = t;
        }
        int w = width;
        int h = width * ph / pw;
        if (h > height) {
            h = height;
            w = height * pw / ph;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
    }

    public void requestLayout_fix() {
        requestLayout();
    }

    public void startGLThread() {
        onResume();
        requestRender();
    }

    public void stopGLThread() {
        onPause();
    }

    /** Pauses drawing while the view moves between the chat cells. */
    public void stopGLThread_Temp() {
        onPause();
    }

    public void online() {
        mUpdater.online();
    }

    public void offline(boolean motion) {
        mUpdater.offline(motion);
    }

    @Override
    public void Toast(String msg, int len) {
        mUpdater.Toast(msg, len);
    }

    @Override
    public void Toast2(String msg, int len, int resID) {
        mUpdater.Toast2(msg, len, resID);
    }

    @Override
    public void Toast3(String msg, int len, int resID) {
        mUpdater.Toast3(msg, len, resID);
    }

    @Override
    public void UpdateText() {
        mUpdater.UpdateText();
    }

    @Override
    public void ToastError(String s) {
        mUpdater.ToastError(s);
    }

    @Override
    public void SetPreview(Bitmap bitmap) {
        mUpdater.SetPreview(bitmap);
    }

    @Override
    public void JobFinished() {
        mUpdater.JobFinished();
    }
}
