/*
 * Stand-in for the camera maker's native library SonixLive (the live stream of RTSPClient and
 * the audio decoder AacDecode): the JNI functions the Java code calls. Built by gcc during the
 * Maven build into target/native/libSonixLive.so, with the stream client stream.c.
 *
 * openWithPath connects to the camera's stream port, setup asks for the URL's path, startReceive
 * starts a thread that hands each frame to RTSPClient's callbacks (onNotify(width, 10) first).
 * The drawing functions keep their flags only: no picture is drawn.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "stream.h"

#define FN(name) Java_com_bravador_RTSPClient_##name

static JavaVM *vm;
/* Global refs taken on a Java thread: the native thread's FindClass would not see the app's classes. */
static jclass client;
static jmethodID on_video, on_audio, on_extra, on_notify;

static int fd = -1;
static char path[256];
static stream_header header;
static pthread_t receiver;
static volatile int receiving;
static int frames; /* pictures received since the last getFPS */
static int force_i, drop_frame, ffmpeg_draw, get_frame, draw_left, draw_right, decoding;
static int audio_ready;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javavm, void *reserved) {
	vm = javavm;
	return JNI_VERSION_1_6;
}

static void call(JNIEnv *env, jmethodID method, const unsigned char *data, int length, int time) {
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
	(*env)->CallStaticVoidMethod(env, client, method, array, (jint) time);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, array);
}

static void notify(JNIEnv *env, int value, int event) {
	char text[16];
	snprintf(text, sizeof text, "%d", value);
	jstring s = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticVoidMethod(env, client, on_notify, s, (jint) event);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, s);
}

static void *receive(void *arg) {
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "SonixLive-receive", NULL };
	if ((*vm)->AttachCurrentThread(vm, (void **) &env, &args) != JNI_OK) {
		return NULL;
	}
	stream_frame frame = { 0, 0, 0, NULL, 0 };
	notify(env, header.width, 10);
	while (receiving) {
		int kind = stream_read(fd, &frame);
		if (kind == STREAM_VIDEO && frame.length > 0) {
			int type = frame.data[0] & 0x1f;
			if (type == 5 || type == 1) {
				__atomic_add_fetch(&frames, 1, __ATOMIC_RELAXED);
			}
			call(env, on_video, frame.data, frame.length, frame.time);
		} else if (kind == STREAM_AUDIO) {
			call(env, on_audio, frame.data, frame.length, frame.time);
		} else if (kind == STREAM_STATUS) {
			call(env, on_extra, frame.data, frame.length, frame.time);
		} else if (kind < 0) {
			if (receiving) {
				notify(env, 0, 1); /* the stream was lost */
			}
			break;
		}
	}
	free(frame.data);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL FN(stopRecv)(JNIEnv *env, jclass cls) {
	if (receiving) {
		receiving = 0;
		shutdown(fd, SHUT_RDWR);
		pthread_join(receiver, NULL);
	}
}

JNIEXPORT void JNICALL FN(tearDown)(JNIEnv *env, jclass cls) {
	FN(stopRecv)(env, cls);
	if (fd >= 0) {
		close(fd);
		fd = -1;
	}
}

JNIEXPORT jint JNICALL FN(openWithPath)(JNIEnv *env, jobject self, jstring url) {
	FN(tearDown)(env, NULL);
	jclass cls = (*env)->GetObjectClass(env, self);
	if (client != NULL) {
		(*env)->DeleteGlobalRef(env, client);
	}
	client = (jclass) (*env)->NewGlobalRef(env, cls);
	on_video = (*env)->GetStaticMethodID(env, cls, "onVideoData", "([BI)V");
	on_audio = (*env)->GetStaticMethodID(env, cls, "onAudioData", "([BI)V");
	on_extra = (*env)->GetStaticMethodID(env, cls, "onExtraData", "([BI)V");
	on_notify = (*env)->GetStaticMethodID(env, cls, "onNotify", "(Ljava/lang/String;I)V");
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	snprintf(path, sizeof path, "%s", stream_path(chars));
	(*env)->ReleaseStringUTFChars(env, url, chars);
	fd = stream_open(env);
	return fd < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(setup)(JNIEnv *env, jobject self) {
	return fd < 0 ? -1 : stream_request(fd, path, force_i ? "iframes" : "", &header);
}

JNIEXPORT void JNICALL FN(startReceive)(JNIEnv *env, jobject self, jint width, jint format) {
	if (fd >= 0 && !receiving) {
		receiving = 1;
		frames = 0;
		if (pthread_create(&receiver, NULL, receive, NULL) != 0) {
			receiving = 0;
		}
	}
}

JNIEXPORT jint JNICALL FN(getFPS)(JNIEnv *env, jclass cls) {
	return __atomic_exchange_n(&frames, 0, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL FN(setForceITag)(JNIEnv *env, jclass cls, jint tag) { force_i = tag; }

/* Flags only (no transport choice, no renderer). */
JNIEXPORT jint JNICALL FN(setNetworkOption)(JNIEnv *env, jobject self, jint mode, jint protocol) { return 0; }
JNIEXPORT void JNICALL FN(initialDecode)(JNIEnv *env, jobject self, jboolean dual, jint record, jint sps) { decoding = 1; }
JNIEXPORT void JNICALL FN(codecDeAlloc2)(JNIEnv *env, jclass cls) { decoding = 0; }
JNIEXPORT void JNICALL FN(setFFmpegDraw)(JNIEnv *env, jclass cls, jint draw) { ffmpeg_draw = draw; }
JNIEXPORT void JNICALL FN(setDropFrame)(JNIEnv *env, jclass cls, jint drop) { drop_frame = drop; }
JNIEXPORT jint JNICALL FN(setGetFrameTag)(JNIEnv *env, jclass cls, jint mode) { get_frame = mode; return 0; }
JNIEXPORT void JNICALL FN(DrawInit)(JNIEnv *env, jclass cls, jobject surface) { draw_left = 1; }
JNIEXPORT void JNICALL FN(Draw2Init)(JNIEnv *env, jclass cls, jobject surface) { draw_right = 1; }
JNIEXPORT void JNICALL FN(DrawDestroy)(JNIEnv *env, jclass cls) { draw_left = 0; }
JNIEXPORT void JNICALL FN(Draw2Destroy)(JNIEnv *env, jclass cls) { draw_right = 0; }

/* AacDecode: the camera stand-in's audio (one signed byte a sample) to 16-bit little-endian PCM. */
JNIEXPORT jint JNICALL Java_com_android_VideoCodec_AacDecode_audioDecodeInit(JNIEnv *env, jclass cls) {
	audio_ready = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_android_VideoCodec_AacDecode_audioDecode(JNIEnv *env, jclass cls, jbyteArray data, jint length, jbyteArray pcm) {
	if (!audio_ready || length <= 0 || length * 2 > (*env)->GetArrayLength(env, pcm)) {
		return -1;
	}
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, pcm, NULL);
	for (int i = 0; i < length; i++) {
		out[2 * i] = 0;
		out[2 * i + 1] = in[i];
	}
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pcm, out, 0);
	return length * 2;
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_AacDecode_audioDecodeDeAlloc(JNIEnv *env, jclass cls) {
	audio_ready = 0;
}
