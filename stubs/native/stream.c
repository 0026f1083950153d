/*
 * Stand-in for the stream client inside the camera maker's native libraries SonixLive and
 * SonixLive2; the framing is described in stream.h.
 */
#include "stream.h"

#include <arpa/inet.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* System.getProperty(name, def) into out. */
static void property(JNIEnv *env, const char *name, const char *def, char *out, int size) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
			(*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, def));
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

int stream_open(JNIEnv *env) {
	char host[256], port[16];
	struct addrinfo hints, *addr;
	property(env, "device.host", "192.168.99.1", host, sizeof host);
	property(env, "device.rtsp.port", "554", port, sizeof port);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &addr) != 0) {
		return -1;
	}
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd >= 0 && connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
		close(fd);
		fd = -1;
	}
	freeaddrinfo(addr);
	return fd;
}

const char *stream_path(const char *url) {
	const char *host = strstr(url, "://");
	const char *path = strchr(host ? host + 3 : url, '/');
	return path ? path : "/";
}

static int read_fully(int fd, unsigned char *buf, int length) {
	while (length > 0) {
		ssize_t n = recv(fd, buf, length, 0);
		if (n <= 0) {
			return -1;
		}
		buf += n;
		length -= n;
	}
	return 0;
}

static int be(const unsigned char *p, int bytes) {
	int v = 0;
	while (bytes-- > 0) {
		v = (v << 8) | *p++;
	}
	return v;
}

int stream_read(int fd, stream_frame *frame) {
	unsigned char head[8];
	if (read_fully(fd, head, 8) != 0) {
		return -1;
	}
	frame->kind = head[0];
	frame->length = be(head + 1, 3);
	frame->time = be(head + 4, 4);
	if (frame->length > frame->capacity) {
		frame->data = realloc(frame->data, frame->length);
		frame->capacity = frame->length;
	}
	if (read_fully(fd, frame->data, frame->length) != 0) {
		return -1;
	}
	return frame->kind;
}

int stream_request(int fd, const char *path, const char *options, stream_header *header) {
	char line[512];
	int n = snprintf(line, sizeof line, "%s%s%s\n", path, *options ? " " : "", options);
	stream_frame frame = { 0, 0, 0, NULL, 0 };
	int ok = send(fd, line, n, MSG_NOSIGNAL) == n && stream_read(fd, &frame) == STREAM_HEADER
			&& frame.length >= 12;
	if (ok) {
		header->width = be(frame.data, 2);
		header->height = be(frame.data + 2, 2);
		header->fps = be(frame.data + 4, 2);
		header->seconds = be(frame.data + 8, 4);
	}
	free(frame.data);
	return ok ? 0 : -1;
}

int stream_seek(int fd, int seconds) {
	char line[32];
	int n = snprintf(line, sizeof line, "seek %d\n", seconds);
	return send(fd, line, n, MSG_NOSIGNAL) == n ? 0 : -1;
}
