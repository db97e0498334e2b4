/*
 * Plugs video decoding into BaseDecoder by supplying a VideoExtractor that takes the fetch rate
 * and by configuring the codec with no output surface, so the base loop can read each frame as an
 * Image. The remaining hooks are empty, and the SurfaceView and Surface are only stored.
 */
package dhq.service.localplay.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;

import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.extrctor.VideoExtractor;
import dhq.service.webrtc.WebRTCUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class VideoDecoder extends BaseDecoder{

    // 显示渲染的surface
    private final SurfaceView mSurfaceView;
    private final Surface mSurface;

    public VideoDecoder(String filePath, String lastPath, String fileName, SurfaceView sfv, Surface surface, CountDownLatch latch, int fetchRate){
        super(filePath, lastPath, fileName, latch, fetchRate);
        this.mSurfaceView = sfv;
        this.mSurface = surface;
    }

    @Override
    public IExtractor createExtractor(String filePath, int fetchRate) {
        IExtractor extractor = null;
        try{
            // If construction throws, the message is logged and null is returned; BaseDecoder.init
            // then reports the extractor error and run ends.
            extractor = new VideoExtractor(filePath, fetchRate);
        }catch (Exception e){
            WebRTCUtil.log("IExtractor createExtractor"+ e.getMessage());
        }

        return extractor;
    }

    @Override
    public void initParams(MediaFormat format) { }

    @Override
    public void initRender() { }

    @Override
    public boolean configCodec(MediaCodec codec, MediaFormat format) {
        // The stored Surface is not passed here, so output stays readable through getOutputImage
        // in the base loop.
        codec.configure(format, null, null, 0);
        return true;
    }

    @Override
    public void render(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) { }

    @Override
    public void doneDecode() { }

    @Override
    public void stop() {
        super.stop();
    }
}
