package dhq.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import dhq.data.ScreenOrientation;
import dhq.ui.AppBase;

import java.util.HashMap;

/**
 * Camera helpers shared by the camera service, the camera screens and the settings: camera count
 * and largest sizes, rotation of the frames from the device orientation, and the flash request
 * that viewers set.
 */
public class CameraUtils {
    /** Time a viewer turned the flash on, -1 when no request is pending. */
    public static long lastSetFlashOnTime = -1;
    /** viewerType -> viewerID of the viewers that turned the flash on. */
    public static HashMap<String, String> lastSetFlashOnViewerIDS = new HashMap<>();
    /** Display rotation the preview was laid out for, -1 while unknown. */
    public static int rotationOuter = -1;

    private static final long FLASH_ON_DURATION = 180 * 1000;

    /** Cameras the device reports. */
    public static int getNumberOfCameras() {
        try {
            CameraManager manager = (CameraManager) AppBase.getAppBaseInstance().getSystemService(Context.CAMERA_SERVICE);
            return manager.getCameraIdList().length;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int getCamCount() {
        return getNumberOfCameras();
    }

    /** True while a viewer's flash request is younger than 180 s. */
    public static boolean shouldFlashOn() {
        return lastSetFlashOnTime != -1 && System.currentTimeMillis() - lastSetFlashOnTime < FLASH_ON_DURATION;
    }

    /** Photos and first frames are stored at 90, video thumbnails at 80. */
    public static int getJPEGQuality(int model) {
        return model == 1 ? 90 : 80;
    }

    /**
     * The raw sensor orientation (degrees from OrientationEventListener, -1 when flat) as the
     * way the device is held; flat counts as portrait.
     */
    public static ScreenOrientation getCameraDeviceOritation(int orientation) {
        if (orientation < 0) {
            return ScreenOrientation.PORTRAIT;
        }
        orientation = orientation % 360;
        if (orientation >= 315 || orientation < 45) {
            return ScreenOrientation.PORTRAIT;
        } else if (orientation < 135) {
            return ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (orientation < 225) {
            return ScreenOrientation.REVERSED_PORTRAIT;
        }
        return ScreenOrientation.LANDSCAPE;
    }

    /**
     * Degrees (0, 90, 180, 270) the camera data must turn to stand upright: back camera portrait
     * 90, reversed portrait 270, reversed landscape 180; the front camera swaps 90 and 270. The
     * user's rotation fix of the selected camera adds quarter turns.
     */
    public static int getDataRotation(PhotoSettings settings, int orientation) {
        ScreenOrientation screen = getCameraDeviceOritation(orientation);
        int rotation = 0;
        if (screen == ScreenOrientation.PORTRAIT) {
            rotation = settings.cameraSelect == 1 ? 270 : 90;
        } else if (screen == ScreenOrientation.REVERSED_PORTRAIT) {
            rotation = settings.cameraSelect == 1 ? 90 : 270;
        } else if (screen == ScreenOrientation.REVERSED_LANDSCAPE) {
            rotation = 180;
        }
        int fix = settings.cameraSelect == 1 ? settings.rotation_fix_1 : settings.rotation_fix_0;
        return ((rotation + fix * 90) % 360 + 360) % 360;
    }

    /** The display's rotation in degrees. */
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** A copy of the bitmap turned by the given degrees. */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Largest YUV (preview/video) size of camera 0 (back) or 1 (front) as "WxH", "" if unknown. */
    public static String getMaxPreviewSize(int cameraSelect) {
        return getMaxSize(cameraSelect, ImageFormat.YUV_420_888);
    }

    /** Largest JPEG (photo) size of camera 0 (back) or 1 (front) as "WxH", "" if unknown. */
    public static String getMaxImageSize(int cameraSelect) {
        return getMaxSize(cameraSelect, ImageFormat.JPEG);
    }

    private static String getMaxSize(int cameraSelect, int format) {
        try {
            CameraManager manager = (CameraManager) AppBase.getAppBaseInstance().getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            int facing = cameraSelect == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            CameraCharacteristics chosen = null;
            for (String id : ids) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer f = c.get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == facing) {
                    chosen = c;
                    break;
                }
            }
            if (chosen == null && cameraSelect < ids.length) {
                chosen = manager.getCameraCharacteristics(ids[cameraSelect]);
            }
            if (chosen == null) {
                return "";
            }
            StreamConfigurationMap map = chosen.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(format);
            if (sizes == null || sizes.length == 0) {
                return "";
            }
            Size max = sizes[0];
            for (Size s : sizes) {
                if ((long) s.getWidth() * s.getHeight() > (long) max.getWidth() * max.getHeight()) {
                    max = s;
                }
            }
            return max.getWidth() + "x" + max.getHeight();
        } catch (Exception ex) {
            return "";
        }
    }
}
