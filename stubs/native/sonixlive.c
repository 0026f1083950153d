/*
 * Stand-in for the camera maker's native library SonixLive (the live stream of RTSPClient and
 * the audio decoder AacDecode): the JNI functions the Java code calls. Built by gcc during the
 * Maven build into target/native/libSonixLive.so.
 */
#include <jni.h>

#define FN(name) Java_com_bravador_RTSPClient_##name

JNIEXPORT jint JNICALL FN(openWithPath)(JNIEnv *env, jobject self, jstring path) { return -1; }
JNIEXPORT jint JNICALL FN(setup)(JNIEnv *env, jobject self) { return -1; }
JNIEXPORT jint JNICALL FN(setNetworkOption)(JNIEnv *env, jobject self, jint mode, jint protocol) { return 0; }
JNIEXPORT void JNICALL FN(startReceive)(JNIEnv *env, jobject self, jint width, jint format) { }
JNIEXPORT void JNICALL FN(stopRecv)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL FN(tearDown)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL FN(initialDecode)(JNIEnv *env, jobject self, jboolean dual, jint record, jint sps) { }
JNIEXPORT jint JNICALL FN(getFPS)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL FN(setFFmpegDraw)(JNIEnv *env, jclass cls, jint draw) { }
JNIEXPORT void JNICALL FN(setDropFrame)(JNIEnv *env, jclass cls, jint drop) { }
JNIEXPORT void JNICALL FN(setForceITag)(JNIEnv *env, jclass cls, jint tag) { }
JNIEXPORT jint JNICALL FN(setGetFrameTag)(JNIEnv *env, jclass cls, jint mode) { return 0; }
JNIEXPORT void JNICALL FN(DrawInit)(JNIEnv *env, jclass cls, jobject surface) { }
JNIEXPORT void JNICALL FN(Draw2Init)(JNIEnv *env, jclass cls, jobject surface) { }
JNIEXPORT void JNICALL FN(DrawDestroy)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL FN(Draw2Destroy)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL FN(codecDeAlloc2)(JNIEnv *env, jclass cls) { }

JNIEXPORT jint JNICALL Java_com_android_VideoCodec_AacDecode_audioDecodeInit(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_android_VideoCodec_AacDecode_audioDecode(JNIEnv *env, jclass cls, jbyteArray data, jint length, jbyteArray pcm) { return -1; }
JNIEXPORT void JNICALL Java_com_android_VideoCodec_AacDecode_audioDecodeDeAlloc(JNIEnv *env, jclass cls) { }
