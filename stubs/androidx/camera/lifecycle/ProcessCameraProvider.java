// Stand-in for CameraX's ProcessCameraProvider: the stand-in device's back and front cameras, bound to lifecycle owners.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final StandInCamera back = new StandInCamera(CameraSelector.LENS_FACING_BACK);
    private final StandInCamera front = new StandInCamera(CameraSelector.LENS_FACING_FRONT);
    private final Map<UseCase, LifecycleOwner> owners = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Set<LifecycleOwner> observed = Collections.newSetFromMap(new IdentityHashMap<>());

    private ProcessCameraProvider() {
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) instance = new ProcessCameraProvider();
        return Futures.immediateFuture(instance);
    }

    private StandInCamera camera(CameraSelector selector) {
        if (selector == null) throw new IllegalArgumentException("No available camera can be found");
        return selector.getLensFacing() == CameraSelector.LENS_FACING_BACK ? back : front;
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        StandInCamera camera = camera(cameraSelector);
        // As CameraX: one lifecycle owner's use cases run on one camera at a time.
        if ((camera == back ? front : back).hasUseCasesOf(lifecycleOwner)) {
            throw new IllegalArgumentException("Multiple LifecycleCameras with use cases are registered to the same LifecycleOwner.");
        }
        camera.bind(lifecycleOwner, useCases);
        for (UseCase useCase : useCases) {
            owners.put(useCase, lifecycleOwner);
        }
        if (observed.add(lifecycleOwner)) {
            lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    synchronized (owners) {
                        for (UseCase useCase : owners.keySet().toArray(new UseCase[0])) {
                            if (owners.get(useCase) == source) unbind(useCase);
                        }
                    }
                    observed.remove(source);
                }
            });
        }
        return camera;
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase == null) continue;
            back.unbind(useCase);
            front.unbind(useCase);
            owners.remove(useCase);
        }
    }

    public void unbindAll() {
        back.unbindAll();
        front.unbindAll();
        owners.clear();
    }

    public CameraInfo getCameraInfo(CameraSelector cameraSelector) {
        return camera(cameraSelector).getCameraInfo();
    }
}
