/*
 * Decides whether a camera frame shows motion by passing it to the native OpenCV helper and
 * comparing the returned score with the SensitiveValue of a policy set built from a 0–100 motion
 * level. The policy set is cached on the instance and rebuilt only when the level changes. A
 * static timestamp limits checks to one per second, but only while DetectionCoreSets already
 * reports the scene in motion. A detected motion records the time in DetectionCoreSets, and the
 * two width/height overloads always return false.
 */
package dhq.detection;

import dhq.Iface.IMSGUpdater;
import dhq.OpenCVUtil;
import dhq.common.util.xlog.XLog;

public class OpenCVMotionDetection implements IMotionDetection {

    SensitivePolicySets.OpenCVSensitivePolicySet policySets = null;

    /**
     * Static count of frames that reached the native check; it goes up once for each call that the
     * throttle below lets through.
     */
    public static int checkedNumInOneClip = 0;
    private final OpenCVUtil openCVUtil;

    public OpenCVMotionDetection(OpenCVUtil openCVUtil) {
        this.openCVUtil = openCVUtil;
    }

    private static long lastCheckTime;

    @Override
    public boolean detect(byte[] data, int data_length, int cam_id, int motionValueLevel) {
        // A skipped call returns the shared scene state without changing lastCheckTime or the
        // counter, so while the scene is not in motion every frame is checked.
        if (System.currentTimeMillis() - lastCheckTime < 1000 && DetectionCoreSets.isSceneInMotion()) { //避免添加太过频繁
            return DetectionCoreSets.isSceneInMotion();
        }
        checkedNumInOneClip++;
        boolean isMotion = false;

        if (policySets == null || policySets.motionValueLevel != motionValueLevel) {
            policySets = SensitivePolicySets.getOpenCVSensitivePolicySet2(motionValueLevel);
        }
        lastCheckTime = System.currentTimeMillis();
        double motion_info = openCVUtil.motionDetect(data,
                data_length,
                cam_id,
                policySets.HistoryNum,
                policySets.ThresholdVar,
                policySets.ThresholdColor,
                policySets.UseShadow,
                policySets.SensitiveValue,
                policySets.LearningRate,
                policySets.ThresholdDistance,
                policySets.KNNSamples,
                policySets.NSamples,
                policySets.ReturnType);

        // The cost time is measured from lastCheckTime, which is set just before the native call.
        System.out.println("getMotion value::: " + motion_info + " / " + policySets.SensitiveValue + ", cost time: " + (System.currentTimeMillis() - lastCheckTime));
        if (motion_info < 0) {//error
            XLog.logINFOToFile("OpenCVMotionDetection-Error-- ", "getMotion value meet error ::: " + motion_info);
        }
        // SensitiveValue from getOpenCVSensitivePolicySet2 is never below 0.02, so a negative
        // error score never counts as motion.
        if (motion_info >= policySets.SensitiveValue) {//motion
            isMotion = true;
            DetectionCoreSets.setLastMotionCheckedTime(System.currentTimeMillis());
        }
        return isMotion;
    }

    @Override
    public boolean detect(int[] data, int width, int height) {
        return false;
    }

    @Override
    public boolean detect(byte[] data, int width, int height) throws Exception {
        return false;
    }

    @Override
    public void setPreview(IMSGUpdater mUpdater) {
        this.mPreview = mUpdater;
    }

    private IMSGUpdater mPreview = null;
}
