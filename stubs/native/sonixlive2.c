/*
 * Stand-in for the camera maker's native library SonixLive2 (playback of the camera's files in
 * RTSPClient2): the JNI functions the Java code calls. Built by gcc during the Maven build into
 * target/native/libSonixLive2.so.
 */
#include <jni.h>

#define FN(name) Java_com_bravador_RTSPClient2_##name

JNIEXPORT void JNICALL FN(initLive)(JNIEnv *env, jobject self) { }
JNIEXPORT jint JNICALL FN(setupLive)(JNIEnv *env, jobject self, jstring url) { return -1; }
JNIEXPORT jint JNICALL FN(subsessionLive)(JNIEnv *env, jobject self, jint time) { return 0; }
JNIEXPORT jint JNICALL FN(getRtspVideoLength)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL FN(playLive)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FN(runEventLoopLive2)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FN(stopLive)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FN(tearDown)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FN(rtspSeek)(JNIEnv *env, jobject self, jdouble seek, jdouble length) { }
JNIEXPORT jint JNICALL FN(getFramerate)(JNIEnv *env, jclass cls) { return 30; }
JNIEXPORT void JNICALL FN(audioDeAlloc)(JNIEnv *env, jclass cls) { }
