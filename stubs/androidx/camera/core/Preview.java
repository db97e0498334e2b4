// Stand-in for CameraX's Preview: while bound, hands pictures of the scene to its surface provider a few times a second.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

public final class Preview extends UseCase {
    /** Stand-in: receives the preview pictures (PreviewView's provider shows them). */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private final int targetRotation;
    private volatile SurfaceProvider surfaceProvider;
    private Thread thread;

    private Preview(int targetRotation) {
        super(null);
        this.targetRotation = targetRotation;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public ResolutionInfo getResolutionInfo() {
        Size size = resolution;
        return camera == null || size == null ? null : new ResolutionInfo(size);
    }

    @Override
    synchronized void onBound() {
        thread = startFrameThread("standin-camera-preview", 200, () -> {
            SurfaceProvider provider = surfaceProvider;
            Size size = resolution;
            if (provider != null && size != null) {
                int[] argb = StandInFrames.argb(size.getWidth(), size.getHeight());
                provider.onFrame(Bitmap.createBitmap(argb, size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888));
            }
        });
    }

    @Override
    synchronized void onUnbound() {
        if (thread != null) thread.interrupt();
        thread = null;
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}
