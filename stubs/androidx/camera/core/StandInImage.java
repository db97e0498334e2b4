// Part of the CameraX stand-in (the device): an ImageProxy over one frame of the scene, YUV_420_888 with interleaved chroma (pixel stride 2, as most phones give) or one JPEG plane.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

final class StandInImage implements ImageProxy {
    private final int format;
    private final int width;
    private final int height;
    private final int[] argb;
    private final PlaneProxy[] planes;
    private final long timestamp = System.nanoTime();
    private volatile boolean closed;

    private StandInImage(int format, int width, int height, int[] argb, PlaneProxy[] planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.argb = argb;
        this.planes = planes;
    }

    static StandInImage yuv(int width, int height) {
        int[] argb = StandInFrames.argb(width, height);
        byte[] nv21 = StandInFrames.nv21(argb, width, height);
        ByteBuffer all = ByteBuffer.allocateDirect(nv21.length);
        all.put(nv21);
        int ySize = width * height;
        int chromaRowStride = 2 * ((width + 1) / 2);
        PlaneProxy y = plane(all, 0, ySize, width, 1);
        // V and U share the interleaved bytes: V starts on the first, U on the second.
        PlaneProxy u = plane(all, ySize + 1, nv21.length - ySize - 1, chromaRowStride, 2);
        PlaneProxy v = plane(all, ySize, nv21.length - ySize - 1, chromaRowStride, 2);
        return new StandInImage(ImageFormat.YUV_420_888, width, height, argb, new PlaneProxy[]{y, u, v});
    }

    static StandInImage jpeg(int width, int height) throws java.io.IOException {
        int[] argb = StandInFrames.argb(width, height);
        byte[] bytes = StandInFrames.jpeg(argb, width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return new StandInImage(ImageFormat.JPEG, width, height, argb, new PlaneProxy[]{plane(buffer, 0, bytes.length, 0, 0)});
    }

    private static PlaneProxy plane(ByteBuffer all, int offset, int length, int rowStride, int pixelStride) {
        ByteBuffer view = all.duplicate();
        view.limit(offset + length).position(offset);
        final ByteBuffer buffer = view.slice();
        return new PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        if (closed) throw new IllegalStateException("Image is already closed");
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override
            public int getRotationDegrees() {
                return 0;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }

    @Override
    public Bitmap toBitmap() {
        if (closed) throw new IllegalStateException("Image is already closed");
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
