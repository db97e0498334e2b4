/*
 * Defines the motion detectors, which take a preview updater and test one frame per call. A frame
 * can come as YUV420SP bytes with a type, as int RGB pixels or as raw bytes.
 */
package dhq.detection;

import dhq.Iface.IMSGUpdater;

public interface IMotionDetection {
    public void setPreview(IMSGUpdater pvuper);

    public boolean detect(byte[] yuv420sp, int width, int height, int type) throws Exception;
    
    public boolean detect(int[] rgb, int width, int height) throws Exception;
    
    public boolean detect(byte[] mpix, int width, int height) throws Exception;
    
}
