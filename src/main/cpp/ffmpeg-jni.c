// ffmpeg-jni: the natives of dhq.ffmpegwrapper. One MP4 file at a time: H.264 video from planar
// I420 frames and AAC audio from interleaved signed 16-bit PCM, muxed by libavformat. A second,
// separate encoder turns I420 frames into Annex-B H.264 access units for the RTSP sender.
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/log.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *venc, *aenc;
    AVStream *vst, *ast;
    AVFrame *vframe, *aframe;
    AVPacket *pkt;
    SwrContext *swr;
    int64_t lastVideoPts, nextAudioPts;
    uint8_t *pcm;           // interleaved s16 samples not yet making a whole AAC frame
    int pcmLen, pcmCap;     // in bytes
    char fileName[1024];
} Writer;

static Writer wr;
static pthread_mutex_t wrLock = PTHREAD_MUTEX_INITIALIZER;

// The encoders' per-clip statistics stay out of the log.
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_WARNING);
    return JNI_VERSION_1_6;
}

static const AVCodec *findVideoEncoder(void) {
    const AVCodec *c = avcodec_find_encoder_by_name("libx264");
    if (!c) c = avcodec_find_encoder(AV_CODEC_ID_H264);
    if (!c) c = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    return c;
}

// An encoder for planar I420 at width x height, time base 1 ms, no B-frames, so that each frame
// leaves the encoder in the order and with the time it was written.
static AVCodecContext *openVideoEncoder(int width, int height, int fps, int bitRate, int gop,
                                        int globalHeader, int lowLatency) {
    const AVCodec *codec = findVideoEncoder();
    if (!codec || width <= 0 || height <= 0) return NULL;
    AVCodecContext *c = avcodec_alloc_context3(codec);
    if (!c) return NULL;
    if (fps <= 0) fps = 15;
    c->width = width;
    c->height = height;
    c->pix_fmt = AV_PIX_FMT_YUV420P;
    c->time_base = (AVRational) {1, 1000};
    c->framerate = (AVRational) {fps, 1};
    c->bit_rate = bitRate > 0 ? bitRate : 1000000;
    c->gop_size = gop > 0 ? gop : fps;
    c->max_b_frames = 0;
    if (globalHeader) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (strcmp(codec->name, "libx264") == 0) {
        av_opt_set(c->priv_data, "preset", "veryfast", 0);
        if (lowLatency) av_opt_set(c->priv_data, "tune", "zerolatency", 0);
    }
    if (avcodec_open2(c, codec, NULL) < 0) {
        avcodec_free_context(&c);
        return NULL;
    }
    return c;
}

static AVFrame *allocVideoFrame(int width, int height) {
    AVFrame *f = av_frame_alloc();
    if (!f) return NULL;
    f->format = AV_PIX_FMT_YUV420P;
    f->width = width;
    f->height = height;
    if (av_frame_get_buffer(f, 0) < 0) av_frame_free(&f);
    return f;
}

static int i420Size(int width, int height) {
    return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
}

// Copies a tightly packed I420 picture into the frame's (possibly padded) planes.
static void fillFrame(AVFrame *f, const uint8_t *src) {
    int cw = (f->width + 1) / 2, ch = (f->height + 1) / 2;
    const uint8_t *u = src + f->width * f->height, *v = u + cw * ch;
    for (int y = 0; y < f->height; y++) memcpy(f->data[0] + y * f->linesize[0], src + y * f->width, f->width);
    for (int y = 0; y < ch; y++) {
        memcpy(f->data[1] + y * f->linesize[1], u + y * cw, cw);
        memcpy(f->data[2] + y * f->linesize[2], v + y * cw, cw);
    }
}

// Sends one frame (NULL drains) and writes every packet the encoder hands back.
static int encodeAndWrite(AVCodecContext *c, AVStream *st, AVFrame *frame) {
    int ret = avcodec_send_frame(c, frame);
    if (ret < 0) return ret;
    while ((ret = avcodec_receive_packet(c, wr.pkt)) >= 0) {
        av_packet_rescale_ts(wr.pkt, c->time_base, st->time_base);
        wr.pkt->stream_index = st->index;
        ret = av_interleaved_write_frame(wr.fmt, wr.pkt);
        if (ret < 0) return ret;
    }
    return (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) ? 0 : ret;
}

static int audioFrameSize(void) {
    return wr.aenc->frame_size > 0 ? wr.aenc->frame_size : 1024;
}

// Encodes nbSamples interleaved samples from src.
static int encodeAudio(const uint8_t *src, int nbSamples) {
    int ret = av_frame_make_writable(wr.aframe);
    if (ret < 0) return ret;
    wr.aframe->nb_samples = nbSamples;
    const uint8_t *in[1] = {src};
    ret = swr_convert(wr.swr, wr.aframe->data, nbSamples, in, nbSamples);
    if (ret < 0) return ret;
    wr.aframe->pts = wr.nextAudioPts;
    wr.nextAudioPts += nbSamples;
    return encodeAndWrite(wr.aenc, wr.ast, wr.aframe);
}

static void freeWriter(void) {
    if (wr.fmt) {
        if (!(wr.fmt->oformat->flags & AVFMT_NOFILE)) avio_closep(&wr.fmt->pb);
        avformat_free_context(wr.fmt);
    }
    avcodec_free_context(&wr.venc);
    avcodec_free_context(&wr.aenc);
    av_frame_free(&wr.vframe);
    av_frame_free(&wr.aframe);
    av_packet_free(&wr.pkt);
    swr_free(&wr.swr);
    free(wr.pcm);
    memset(&wr, 0, sizeof(wr));
}

static int addAudio(int sampleRate, int channels, int bitRate) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (!codec) return AVERROR_ENCODER_NOT_FOUND;
    AVCodecContext *c = wr.aenc = avcodec_alloc_context3(codec);
    if (!c) return AVERROR(ENOMEM);
    c->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_FLTP;
    c->sample_rate = sampleRate;
    av_channel_layout_default(&c->ch_layout, channels);
    c->bit_rate = bitRate > 0 ? bitRate : 64000;
    c->time_base = (AVRational) {1, sampleRate};
    if (wr.fmt->oformat->flags & AVFMT_GLOBALHEADER) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    int ret = avcodec_open2(c, codec, NULL);
    if (ret < 0) return ret;
    wr.ast = avformat_new_stream(wr.fmt, NULL);
    if (!wr.ast) return AVERROR(ENOMEM);
    wr.ast->time_base = c->time_base;
    ret = avcodec_parameters_from_context(wr.ast->codecpar, c);
    if (ret < 0) return ret;

    ret = swr_alloc_set_opts2(&wr.swr, &c->ch_layout, c->sample_fmt, sampleRate,
                              &c->ch_layout, AV_SAMPLE_FMT_S16, sampleRate, 0, NULL);
    if (ret < 0 || (ret = swr_init(wr.swr)) < 0) return ret;

    wr.aframe = av_frame_alloc();
    if (!wr.aframe) return AVERROR(ENOMEM);
    wr.aframe->format = c->sample_fmt;
    wr.aframe->sample_rate = sampleRate;
    wr.aframe->nb_samples = audioFrameSize();
    av_channel_layout_copy(&wr.aframe->ch_layout, &c->ch_layout);
    return av_frame_get_buffer(wr.aframe, 0);
}

static int openWriter(const char *fileName, int fps, int height, int width, int bitRate,
                      int sampleRate, int channels, int audioBitRate, int gop) {
    int ret = avformat_alloc_output_context2(&wr.fmt, NULL, "mp4", fileName);
    if (ret < 0) return ret;
    snprintf(wr.fileName, sizeof(wr.fileName), "%s", fileName);
    wr.pkt = av_packet_alloc();
    if (!wr.pkt) return AVERROR(ENOMEM);

    wr.venc = openVideoEncoder(width, height, fps, bitRate, gop,
                               wr.fmt->oformat->flags & AVFMT_GLOBALHEADER, 0);
    if (!wr.venc) return AVERROR_ENCODER_NOT_FOUND;
    wr.vst = avformat_new_stream(wr.fmt, NULL);
    if (!wr.vst) return AVERROR(ENOMEM);
    wr.vst->time_base = wr.venc->time_base;
    wr.vst->avg_frame_rate = wr.venc->framerate;
    ret = avcodec_parameters_from_context(wr.vst->codecpar, wr.venc);
    if (ret < 0) return ret;
    wr.vframe = allocVideoFrame(width, height);
    if (!wr.vframe) return AVERROR(ENOMEM);
    wr.lastVideoPts = -1;

    if (sampleRate > 0 && channels > 0 && (ret = addAudio(sampleRate, channels, audioBitRate)) < 0)
        return ret;

    if (!(wr.fmt->oformat->flags & AVFMT_NOFILE) &&
        (ret = avio_open(&wr.fmt->pb, fileName, AVIO_FLAG_WRITE)) < 0)
        return ret;
    return avformat_write_header(wr.fmt, NULL);
}

static void closeWriter(void) {
    if (!wr.fmt) return;
    if (wr.aenc) {
        int frameBytes = audioFrameSize() * wr.aenc->ch_layout.nb_channels * 2;
        if (wr.pcmLen > 0) {
            int samples = wr.pcmLen / (wr.aenc->ch_layout.nb_channels * 2);
            // The last, short frame is zero-padded unless the encoder takes a short one.
            if (!(wr.aenc->codec->capabilities & AV_CODEC_CAP_SMALL_LAST_FRAME)) {
                memset(wr.pcm + wr.pcmLen, 0, frameBytes - wr.pcmLen);
                samples = audioFrameSize();
            }
            if (samples > 0) encodeAudio(wr.pcm, samples);
        }
        encodeAndWrite(wr.aenc, wr.ast, NULL);
    }
    encodeAndWrite(wr.venc, wr.vst, NULL);
    av_write_trailer(wr.fmt);
}

JNIEXPORT jint JNICALL
Java_dhq_ffmpegwrapper_open(JNIEnv *env, jobject thiz, jstring filename, jint videoFrameRate,
                            jint videoHeight, jint videoWidth, jint videoBitRate,
                            jint audioSampleRate, jint audioChannels, jint audioBitRate,
                            jint videoGop) {
    if (!filename) return -1;
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    if (!name) return -1;
    pthread_mutex_lock(&wrLock);
    if (wr.fmt) {
        closeWriter();
        freeWriter();
    }
    int ret = openWriter(name, videoFrameRate, videoHeight, videoWidth, videoBitRate,
                         audioSampleRate, audioChannels, audioBitRate, videoGop);
    if (ret < 0) freeWriter();
    pthread_mutex_unlock(&wrLock);
    (*env)->ReleaseStringUTFChars(env, filename, name);
    return ret < 0 ? ret : 0;
}

// data: planar I420 at the size given to open (format 0 or 1; the Java side has already turned
// NV21 into I420); time: milliseconds from the first frame.
JNIEXPORT jint JNICALL
Java_dhq_ffmpegwrapper_writevideo(JNIEnv *env, jobject thiz, jbyteArray data, jlong time,
                                  jint format) {
    if (!data || format > 1) return -1;
    pthread_mutex_lock(&wrLock);
    int ret = -1;
    if (wr.venc && (*env)->GetArrayLength(env, data) >= i420Size(wr.venc->width, wr.venc->height)) {
        ret = av_frame_make_writable(wr.vframe);
        if (ret >= 0) {
            jbyte *src = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
            fillFrame(wr.vframe, (const uint8_t *) src);
            (*env)->ReleasePrimitiveArrayCritical(env, data, src, JNI_ABORT);
            wr.lastVideoPts = time > wr.lastVideoPts ? time : wr.lastVideoPts + 1;
            wr.vframe->pts = wr.lastVideoPts;
            ret = encodeAndWrite(wr.venc, wr.vst, wr.vframe);
        }
    }
    pthread_mutex_unlock(&wrLock);
    return ret < 0 ? ret : 0;
}

// data: interleaved signed 16-bit little-endian PCM at the rate and channel count given to open;
// length: bytes of data to take.
JNIEXPORT jint JNICALL
Java_dhq_ffmpegwrapper_writeaudio(JNIEnv *env, jobject thiz, jbyteArray data, jint length) {
    if (!data) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (length > len) length = len;
    if (length <= 0) return -1;
    pthread_mutex_lock(&wrLock);
    int ret = -1;
    if (wr.aenc) {
        int frameBytes = audioFrameSize() * wr.aenc->ch_layout.nb_channels * 2;
        if (wr.pcmLen + length > wr.pcmCap) {
            int cap = wr.pcmLen + length + frameBytes;
            uint8_t *p = realloc(wr.pcm, cap);
            if (p) {
                wr.pcm = p;
                wr.pcmCap = cap;
            }
        }
        if (wr.pcmLen + length <= wr.pcmCap) {
            (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) wr.pcm + wr.pcmLen);
            wr.pcmLen += length;
            ret = 0;
            int done = 0;
            for (; ret >= 0 && wr.pcmLen - done >= frameBytes; done += frameBytes)
                ret = encodeAudio(wr.pcm + done, audioFrameSize());
            memmove(wr.pcm, wr.pcm + done, wr.pcmLen - done);
            wr.pcmLen -= done;
        }
    }
    pthread_mutex_unlock(&wrLock);
    return ret < 0 ? ret : 0;
}

JNIEXPORT jstring JNICALL
Java_dhq_ffmpegwrapper_close(JNIEnv *env, jobject thiz) {
    char name[1024] = "";
    pthread_mutex_lock(&wrLock);
    if (wr.fmt) {
        snprintf(name, sizeof(name), "%s", wr.fileName);
        closeWriter();
        freeWriter();
    }
    pthread_mutex_unlock(&wrLock);
    return (*env)->NewStringUTF(env, name);
}

// The RTSP sender's encoder: I420 in, one Annex-B H.264 access unit (or nothing yet) out.
static AVCodecContext *rtspEnc;
static AVFrame *rtspFrame;
static AVPacket *rtspPkt;
static int64_t rtspLastPts;
static pthread_mutex_t rtspLock = PTHREAD_MUTEX_INITIALIZER;

static void closeRtsp(void) {
    avcodec_free_context(&rtspEnc);
    av_frame_free(&rtspFrame);
    av_packet_free(&rtspPkt);
}

JNIEXPORT jbyteArray JNICALL
Java_dhq_ffmpegwrapper_encodeYUV2H264(JNIEnv *env, jobject thiz, jbyteArray data, jint w, jint h,
                                      jboolean reverse, jint pts) {
    if (!data || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < i420Size(w, h)) return NULL;
    pthread_mutex_lock(&rtspLock);
    if (rtspEnc && (rtspEnc->width != w || rtspEnc->height != h)) closeRtsp();
    if (!rtspEnc) {
        rtspEnc = openVideoEncoder(w, h, 15, 0, 0, 0, 1);
        rtspFrame = allocVideoFrame(w, h);
        rtspPkt = av_packet_alloc();
        rtspLastPts = -1;
        if (!rtspEnc || !rtspFrame || !rtspPkt) closeRtsp();
    }
    jbyteArray out = NULL;
    if (rtspEnc && av_frame_make_writable(rtspFrame) >= 0) {
        jbyte *src = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
        fillFrame(rtspFrame, (const uint8_t *) src);
        (*env)->ReleasePrimitiveArrayCritical(env, data, src, JNI_ABORT);
        rtspLastPts = pts > rtspLastPts ? pts : rtspLastPts + 1;
        rtspFrame->pts = rtspLastPts;
        uint8_t *buf = NULL;
        int len = 0;
        if (avcodec_send_frame(rtspEnc, rtspFrame) >= 0) {
            while (avcodec_receive_packet(rtspEnc, rtspPkt) >= 0) {
                uint8_t *p = realloc(buf, len + rtspPkt->size);
                if (p) {
                    buf = p;
                    memcpy(buf + len, rtspPkt->data, rtspPkt->size);
                    len += rtspPkt->size;
                }
                av_packet_unref(rtspPkt);
            }
        }
        out = (*env)->NewByteArray(env, len);
        if (out && len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) buf);
        free(buf);
    }
    pthread_mutex_unlock(&rtspLock);
    return out;
}

JNIEXPORT void JNICALL
Java_dhq_ffmpegwrapper_RtspCloseVideo(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&rtspLock);
    closeRtsp();
    pthread_mutex_unlock(&rtspLock);
}
