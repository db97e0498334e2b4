/*
 * Turns on a torch through the camera2 CameraManager and turns all torches off. It prefers the
 * requested camera and otherwise falls back to the first other camera that reports a flash unit.
 * Both public methods share hasFlash to read FLASH_INFO_AVAILABLE and swallow
 * CameraAccessException. Failure shows only through the boolean result, or not at all.
 */
package dhq.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class FlashlightHelper {
    public static boolean turnOnFlashlight(Context context, String cameraId) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return false;
        }

        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            // A null cameraId fails hasFlash here and falls through to a scan of every id.
            // Example: with ids "0" and "1" and a flashless "1" requested, "1" is skipped in the
            // loop and "0" is lit if it has a flash.
            if (hasFlash(cameraManager, cameraId)) {
                cameraManager.setTorchMode(cameraId, true);
                return true;
            }
            for (String id : cameraIds) {

                if (!id.equals(cameraId) && hasFlash(cameraManager, id)) {
                    cameraManager.setTorchMode(id, true);
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean hasFlash(CameraManager cameraManager, String cameraId) {
        if (cameraId == null) {
            return false;
        }
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // The characteristic may be absent, so null counts as no flash.
            return flashAvailable != null && flashAvailable;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void turnOffAllFlashlights(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return;
        }

        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            // Every flash-capable torch is switched off, whichever one was lit. An access error
            // from setTorchMode ends the loop and leaves later cameras unchanged.
            for (String id : cameraIds) {
                if (hasFlash(cameraManager, id)) {
                    cameraManager.setTorchMode(id, false);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


}
