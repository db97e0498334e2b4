// Stand-in for CameraX's ImageCapture: takes a picture of the scene at the bound resolution, as a JPEG file or a JPEG ImageProxy.
package androidx.camera.core;

import android.net.Uri;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final File file;

        OutputFileResults(File file) {
            this.file = file;
        }

        public Uri getSavedUri() {
            return Uri.fromFile(file);
        }
    }

    private final int captureMode;

    private ImageCapture(Builder builder) {
        super(builder.resolutionSelector);
        captureMode = builder.captureMode;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        capture(() -> {
            Size size = boundSize();
            StandInImage image = StandInImage.jpeg(size.getWidth(), size.getHeight());
            byte[] bytes = new byte[image.getPlanes()[0].getBuffer().remaining()];
            image.getPlanes()[0].getBuffer().duplicate().get(bytes);
            image.close();
            try (FileOutputStream out = new FileOutputStream(options.file)) {
                out.write(bytes);
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Failed to write " + options.file, e)));
                return;
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults(options.file)));
        }, executor, callback::onError);
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        capture(() -> {
            Size size = boundSize();
            StandInImage image = StandInImage.jpeg(size.getWidth(), size.getHeight());
            executor.execute(() -> callback.onCaptureSuccess(image));
        }, executor, callback::onError);
    }

    private interface Shot {
        void run() throws Exception;
    }

    private interface ErrorSink {
        void onError(ImageCaptureException e);
    }

    private Size boundSize() throws ImageCaptureException {
        StandInCamera c = camera;
        Size size = resolution;
        if (c == null || size == null || !c.isStarted()) {
            throw new ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a started camera", null);
        }
        return size;
    }

    private void capture(Shot shot, Executor executor, ErrorSink errors) {
        Thread thread = new Thread(() -> {
            try {
                shot.run();
            } catch (ImageCaptureException e) {
                executor.execute(() -> errors.onError(e));
            } catch (Exception e) {
                executor.execute(() -> errors.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, e.toString(), e)));
            }
        }, "standin-camera-capture");
        thread.setDaemon(true);
        thread.start();
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private ResolutionSelector resolutionSelector;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolutionSelector = selector;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }
}
