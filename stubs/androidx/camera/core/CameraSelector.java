// Stand-in for CameraX's CameraSelector: picks the back or the front camera of the stand-in device.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    @Override
    public String toString() {
        return lensFacing == LENS_FACING_BACK ? "CameraSelector(back)" : "CameraSelector(front)";
    }
}
