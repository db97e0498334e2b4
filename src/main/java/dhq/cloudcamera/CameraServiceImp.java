/*
 * Declares what a camera service must provide: video and image work objects, an ffmpeg wrapper,
 * preview and remote render views, zoom, flash, focus and camera switching, and calls to open,
 * reopen, restart and shut down the camera. It also exposes its surface texture and texture ID, a
 * UI callback, and which camera module it uses.
 */
package dhq.cloudcamera;

import android.graphics.SurfaceTexture;
import android.view.View;

import dhq.Iface.IMSGUpdater;
import dhq.data.CameraModuleSelect;
import dhq.ffmpegwrapper;
import dhq.service.WorkImageFile;
import dhq.service.WorkVideoFile;
import dhq.service.callback.MscUICallback;
import dhq.views.AttachLayoutWindow;

public interface CameraServiceImp {
    boolean NoNeedRunCam();
    WorkVideoFile getWorkVideoFile();
    WorkImageFile getWorkImageFile();
    ffmpegwrapper getWrapper();
    void setPreview(IMSGUpdater mPreView, View CamView);
    boolean isZoomSupported();
    void trySetZoom(int zoomlevel);
    boolean isFlashLightSupported();
    boolean trySetFlashOnOff(int FlashMode);
    void switchCam(int CamMode);
    void setAutoFocus();
    void tryOpenCam();
    void reOpenCam();
    SurfaceTexture getSvt();
    int getSvtID();
    void reStartCameraIfNot();
    void UIUpdatePropertiesToViewer(int type, int num, String str);
    void tryShutdownCamera(boolean NeedAlwaysShutDow);
    void setUiCallback(MscUICallback callback);
    CameraModuleSelect getCameraModuleType();

    void setRemoteRenderViews(AttachLayoutWindow remoteAttachLayout);
}
