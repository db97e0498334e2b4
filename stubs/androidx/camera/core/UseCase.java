// Stand-in for CameraX's UseCase: something bound to a camera of the stand-in device at a resolution.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public abstract class UseCase {
    final ResolutionSelector resolutionSelector;
    volatile StandInCamera camera;
    volatile Size resolution;

    UseCase(ResolutionSelector resolutionSelector) {
        this.resolutionSelector = resolutionSelector;
    }

    void onBound() {
    }

    void onUnbound() {
    }

    /** A daemon thread that runs the task once a frame period while this use case stays bound and its camera is started. */
    Thread startFrameThread(String name, long periodMs, Runnable task) {
        final StandInCamera boundTo = camera;
        Thread thread = new Thread(() -> {
            long next = System.currentTimeMillis();
            try {
                while (camera == boundTo && boundTo != null && !Thread.currentThread().isInterrupted()) {
                    next += periodMs;
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    else next = System.currentTimeMillis();
                    if (camera == boundTo && boundTo.isStarted()) task.run();
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
