// yuvlib-jni: the natives of dhq.LibYUVUtil over libyuv. Every frame is tightly packed (strides
// equal to the width, chroma planes of ((w + 1) / 2) x ((h + 1) / 2)); every call returns a new
// array, or null when the input is too short or the conversion fails.
#include <jni.h>
#include <libyuv.h>

typedef struct {
    jbyteArray srcArr, dstArr;
    uint8_t *src, *dst;
} Job;

static int chromaW(int w) { return (w + 1) / 2; }

static int chromaH(int h) { return (h + 1) / 2; }

static int i420Size(int w, int h) { return w * h + 2 * chromaW(w) * chromaH(h); }

// Checks src against srcLen, makes the output array and pins both.
static int begin(JNIEnv *env, Job *j, jbyteArray src, int w, int h, int srcLen, int dstLen) {
    j->src = j->dst = NULL;
    j->srcArr = src;
    j->dstArr = NULL;
    if (!src || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, src) < srcLen) return 0;
    j->dstArr = (*env)->NewByteArray(env, dstLen);
    if (!j->dstArr) return 0;
    j->src = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    j->dst = (*env)->GetPrimitiveArrayCritical(env, j->dstArr, NULL);
    return j->src && j->dst;
}

static jbyteArray end(JNIEnv *env, Job *j, int ret) {
    if (j->dst) (*env)->ReleasePrimitiveArrayCritical(env, j->dstArr, j->dst, 0);
    if (j->src) (*env)->ReleasePrimitiveArrayCritical(env, j->srcArr, j->src, JNI_ABORT);
    return (j->src && j->dst && ret == 0) ? j->dstArr : NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_NV21ToI420(JNIEnv *env, jclass clazz, jbyteArray nv21, jint w, jint h) {
    Job j;
    int ret = -1, cw = chromaW(w), ch = chromaH(h);
    if (begin(env, &j, nv21, w, h, w * h + 2 * cw * ch, i420Size(w, h)))
        ret = NV21ToI420(j.src, w, j.src + w * h, 2 * cw,
                         j.dst, w, j.dst + w * h, cw, j.dst + w * h + cw * ch, cw, w, h);
    return end(env, &j, ret);
}

// YV12 holds its V plane before its U plane; YU12 (I420) the other way round.
JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_YV12ToYU12(JNIEnv *env, jclass clazz, jbyteArray yv12, jint w, jint h) {
    Job j;
    int ret = -1, cw = chromaW(w), ch = chromaH(h);
    if (begin(env, &j, yv12, w, h, i420Size(w, h), i420Size(w, h)))
        ret = I420Copy(j.src, w, j.src + w * h + cw * ch, cw, j.src + w * h, cw,
                       j.dst, w, j.dst + w * h, cw, j.dst + w * h + cw * ch, cw, w, h);
    return end(env, &j, ret);
}

// Turns the w x h frame clockwise by rotation degrees (0, 90, 180, 270); at 90 and 270 the
// result is h wide and w high.
JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_I420Rotate(JNIEnv *env, jclass clazz, jbyteArray i420, jint w, jint h,
                               jint rotation) {
    rotation = ((rotation % 360) + 360) % 360;
    if (rotation % 90 != 0) return NULL;
    Job j;
    int ret = -1, cw = chromaW(w), ch = chromaH(h);
    int dw = (rotation == 90 || rotation == 270) ? h : w, dh = dw == w ? h : w;
    int dcw = chromaW(dw), dch = chromaH(dh);
    if (begin(env, &j, i420, w, h, i420Size(w, h), i420Size(dw, dh)))
        ret = I420Rotate(j.src, w, j.src + w * h, cw, j.src + w * h + cw * ch, cw,
                         j.dst, dw, j.dst + dw * dh, dcw, j.dst + dw * dh + dcw * dch, dcw,
                         w, h, (enum RotationMode) rotation);
    return end(env, &j, ret);
}

JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_I420ToNV21(JNIEnv *env, jclass clazz, jbyteArray i420, jint w, jint h) {
    Job j;
    int ret = -1, cw = chromaW(w), ch = chromaH(h);
    if (begin(env, &j, i420, w, h, i420Size(w, h), i420Size(w, h)))
        ret = I420ToNV21(j.src, w, j.src + w * h, cw, j.src + w * h + cw * ch, cw,
                         j.dst, w, j.dst + w * h, 2 * cw, w, h);
    return end(env, &j, ret);
}

JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_I420ToNV12(JNIEnv *env, jclass clazz, jbyteArray i420, jint w, jint h) {
    Job j;
    int ret = -1, cw = chromaW(w), ch = chromaH(h);
    if (begin(env, &j, i420, w, h, i420Size(w, h), i420Size(w, h)))
        ret = I420ToNV12(j.src, w, j.src + w * h, cw, j.src + w * h + cw * ch, cw,
                         j.dst, w, j.dst + w * h, 2 * cw, w, h);
    return end(env, &j, ret);
}

// filterMode is libyuv's FilterMode: 0 none, 1 linear, 2 bilinear, 3 box.
JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_I420Scale(JNIEnv *env, jclass clazz, jbyteArray i420, jint w, jint h,
                              jint dw, jint dh, jint filterMode) {
    if (dw <= 0 || dh <= 0 || filterMode < 0 || filterMode > 3) return NULL;
    Job j;
    int ret = -1, cw = chromaW(w), ch = chromaH(h), dcw = chromaW(dw), dch = chromaH(dh);
    if (begin(env, &j, i420, w, h, i420Size(w, h), i420Size(dw, dh)))
        ret = I420Scale(j.src, w, j.src + w * h, cw, j.src + w * h + cw * ch, cw, w, h,
                        j.dst, dw, j.dst + dw * dh, dcw, j.dst + dw * dh + dcw * dch, dcw, dw, dh,
                        (enum FilterMode) filterMode);
    return end(env, &j, ret);
}

// YUV_420_888 planes as a camera hands them: rows of rowStride bytes, chroma samples
// pixelStride bytes apart (1 planar, 2 interleaved).
JNIEXPORT jbyteArray JNICALL
Java_dhq_LibYUVUtil_Android420ToI420(JNIEnv *env, jclass clazz, jbyteArray y, jint yRowStride,
                                     jbyteArray u, jint uRowStride, jbyteArray v, jint vRowStride,
                                     jint uvPixelStride, jint w, jint h) {
    int cw = chromaW(w), ch = chromaH(h);
    if (!y || !u || !v || w <= 0 || h <= 0 || yRowStride < w || uvPixelStride < 1 ||
        uRowStride < (cw - 1) * uvPixelStride + 1 || vRowStride < (cw - 1) * uvPixelStride + 1 ||
        (*env)->GetArrayLength(env, y) < (h - 1) * yRowStride + w ||
        (*env)->GetArrayLength(env, u) < (ch - 1) * uRowStride + (cw - 1) * uvPixelStride + 1 ||
        (*env)->GetArrayLength(env, v) < (ch - 1) * vRowStride + (cw - 1) * uvPixelStride + 1)
        return NULL;
    jbyteArray out = (*env)->NewByteArray(env, i420Size(w, h));
    if (!out) return NULL;
    uint8_t *py = (*env)->GetPrimitiveArrayCritical(env, y, NULL);
    uint8_t *pu = (*env)->GetPrimitiveArrayCritical(env, u, NULL);
    uint8_t *pv = (*env)->GetPrimitiveArrayCritical(env, v, NULL);
    uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    int ret = -1;
    if (py && pu && pv && dst)
        ret = Android420ToI420(py, yRowStride, pu, uRowStride, pv, vRowStride, uvPixelStride,
                               dst, w, dst + w * h, cw, dst + w * h + cw * ch, cw, w, h);
    if (dst) (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    if (pv) (*env)->ReleasePrimitiveArrayCritical(env, v, pv, JNI_ABORT);
    if (pu) (*env)->ReleasePrimitiveArrayCritical(env, u, pu, JNI_ABORT);
    if (py) (*env)->ReleasePrimitiveArrayCritical(env, y, py, JNI_ABORT);
    return ret == 0 ? out : NULL;
}
