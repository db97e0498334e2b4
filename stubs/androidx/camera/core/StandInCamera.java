// Part of the CameraX stand-in (the device): one camera (back or front) with its sizes, zoom, torch and characteristics, running the use cases bound to it while its lifecycle owner is started.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInCamera implements Camera {
    /** Output sizes of both cameras, largest first, for YUV_420_888 and JPEG alike. */
    static final Size[] SIZES = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};
    private static final Size DEFAULT_SIZE = new Size(640, 480);

    private final int lensFacing;
    private final boolean hasFlashUnit;
    private final float maxZoom;
    private final MutableLiveData<ZoomState> zoomState;
    private final List<UseCase> bound = new CopyOnWriteArrayList<>();
    private volatile LifecycleOwner owner;
    private volatile boolean torch;

    private final CameraControl control = new CameraControl() {
        @Override
        public ListenableFuture<Void> enableTorch(boolean on) {
            if (!hasFlashUnit) return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
            if (bound.isEmpty()) return Futures.immediateFailedFuture(new IllegalStateException("Camera is not active."));
            torch = on;
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            if (ratio < 1f || ratio > maxZoom) {
                return Futures.immediateFailedFuture(new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range [1.0 , " + maxZoom + "]"));
            }
            ZoomState state = zoom(ratio);
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                zoomState.setValue(state);
            } else {
                zoomState.postValue(state);
            }
            return Futures.immediateFuture(null);
        }
    };

    private final Info info = new Info();

    private final class Info implements CameraInfo {
        StandInCamera camera() {
            return StandInCamera.this;
        }

        @Override
        public boolean hasFlashUnit() {
            return hasFlashUnit;
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoomState;
        }
    }

    /** The camera that a CameraInfo of this device describes. */
    public static StandInCamera of(CameraInfo cameraInfo) {
        if (!(cameraInfo instanceof Info)) throw new IllegalArgumentException("CameraInfo doesn't contain Camera2 implementation.");
        return ((Info) cameraInfo).camera();
    }

    public StandInCamera(int lensFacing) {
        this.lensFacing = lensFacing;
        hasFlashUnit = lensFacing == CameraSelector.LENS_FACING_BACK;
        maxZoom = lensFacing == CameraSelector.LENS_FACING_BACK ? 8f : 4f;
        zoomState = new MutableLiveData<>(zoom(1f));
    }

    private ZoomState zoom(float ratio) {
        return new ZoomState() {
            @Override
            public float getZoomRatio() {
                return ratio;
            }

            @Override
            public float getMaxZoomRatio() {
                return maxZoom;
            }

            @Override
            public float getMinZoomRatio() {
                return 1f;
            }
        };
    }

    @Override
    public CameraControl getCameraControl() {
        return control;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return info;
    }

    public boolean isTorchOn() {
        return torch;
    }

    /** Whether use cases of this lifecycle owner are bound to this camera. */
    public boolean hasUseCasesOf(LifecycleOwner lifecycleOwner) {
        return owner == lifecycleOwner && !bound.isEmpty();
    }

    /** The camera runs while the owner of its use cases is at least started. */
    boolean isStarted() {
        LifecycleOwner o = owner;
        return o != null && o.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /** Binds the use cases, each at the size its resolution strategy allows; nothing is bound if one has no size. */
    public void bind(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        List<Size> sizes = new ArrayList<>();
        for (UseCase useCase : useCases) {
            if (useCase.camera != null && useCase.camera != this) {
                throw new IllegalStateException("Use case " + useCase + " already bound to a different camera.");
            }
            sizes.add(resolve(useCase));
        }
        owner = lifecycleOwner;
        for (int i = 0; i < useCases.length; i++) {
            UseCase useCase = useCases[i];
            if (bound.contains(useCase)) continue;
            useCase.resolution = sizes.get(i);
            useCase.camera = this;
            bound.add(useCase);
            useCase.onBound();
        }
    }

    public void unbind(UseCase useCase) {
        if (!bound.remove(useCase)) return;
        useCase.camera = null;
        useCase.onUnbound();
        if (bound.isEmpty()) torch = false;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            unbind(useCase);
        }
    }

    private static Size resolve(UseCase useCase) {
        ResolutionStrategy strategy = useCase.resolutionSelector == null ? null : useCase.resolutionSelector.getResolutionStrategy();
        if (strategy == null || strategy.getBoundSize() == null) return DEFAULT_SIZE;
        Size want = strategy.getBoundSize();
        for (Size s : SIZES) {
            if (s.equals(want)) return s;
        }
        if (strategy.getFallbackRule() == ResolutionStrategy.FALLBACK_RULE_NONE) {
            throw new IllegalArgumentException("No supported surface combination is found for size " + want);
        }
        Size higher = null;
        for (Size s : SIZES) {
            if (s.getWidth() >= want.getWidth() && s.getHeight() >= want.getHeight()) higher = s;
        }
        if (higher != null) return higher;
        for (Size s : SIZES) {
            if ((long) s.getWidth() * s.getHeight() <= (long) want.getWidth() * want.getHeight()) return s;
        }
        return SIZES[SIZES.length - 1];
    }

    /** The camera2 characteristics that Camera2CameraInfo reads. */
    @SuppressWarnings("unchecked")
    public <T> T getCharacteristic(CameraCharacteristics.Key<T> key) {
        if (CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP.equals(key)) return (T) streamConfigurationMap();
        if (CameraCharacteristics.LENS_FACING.equals(key)) {
            return (T) Integer.valueOf(lensFacing == CameraSelector.LENS_FACING_BACK
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
        }
        if (CameraCharacteristics.SENSOR_ORIENTATION.equals(key)) return (T) Integer.valueOf(0);
        if (CameraCharacteristics.FLASH_INFO_AVAILABLE.equals(key)) return (T) Boolean.valueOf(hasFlashUnit);
        return null;
    }

    private static StreamConfigurationMap streamConfigurationMap() {
        // HAL formats: 0x22 implementation-defined (always present), 0x23 YUV_420_888, 0x21 BLOB (JPEG).
        int[] formats = {0x22, ImageFormat.YUV_420_888, 0x21};
        StreamConfiguration[] configs = new StreamConfiguration[formats.length * SIZES.length];
        int i = 0;
        for (int format : formats) {
            for (Size s : SIZES) {
                configs[i++] = new StreamConfiguration(format, s.getWidth(), s.getHeight(), false);
            }
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(configs, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false);
    }
}
