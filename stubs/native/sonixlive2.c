/*
 * Stand-in for the camera maker's native library SonixLive2 (playback of the camera's files in
 * RTSPClient2): the JNI functions the Java code calls. Built by gcc during the Maven build into
 * target/native/libSonixLive2.so, with the stream client stream.c.
 *
 * setupLive connects to the camera's stream port and asks for the URL's path (a file of the card).
 * runEventLoopLive2 hands its frames to RTSPClient2's callbacks on the calling thread, time stamps in
 * microseconds: each picture to show with start codes (an IDR frame after its SPS and PPS in one
 * buffer), the sound to audioCallback; at the file's end the "SN" markers (8 bytes to show, 2 to
 * audioCallback). It runs until then or until stopLive; one loop runs at a time.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "stream.h"

#define FN(name) Java_com_bravador_RTSPClient2_##name

static int fd = -1;
static stream_header header;
static volatile int running;
static pthread_mutex_t loop = PTHREAD_MUTEX_INITIALIZER;
static stream_frame frame;
/* The NAL units of the picture being put together, each after a start code. */
static unsigned char *picture;
static int picture_length, picture_capacity;

static void append(const unsigned char *nal, int length) {
	if (picture_length + 4 + length > picture_capacity) {
		picture_capacity = picture_length + 4 + length;
		picture = realloc(picture, picture_capacity);
	}
	memcpy(picture + picture_length, "\0\0\0\1", 4);
	memcpy(picture + picture_length + 4, nal, length);
	picture_length += 4 + length;
}

static void call(JNIEnv *env, jclass cls, jmethodID method, const void *data, int length, int ms) {
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
	(*env)->CallStaticVoidMethod(env, cls, method, array, (jdouble) ms * 1000);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL FN(initLive)(JNIEnv *env, jobject self) { }

JNIEXPORT void JNICALL FN(stopLive)(JNIEnv *env, jobject self) { running = 0; }

JNIEXPORT void JNICALL FN(tearDown)(JNIEnv *env, jobject self) {
	running = 0;
	if (fd >= 0) {
		shutdown(fd, SHUT_RDWR);
		pthread_mutex_lock(&loop); /* a running loop has ended */
		close(fd);
		fd = -1;
		picture_length = 0;
		pthread_mutex_unlock(&loop);
	}
}

JNIEXPORT jint JNICALL FN(setupLive)(JNIEnv *env, jobject self, jstring url) {
	char path[256];
	FN(tearDown)(env, self);
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	snprintf(path, sizeof path, "%s", stream_path(chars));
	(*env)->ReleaseStringUTFChars(env, url, chars);
	fd = stream_open(env);
	if (fd >= 0 && stream_request(fd, path, "", &header) != 0) {
		close(fd);
		fd = -1;
	}
	return fd < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(subsessionLive)(JNIEnv *env, jobject self, jint time) { return 0; }

JNIEXPORT jint JNICALL FN(getRtspVideoLength)(JNIEnv *env, jobject self) { return header.seconds; }

/* The camera sends the file right after its header. */
JNIEXPORT void JNICALL FN(playLive)(JNIEnv *env, jobject self) { }

JNIEXPORT void JNICALL FN(runEventLoopLive2)(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID show = (*env)->GetStaticMethodID(env, cls, "show", "([BD)V");
	jmethodID audio = (*env)->GetStaticMethodID(env, cls, "audioCallback", "([BD)V");
	pthread_mutex_lock(&loop);
	running = 1;
	while (running) {
		int kind = stream_read(fd, &frame);
		if (kind == STREAM_VIDEO && frame.length > 0) {
			int type = frame.data[0] & 0x1f;
			append(frame.data, frame.length);
			if (type != 7 && type != 8) {
				call(env, cls, show, picture, picture_length, frame.time);
				picture_length = 0;
			}
		} else if (kind == STREAM_AUDIO) {
			call(env, cls, audio, frame.data, frame.length, frame.time);
		} else if (kind == STREAM_END) {
			call(env, cls, show, "SN\0\0\0\0\0\0", 8, frame.time);
			call(env, cls, audio, "SN", 2, frame.time);
			break;
		} else if (kind < 0) {
			break;
		}
	}
	pthread_mutex_unlock(&loop);
}

JNIEXPORT void JNICALL FN(rtspSeek)(JNIEnv *env, jobject self, jdouble seek, jdouble length) {
	stream_seek(fd, (int) seek);
}

JNIEXPORT jint JNICALL FN(getFramerate)(JNIEnv *env, jclass cls) { return header.fps; }

/* The sound needs no decoder of this library (AacDecode is SonixLive's). */
JNIEXPORT void JNICALL FN(audioDeAlloc)(JNIEnv *env, jclass cls) { }
