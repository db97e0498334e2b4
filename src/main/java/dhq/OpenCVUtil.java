/*
 * Runs a native motion-detection routine over a raw image byte array; motionDetect passes all its
 * arguments unchanged to motionDetectionBgsm and returns its double result.
 */
package dhq;

public class OpenCVUtil {
    public native double motionDetectionBgsm(byte[] img, int width, int height, int depth, int step, int channels, boolean reset, double learnningRate, double detectShadow, double shadowThreshold, int minArea, int erodeWidth, int dilateWidth);

    /**
     * Adds no checks or conversions, so argument rules and the meaning of the result are those of
     * the native routine.
     */
    public double motionDetect(byte[] img, int width, int height, int depth, int step, int channels, boolean reset, double learnningRate, double detectShadow, double shadowThreshold, int minArea, int erodeWidth, int dilateWidth)
    {
        return motionDetectionBgsm(img, width,height,depth,step,channels,reset,learnningRate,detectShadow,shadowThreshold,minArea,erodeWidth,dilateWidth);
    }
}
