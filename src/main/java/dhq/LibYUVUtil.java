package dhq;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Frame conversions over libyuv (native yuvlib-jni, loaded by CheckLibrary). Frames are tightly
 * packed: I420 (YU12) is the Y plane then U then V, each chroma plane ((w + 1) / 2) x
 * ((h + 1) / 2). Each call returns a new array, or null when the input is too short.
 */
public class LibYUVUtil {

    public static native byte[] NV21ToI420(byte[] nv21, int width, int height);

    /**
     * YV12 (Y, V, U) to YU12, that is I420 (Y, U, V).
     */
    public static native byte[] YV12ToYU12(byte[] yv12, int width, int height);

    /**
     * Clockwise by 0, 90, 180 or 270 degrees; at 90 and 270 the result is height wide.
     */
    public static native byte[] I420Rotate(byte[] i420, int width, int height, int rotation);

    public static native byte[] I420ToNV21(byte[] i420, int width, int height);

    public static native byte[] I420ToNV12(byte[] i420, int width, int height);

    /**
     * filterMode: 0 none, 1 linear, 2 bilinear, 3 box. The result is I420 at dstWidth x dstHeight.
     */
    public static native byte[] I420Scale(byte[] i420, int width, int height, int dstWidth,
                                          int dstHeight, int filterMode);

    private static native byte[] Android420ToI420(byte[] y, int yRowStride, byte[] u, int uRowStride,
                                                  byte[] v, int vRowStride, int uvPixelStride,
                                                  int width, int height);

    /**
     * The three YUV_420_888 planes of a camera frame, with their row and pixel strides, to I420.
     */
    public static byte[] YUV_420_888_convertToI420(ImageProxy image) {
        if (image == null) return null;
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        if (planes == null || planes.length < 3) return null;
        return Android420ToI420(bytesOf(planes[0].getBuffer()), planes[0].getRowStride(),
                bytesOf(planes[1].getBuffer()), planes[1].getRowStride(),
                bytesOf(planes[2].getBuffer()), planes[2].getRowStride(),
                planes[1].getPixelStride(), image.getWidth(), image.getHeight());
    }

    private static byte[] bytesOf(ByteBuffer buffer) {
        if (buffer == null) return null;
        ByteBuffer b = buffer.duplicate();
        b.rewind();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }
}
