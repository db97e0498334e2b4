// Stand-in for CameraX's ImageAnalysis: while bound to a started camera with an analyzer set, delivers YUV_420_888 frames of the scene on the analyzer's executor at the frame rate; a new frame waits until the last one is closed.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int backpressureStrategy;
    private final int targetRotation;
    private final int outputImageFormat;
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile StandInImage lastImage;
    private Thread thread;

    private ImageAnalysis(Builder builder) {
        super(builder.resolutionSelector);
        backpressureStrategy = builder.backpressureStrategy;
        targetRotation = builder.targetRotation;
        outputImageFormat = builder.outputImageFormat;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        restart();
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
        executor = null;
        restart();
    }

    @Override
    synchronized void onBound() {
        restart();
    }

    @Override
    synchronized void onUnbound() {
        restart();
    }

    private void restart() {
        if (thread != null) thread.interrupt();
        thread = null;
        if (camera == null || analyzer == null) return;
        thread = startFrameThread("standin-camera-analysis", StandInFrames.framePeriodMs(), this::deliver);
    }

    private void deliver() {
        StandInImage previous = lastImage;
        if (previous != null && !previous.isClosed()) return;
        Executor e = executor;
        Analyzer a = analyzer;
        Size size = resolution;
        if (e == null || a == null || size == null) return;
        StandInImage image = StandInImage.yuv(size.getWidth(), size.getHeight());
        lastImage = image;
        try {
            e.execute(() -> a.analyze(image));
        } catch (RejectedExecutionException ex) {
            image.close();
        }
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;
        private int targetRotation;
        private int outputImageFormat = OUTPUT_IMAGE_FORMAT_YUV_420_888;
        private ResolutionSelector resolutionSelector;

        public Builder setBackpressureStrategy(int strategy) {
            backpressureStrategy = strategy;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            outputImageFormat = format;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolutionSelector = selector;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
