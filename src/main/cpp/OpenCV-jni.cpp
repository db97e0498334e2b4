// OpenCV-jni: dhq.OpenCVUtil.motionDetectionBgsm. A MOG2 background subtractor, kept across
// calls for each frame size (two callers may feed frames of two sizes in turn), runs on the Y
// plane of each frame (the first width * height bytes of an I420 or NV21 frame) and the share of
// moving pixels is returned. The arguments come in the order of
// SensitivePolicySets.OpenCVSensitivePolicySet as OpenCVMotionDetection passes them.
#include <jni.h>

#include <map>
#include <mutex>
#include <utility>

#include <opencv2/core.hpp>
#include <opencv2/video/background_segm.hpp>

static std::mutex modelLock;
struct Model {
    cv::Ptr<cv::BackgroundSubtractorMOG2> mog2;
    int history, var;
    bool shadow;
};
static std::map<std::pair<int, int>, Model> models;   // by width and height

/*
 * historyNum, thresholdVar and useShadow shape the model (frames of history, squared Mahalanobis
 * distance threshold, shadow detection); the first frame of a size, or a change of any of these,
 * starts a new model for that size, which is filled from its first frame and reports no motion
 * for it. A pixel moves when the model marks it above thresholdColor (shadows are marked 127,
 * motion 255).
 * learningRate feeds the model. returnType 0 gives the moving share in percent (0..100), any
 * other value as a fraction (0..1). The caller compares the result with sensitiveValue itself;
 * thresholdDistance, knnSamples and nSamples belong to the KNN subtractor and are not used by
 * MOG2. Errors give -1.
 */
extern "C" JNIEXPORT jdouble JNICALL
Java_dhq_OpenCVUtil_motionDetectionBgsm(JNIEnv *env, jobject thiz, jbyteArray img, jint width,
                                        jint height, jint historyNum, jint thresholdVar,
                                        jint thresholdColor, jboolean useShadow,
                                        jdouble sensitiveValue, jdouble learningRate,
                                        jdouble thresholdDistance, jint knnSamples, jint nSamples,
                                        jint returnType) {
    if (!img || width <= 0 || height <= 0 || env->GetArrayLength(img) < width * height) return -1;
    try {
        cv::Mat frame(height, width, CV_8UC1), mask;
        env->GetByteArrayRegion(img, 0, width * height, reinterpret_cast<jbyte *>(frame.data));

        std::lock_guard<std::mutex> guard(modelLock);
        Model &model = models[std::make_pair(width, height)];
        if (!model.mog2 || model.history != historyNum || model.var != thresholdVar ||
            model.shadow != (bool) useShadow) {
            model.mog2 = cv::createBackgroundSubtractorMOG2(historyNum > 0 ? historyNum : 500,
                                                            thresholdVar > 0 ? thresholdVar : 16,
                                                            useShadow);
            model.history = historyNum;
            model.var = thresholdVar;
            model.shadow = useShadow;
            model.mog2->apply(frame, mask, 1.0);
            return 0;
        }
        model.mog2->apply(frame, mask, learningRate);
        double share = (double) cv::countNonZero(mask > thresholdColor) / ((double) width * height);
        return returnType == 0 ? share * 100 : share;
    } catch (...) {
        return -1;
    }
}
