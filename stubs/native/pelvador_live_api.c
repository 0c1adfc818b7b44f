/*
 * STAND-IN: this library stands in for the native media engine (libPelvadorLiveApi) behind
 * com.pelvador.jni, which cannot be had here. It implements every native method that
 * PelvadorLiveApi and DispatchSwitch declare, plainly:
 * - instances by index; a call on a released or unknown index that returns a code returns a
 *   negative one;
 * - in place of a media server, what a publisher pushes reaches the observers (PelvadorLiveObs)
 *   of the players receiving the same url;
 * - the pixel conversions are real. Semi-planar output is NV12 (U before V); the 8888 formats
 *   are named by their byte order in memory (ARGB is A, R, G, B); RGB and YUV convert by
 *   BT.601 in limited range;
 * - DispatchSwitch asks its delegate for its default play urls and reports the first.
 * EnableDebug(true) logs each call (android.util.Log, tag PelvadorLiveApi). Built with gcc by the README's command.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define MAX_INSTANCES 64
#define ERR_INDEX (-1)
#define ERR_STATE (-2)
#define ERR_PARAM (-3)
#define ERR_FULL (-4)

#define OK_PUBLISH_CONNECT 0
#define OK_WATCH_CONNECT 2
#define LIVE_PUBLISH 0
#define LIVE_PLAYER 1

#define API(name) Java_com_pelvador_jni_PelvadorLiveApi_##name
#define SWITCH(name) Java_com_pelvador_jni_DispatchSwitch_##name

typedef uint8_t u8;

typedef struct {
    int used;
    int type;
    int running;
    jobject obs;
    char url[1024];
} Live;

typedef struct {
    int used;
    jobject delegate;
} Switch;

static Live lives[MAX_INSTANCES];
static Switch switches[MAX_INSTANCES];
static volatile int debug_on = 0;
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

/* While debug is on, each call is logged as Android code logs: android.util.Log.d. */
static void trace(JNIEnv *env, const char *fmt, ...) {
    if (!debug_on) return;
    char msg[256];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof(msg), fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = log ? (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (!d) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "PelvadorLiveApi: %s\n", msg);
        return;
    }
    jstring tag = (*env)->NewStringUTF(env, "PelvadorLiveApi");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

/* ---- PelvadorLiveApi: static calls ---- */

JNIEXPORT jstring JNICALL API(TokenTransition)(JNIEnv *env, jclass cls, jstring token) {
    trace(env, "TokenTransition");
    return token;
}

JNIEXPORT jstring JNICALL API(GetMCSDKVersion)(JNIEnv *env, jclass cls) {
    trace(env, "GetMCSDKVersion");
    return (*env)->NewStringUTF(env, "stand-in-1.0.0");
}

JNIEXPORT void JNICALL API(EnableDebug)(JNIEnv *env, jclass cls, jboolean enable) {
    debug_on = enable;
    trace(env, "EnableDebug on");
}

/* ---- instances ---- */

static Live *live_at(jint index) {
    if (index < 0 || index >= MAX_INSTANCES || !lives[index].used) return NULL;
    return &lives[index];
}

static void set_ref(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

JNIEXPORT jint JNICALL API(CreateVinnyLive)(JNIEnv *env, jobject thiz, jint type) {
    jint ret = ERR_FULL;
    if (type != LIVE_PUBLISH && type != LIVE_PLAYER) return ERR_PARAM;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_INSTANCES; i++) {
        if (!lives[i].used) {
            memset(&lives[i], 0, sizeof(Live));
            lives[i].used = 1;
            lives[i].type = type;
            ret = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    trace(env, "CreateVinnyLive(%d) = %d", type, ret);
    return ret;
}

JNIEXPORT void JNICALL API(DestoryVinnyLive)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "DestoryVinnyLive(%d)", index);
    pthread_mutex_lock(&lock);
    Live *l = live_at(index);
    if (l) {
        set_ref(env, &l->obs, NULL);
        l->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

static jint add_obs(JNIEnv *env, jobject obs, jint index) {
    pthread_mutex_lock(&lock);
    Live *l = live_at(index);
    if (l) set_ref(env, &l->obs, obs);
    pthread_mutex_unlock(&lock);
    return l ? 0 : ERR_INDEX;
}

JNIEXPORT jint JNICALL API(AddPushObs)(JNIEnv *env, jobject thiz, jobject obs, jint index) {
    trace(env, "AddPushObs(%d)", index);
    return add_obs(env, obs, index);
}

JNIEXPORT jint JNICALL API(AddPlayerObs)(JNIEnv *env, jobject thiz, jobject obs, jint index) {
    trace(env, "AddPlayerObs(%d)", index);
    return add_obs(env, obs, index);
}

/* Calls that only need a live index: accepted. */
static jint accept_call(jint index) {
    return live_at(index) ? 0 : ERR_INDEX;
}

JNIEXPORT jint JNICALL API(SetParam)(JNIEnv *env, jobject thiz, jstring param, jint livetype, jint index) {
    trace(env, "SetParam(%d)", index);
    return accept_call(index);
}

JNIEXPORT jint JNICALL API(SetMonitorLogParam)(JNIEnv *env, jobject thiz, jstring param, jint index) {
    trace(env, "SetMonitorLogParam(%d)", index);
    return accept_call(index);
}

JNIEXPORT jint JNICALL API(GetRealityBufferTime)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "GetRealityBufferTime(%d)", index);
    return accept_call(index);
}

JNIEXPORT jint JNICALL API(SetVolumeAmplificateSize)(JNIEnv *env, jobject thiz, jfloat size, jint index) {
    trace(env, "SetVolumeAmplificateSize(%d)", index);
    return accept_call(index);
}

JNIEXPORT jint JNICALL API(OpenNoiseCancelling)(JNIEnv *env, jobject thiz, jboolean enable, jint index) {
    trace(env, "OpenNoiseCancelling(%d)", index);
    return accept_call(index);
}

/* ---- publish and play ---- */

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!m) {
        (*env)->ExceptionClear(env);
        return;
    }
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
}

static jint start(JNIEnv *env, jstring urls, jint index, int type, int event) {
    if (!urls) return ERR_PARAM;
    pthread_mutex_lock(&lock);
    Live *l = live_at(index);
    jint ret = !l ? ERR_INDEX : l->type != type ? ERR_STATE : 0;
    if (ret == 0) {
        const char *url = (*env)->GetStringUTFChars(env, urls, NULL);
        snprintf(l->url, sizeof(l->url), "%s", url);
        (*env)->ReleaseStringUTFChars(env, urls, url);
        l->running = 1;
        call_void(env, l->obs, "onEvent", "(ILjava/lang/String;)V", event, urls);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

static jint stop(jint index, int type) {
    pthread_mutex_lock(&lock);
    Live *l = live_at(index);
    jint ret = !l ? ERR_INDEX : l->type != type ? ERR_STATE : 0;
    if (ret == 0) l->running = 0;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL API(StartPublish)(JNIEnv *env, jobject thiz, jstring urls, jint index) {
    trace(env, "StartPublish(%d)", index);
    return start(env, urls, index, LIVE_PUBLISH, OK_PUBLISH_CONNECT);
}

JNIEXPORT jint JNICALL API(StopPublish)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "StopPublish(%d)", index);
    return stop(index, LIVE_PUBLISH);
}

JNIEXPORT jint JNICALL API(StartRecv)(JNIEnv *env, jobject thiz, jstring urls, jint index) {
    trace(env, "StartRecv(%d)", index);
    return start(env, urls, index, LIVE_PLAYER, OK_WATCH_CONNECT);
}

JNIEXPORT jint JNICALL API(StopRecv)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "StopRecv(%d)", index);
    return stop(index, LIVE_PLAYER);
}

/* What a publishing instance pushes goes to each player receiving its url. */
static jint push(JNIEnv *env, jbyteArray data, jint len, jint index, int video) {
    if (!data || len < 0) return ERR_PARAM;
    jsize n = (*env)->GetArrayLength(env, data);
    if (len > n) len = n;
    pthread_mutex_lock(&lock);
    Live *l = live_at(index);
    jint ret = !l ? ERR_INDEX : (l->type != LIVE_PUBLISH || !l->running) ? ERR_STATE : 0;
    if (ret == 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        for (int i = 0; i < MAX_INSTANCES; i++) {
            Live *p = &lives[i];
            if (!p->used || p->type != LIVE_PLAYER || !p->running || !p->obs || strcmp(p->url, l->url) != 0) {
                continue;
            }
            jbyteArray copy = (*env)->NewByteArray(env, len);
            (*env)->SetByteArrayRegion(env, copy, 0, len, bytes);
            if (video) {
                call_void(env, p->obs, "onRawVideo", "([BIII)V", copy, len, 0, 0);
            } else {
                jclass cls = (*env)->GetObjectClass(env, p->obs);
                jmethodID m = (*env)->GetMethodID(env, cls, "onRawAudio", "([BI)I");
                if (m) (*env)->CallIntMethod(env, p->obs, m, copy, len); else (*env)->ExceptionClear(env);
                (*env)->DeleteLocalRef(env, cls);
            }
            (*env)->DeleteLocalRef(env, copy);
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL API(PushVideoData)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint index) {
    trace(env, "PushVideoData(%d, %d)", len, index);
    return push(env, data, len, index, 1);
}

JNIEXPORT jint JNICALL API(PushH264Data)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint pos, jint index) {
    trace(env, "PushH264Data(%d, %d)", len, index);
    return push(env, data, len, index, 1);
}

JNIEXPORT jint JNICALL API(PushH264DataTs)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint pos,
                                           jlong pts, jint index) {
    trace(env, "PushH264DataTs(%d, %d)", len, index);
    return push(env, data, len, index, 1);
}

JNIEXPORT jint JNICALL API(PushAudioData)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint index) {
    trace(env, "PushAudioData(%d, %d)", len, index);
    return push(env, data, len, index, 0);
}

JNIEXPORT jint JNICALL API(PushAACData)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint index) {
    trace(env, "PushAACData(%d, %d)", len, index);
    return push(env, data, len, index, 0);
}

JNIEXPORT jint JNICALL API(PushAACDataTs)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint pos,
                                          jlong pts, jint index) {
    trace(env, "PushAACDataTs(%d, %d)", len, index);
    return push(env, data, len, index, 0);
}

/* ---- pixel conversions ---- */

typedef void (*convert_fn)(const u8 *src, u8 *dst, int w, int h, int arg);

/* Runs fn when both arrays are large enough; otherwise leaves dst as it is. */
static void convert(JNIEnv *env, jbyteArray src, jbyteArray dst, long src_need, long dst_need,
                    convert_fn fn, int w, int h, int arg) {
    if (!src || !dst || w <= 0 || h <= 0) return;
    if ((*env)->GetArrayLength(env, src) < src_need || (*env)->GetArrayLength(env, dst) < dst_need) return;
    jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
    fn((const u8 *) s, (u8 *) d, w, h, arg);
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
}

static u8 clip(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : (u8) v;
}

/* YV12: Y, V, U planes. I420: Y, U, V planes. NV12: Y, then U V pairs. NV21: Y, then V U pairs. */
static void yv12_to_i420(const u8 *s, u8 *d, int w, int h, int arg) {
    int ys = w * h, cs = (w / 2) * (h / 2);
    memcpy(d, s, ys);
    memcpy(d + ys, s + ys + cs, cs);
    memcpy(d + ys + cs, s + ys, cs);
}

static void yv12_to_nv12(const u8 *s, u8 *d, int w, int h, int arg) {
    int ys = w * h, cs = (w / 2) * (h / 2);
    memcpy(d, s, ys);
    for (int i = 0; i < cs; i++) {
        d[ys + 2 * i] = s[ys + cs + i];
        d[ys + 2 * i + 1] = s[ys + i];
    }
}

static void nv21_to_i420(const u8 *s, u8 *d, int w, int h, int arg) {
    int ys = w * h, cs = (w / 2) * (h / 2);
    memcpy(d, s, ys);
    for (int i = 0; i < cs; i++) {
        d[ys + i] = s[ys + 2 * i + 1];
        d[ys + cs + i] = s[ys + 2 * i];
    }
}

static void nv21_to_nv12(const u8 *s, u8 *d, int w, int h, int arg) {
    int ys = w * h, cs = (w / 2) * (h / 2);
    memcpy(d, s, ys);
    for (int i = 0; i < cs; i++) {
        d[ys + 2 * i] = s[ys + 2 * i + 1];
        d[ys + 2 * i + 1] = s[ys + 2 * i];
    }
}

/* arg holds the byte offsets of R, G and B in a pixel: r << 8 | g << 4 | b. Chroma is the mean of each 2x2 block. */
static void rgb32_to_nv12(const u8 *s, u8 *d, int w, int h, int order) {
    int ro = (order >> 8) & 0xf, go = (order >> 4) & 0xf, bo = order & 0xf;
    for (int i = 0; i < w * h; i++) {
        const u8 *p = s + i * 4;
        d[i] = (u8) (((66 * p[ro] + 129 * p[go] + 25 * p[bo] + 128) >> 8) + 16);
    }
    for (int cy = 0; cy < h / 2; cy++) {
        for (int cx = 0; cx < w / 2; cx++) {
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                const u8 *p = s + ((cy * 2 + k / 2) * w + cx * 2 + k % 2) * 4;
                r += p[ro];
                g += p[go];
                b += p[bo];
            }
            r = (r + 2) / 4;
            g = (g + 2) / 4;
            b = (b + 2) / 4;
            u8 *uv = d + w * h + (cy * (w / 2) + cx) * 2;
            uv[0] = (u8) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            uv[1] = (u8) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
    }
}

/* Clockwise by degree (90, 180, 270; any other copies); bpp bytes a pixel. */
static void rotate_plane(const u8 *s, u8 *d, int w, int h, int bpp, int degree) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int dx = x, dy = y, dw = w;
            if (degree == 90) {
                dx = h - 1 - y; dy = x; dw = h;
            } else if (degree == 180) {
                dx = w - 1 - x; dy = h - 1 - y;
            } else if (degree == 270) {
                dx = y; dy = w - 1 - x; dw = h;
            }
            memcpy(d + (dy * dw + dx) * bpp, s + (y * w + x) * bpp, bpp);
        }
    }
}

static void rgba_rotate(const u8 *s, u8 *d, int w, int h, int degree) {
    rotate_plane(s, d, w, h, 4, degree);
}

static void nv12_rotate(const u8 *s, u8 *d, int w, int h, int degree) {
    rotate_plane(s, d, w, h, 1, degree);
    rotate_plane(s + w * h, d + w * h, w / 2, h / 2, 2, degree);
}

static void nv12_to_rgba(const u8 *s, u8 *d, int w, int h, int arg) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const u8 *uv = s + w * h + ((y / 2) * (w / 2) + x / 2) * 2;
            int c = s[y * w + x] - 16, e = uv[1] - 128, dd = uv[0] - 128;
            u8 *p = d + (y * w + x) * 4;
            p[0] = clip((298 * c + 409 * e + 128) >> 8);
            p[1] = clip((298 * c - 100 * dd - 208 * e + 128) >> 8);
            p[2] = clip((298 * c + 516 * dd + 128) >> 8);
            p[3] = 255;
        }
    }
}

#define YUV_SIZE(w, h) ((long) (w) * (h) + 2L * ((w) / 2) * ((h) / 2))
#define RGB32_SIZE(w, h) ((long) (w) * (h) * 4)

JNIEXPORT void JNICALL API(SwapYV122YuvPlanar)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "SwapYV122YuvPlanar");
    convert(env, s, d, YUV_SIZE(w, h), YUV_SIZE(w, h), yv12_to_i420, w, h, 0);
}

JNIEXPORT void JNICALL API(SwapYV122SemiPlanar)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "SwapYV122SemiPlanar");
    convert(env, s, d, YUV_SIZE(w, h), YUV_SIZE(w, h), yv12_to_nv12, w, h, 0);
}

JNIEXPORT void JNICALL API(SwapNV212YuvPlanar)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "SwapNV212YuvPlanar");
    convert(env, s, d, YUV_SIZE(w, h), YUV_SIZE(w, h), nv21_to_i420, w, h, 0);
}

JNIEXPORT void JNICALL API(SwapNV212SemiPlanar)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "SwapNV212SemiPlanar");
    convert(env, s, d, YUV_SIZE(w, h), YUV_SIZE(w, h), nv21_to_nv12, w, h, 0);
}

JNIEXPORT void JNICALL API(ConvertARGB8888ToYUV420SP)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "ConvertARGB8888ToYUV420SP");
    convert(env, s, d, RGB32_SIZE(w, h), YUV_SIZE(w, h), rgb32_to_nv12, w, h, 1 << 8 | 2 << 4 | 3);
}

JNIEXPORT void JNICALL API(ConvertRGBA8888ToYUV420SP)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "ConvertRGBA8888ToYUV420SP");
    convert(env, s, d, RGB32_SIZE(w, h), YUV_SIZE(w, h), rgb32_to_nv12, w, h, 0 << 8 | 1 << 4 | 2);
}

JNIEXPORT void JNICALL API(ConvertABGR8888ToYUV420SP)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "ConvertABGR8888ToYUV420SP");
    convert(env, s, d, RGB32_SIZE(w, h), YUV_SIZE(w, h), rgb32_to_nv12, w, h, 3 << 8 | 2 << 4 | 1);
}

JNIEXPORT void JNICALL API(RGBARotate)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint degree, jint w, jint h) {
    trace(env, "RGBARotate(%d)", degree);
    convert(env, s, d, RGB32_SIZE(w, h), RGB32_SIZE(w, h), rgba_rotate, w, h, degree);
}

JNIEXPORT void JNICALL API(YUV420spRotate90)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint degree, jint w, jint h) {
    trace(env, "YUV420spRotate90(%d)", degree);
    convert(env, s, d, YUV_SIZE(w, h), YUV_SIZE(w, h), nv12_rotate, w, h, degree);
}

JNIEXPORT void JNICALL API(YUV420spToRBGA)(JNIEnv *env, jclass cls, jbyteArray s, jbyteArray d, jint w, jint h) {
    trace(env, "YUV420spToRBGA");
    convert(env, s, d, YUV_SIZE(w, h), RGB32_SIZE(w, h), nv12_to_rgba, w, h, 0);
}

/* Rows of w * 4 bytes, linesize apart in the plane, packed into data up to size bytes. */
JNIEXPORT void JNICALL API(ConvertABGRPlaneToData)(JNIEnv *env, jclass cls, jbyteArray plane, jbyteArray data,
                                                   jint w, jint h, jint linesize, jint size) {
    trace(env, "ConvertABGRPlaneToData");
    if (!plane || !data || w <= 0 || h <= 0 || linesize < w * 4 || size < 0) return;
    if ((*env)->GetArrayLength(env, plane) < (long) (h - 1) * linesize + w * 4
        || (*env)->GetArrayLength(env, data) < size) return;
    jbyte *s = (*env)->GetByteArrayElements(env, plane, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < h && y * w * 4 < size; y++) {
        int n = size - y * w * 4 < w * 4 ? size - y * w * 4 : w * 4;
        memcpy(d + y * w * 4, s + y * linesize, n);
    }
    (*env)->ReleaseByteArrayElements(env, plane, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, d, 0);
}

/* ---- DispatchSwitch ---- */

static Switch *switch_at(jint index) {
    if (index < 0 || index >= MAX_INSTANCES || !switches[index].used) return NULL;
    return &switches[index];
}

JNIEXPORT jint JNICALL SWITCH(NewDispatchSwitch)(JNIEnv *env, jobject thiz) {
    jint ret = ERR_FULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_INSTANCES; i++) {
        if (!switches[i].used) {
            switches[i].used = 1;
            switches[i].delegate = NULL;
            ret = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    trace(env, "NewDispatchSwitch = %d", ret);
    return ret;
}

JNIEXPORT void JNICALL SWITCH(DeleteDispatchSwitch)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "DeleteDispatchSwitch(%d)", index);
    pthread_mutex_lock(&lock);
    Switch *sw = switch_at(index);
    if (sw) {
        set_ref(env, &sw->delegate, NULL);
        sw->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL SWITCH(SetDelegate)(JNIEnv *env, jobject thiz, jobject delegate, jint index) {
    trace(env, "SetDelegate(%d)", index);
    pthread_mutex_lock(&lock);
    Switch *sw = switch_at(index);
    if (sw) set_ref(env, &sw->delegate, delegate);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL SWITCH(Init)(JNIEnv *env, jobject thiz, jint model, jint index) {
    trace(env, "Init(%d, %d)", model, index);
}

/* Asks the delegate for its default play urls (a list separated by commas, blanks or JSON
 * array marks) and reports the first through OnStartWithUrl, with the resolution. */
JNIEXPORT jint JNICALL SWITCH(Start)(JNIEnv *env, jobject thiz, jstring resolution, jstring protocol, jint index) {
    trace(env, "Start(%d)", index);
    Switch *sw = switch_at(index);
    if (!sw) return ERR_INDEX;
    if (!sw->delegate) return ERR_STATE;
    jclass cls = (*env)->GetObjectClass(env, sw->delegate);
    jmethodID m = (*env)->GetMethodID(env, cls, "GetDefaultPlayUrls", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (!m) {
        (*env)->ExceptionClear(env);
        return ERR_STATE;
    }
    jstring urls = (jstring) (*env)->CallObjectMethod(env, sw->delegate, m);
    if (!urls) return ERR_PARAM;
    const char *all = (*env)->GetStringUTFChars(env, urls, NULL);
    const char *marks = "[]\"', \t\r\n;";
    size_t start = strspn(all, marks);
    char first[1024];
    snprintf(first, sizeof(first), "%.*s", (int) strcspn(all + start, marks), all + start);
    (*env)->ReleaseStringUTFChars(env, urls, all);
    (*env)->DeleteLocalRef(env, urls);
    if (!first[0]) return ERR_PARAM;
    jstring url = (*env)->NewStringUTF(env, first);
    call_void(env, sw->delegate, "OnStartWithUrl", "(Ljava/lang/String;Ljava/lang/String;)V", url, resolution);
    (*env)->DeleteLocalRef(env, url);
    return 0;
}

JNIEXPORT void JNICALL SWITCH(Stop)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "Stop(%d)", index);
    Switch *sw = switch_at(index);
    if (sw) call_void(env, sw->delegate, "OnStopPlay", "()V");
}

JNIEXPORT void JNICALL SWITCH(PushMsgInfo)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "PushMsgInfo(%d)", index);
}

JNIEXPORT void JNICALL SWITCH(SetPlayEvent)(JNIEnv *env, jobject thiz, jint code, jstring url, jint index) {
    trace(env, "SetPlayEvent(%d, %d)", code, index);
    Switch *sw = switch_at(index);
    if (sw) call_void(env, sw->delegate, "OnPlayEvent", "(ILjava/lang/String;)V", code, url);
}

JNIEXPORT jint JNICALL SWITCH(SetDispatchData)(JNIEnv *env, jobject thiz, jstring data, jint index) {
    trace(env, "SetDispatchData(%d)", index);
    return switch_at(index) ? 0 : ERR_INDEX;
}

JNIEXPORT void JNICALL SWITCH(Reset)(JNIEnv *env, jobject thiz, jint index) {
    trace(env, "Reset(%d)", index);
}
