// Stand-in for CameraX's CameraInfo: flash unit and zoom state of the stand-in device.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    LiveData<ZoomState> getZoomState();
}
