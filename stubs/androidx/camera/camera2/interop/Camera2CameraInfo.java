// Stand-in for CameraX's Camera2CameraInfo: the camera2 characteristics of a stand-in camera.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.StandInCamera;


public final class Camera2CameraInfo {
    private final StandInCamera camera;

    private Camera2CameraInfo(StandInCamera camera) {
        this.camera = camera;
    }

    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        return new Camera2CameraInfo(StandInCamera.of(cameraInfo));
    }

    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return camera.getCharacteristic(key);
    }
}
