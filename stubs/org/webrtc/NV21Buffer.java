// Stand-in for WebRTC's NV21Buffer: an NV21 byte array (Y plane, then interleaved V/U) converted to I420 in Java.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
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
    public VideoFrame.I420Buffer toI420() {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = i420.getDataY();
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        y.put(data, 0, width * height);
        int vuStart = width * height;
        int vuStride = chromaWidth * 2;
        for (int row = 0; row < chromaHeight; row++) {
            int p = vuStart + row * vuStride;
            for (int col = 0; col < chromaWidth; col++) {
                v.put(data[p + 2 * col]);
                u.put(data[p + 2 * col + 1]);
            }
        }
        return i420;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
