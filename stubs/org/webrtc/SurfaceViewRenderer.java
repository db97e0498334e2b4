// Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView that accepts frames as a sink and keeps their count and size; it draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile boolean initialized;
    private volatile boolean paused;
    private volatile boolean hardwareScaler;
    private RendererCommon.RendererEvents events;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile long framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        paused = false;
        initialized = true;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void pauseVideo() {
        paused = true;
    }

    public void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
    }

    public void release() {
        initialized = false;
        events = null;
    }

    /** Frames drawn since it was made (what a screen would show). */
    public long framesRendered() {
        return framesRendered;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized || paused) return;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        RendererCommon.RendererEvents e = events;
        if (e != null && framesRendered == 0) e.onFirstFrameRendered();
        if (e != null && (width != frameWidth || height != frameHeight)) {
            e.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
        frameWidth = width;
        frameHeight = height;
        framesRendered++;
    }
}
