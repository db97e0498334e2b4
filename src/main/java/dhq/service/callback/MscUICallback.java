/*
 * Callback interface a UI layer implements so other code can drive the camera preview, rendering,
 * recording and camera switching, and can push messages, preview frames and zoom changes to the
 * screen.
 */
package dhq.service.callback;

import android.app.Activity;
import android.graphics.SurfaceTexture;

public interface MscUICallback {


     Activity getActivity();

     void reStartPreview();

     void initSurfaceView();

     void refreshFootWithAccountTip();

     void showHideIssue(boolean bShow);

     void recordBtnClick();

     void switchCam();

     void registerFrameAvailableListener();

     void removeFrameAvailableListener();

     SurfaceTexture getSurfaceTexture();

     void showLiveUI(int presetIndex);

     void fixPreview();

     void setStopRenderState(boolean bStop);

     boolean getStopRenderState();

     void startRender();

     void stopRender();

     void reFreshMessage(String msg);

     /**
      * Receives raw preview frame bytes as they arrive.
      */
     void onPreViewChange(byte[] data);

     int getTextureId();

     void refreshZoomBar();

     boolean isRenderStopped();
}
