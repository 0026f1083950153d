/*
 * Stand-in for the stream client inside the camera maker's native libraries SonixLive and
 * SonixLive2: a TCP connection to the camera stand-in (stubs/device/CameraStandIn.java) at
 * device.host:device.rtsp.port (Java system properties; the camera's own 192.168.99.1:554 by default).
 *
 * The framing (the two stand-ins' own):
 *
 * Request, phone to camera: one text line "<path>[ <option>]...\n". The path is the one of the
 * rtsp:// URL the app gives: "/media/stream2" the live view, "/<type>/<file>" a file of the card.
 * Options: "iframes" asks for IDR frames only, each after its SPS and PPS.
 * Playing a file (SonixLive2), later lines "seek <seconds>\n" move its position; the time stamps
 * then start from 0 again.
 *
 * Reply, camera to phone: frames, each an 8-byte head and then its payload.
 *   byte 0     kind, one of the STREAM_* letters below
 *   bytes 1-3  payload length, big-endian
 *   bytes 4-7  time stamp in ms from the stream's start, big-endian
 * The first frame is STREAM_HEADER, 12 bytes, each big-endian: width u16, height u16,
 * frames a second u16, 0 u16, the file's length in seconds u32 (0 for the live view).
 * A camera that will not send the path closes the connection instead.
 * STREAM_VIDEO   one H.264 NAL unit without start code (SPS 0x67, PPS 0x68, IDR 0x65, P 0x41);
 *                an IDR frame carries the frames a second in its byte [length - 5].
 * STREAM_AUDIO   mono 11025 Hz samples, one signed byte each.
 * STREAM_STATUS  6 bytes as RTSPClient.onExtraData reads them: [5] 0 (the card's status),
 *                [2] bit 0 card present, bit 1 recording, bit 2 card nearly full,
 *                bit 3 card formatted right; the other bytes 0. Sent on a change and once a second.
 * STREAM_END     no payload: the file has ended (SonixLive2).
 */
#ifndef STREAM_H
#define STREAM_H

#include <jni.h>

#define STREAM_HEADER 'H'
#define STREAM_VIDEO 'V'
#define STREAM_AUDIO 'A'
#define STREAM_STATUS 'S'
#define STREAM_END 'E'

typedef struct {
	int width, height, fps, seconds;
} stream_header;

typedef struct {
	int kind, length, time;
	unsigned char *data; /* grows as needed; free() it when done */
	int capacity;
} stream_frame;

/* Connects to the camera's stream port; the socket, or -1. */
int stream_open(JNIEnv *env);

/* The path of an rtsp:// URL ("rtsp://host[:port]/media/stream2" gives "/media/stream2"). */
const char *stream_path(const char *url);

/* Sends the request line and reads the header; 0, or -1 when the camera refuses. */
int stream_request(int fd, const char *path, const char *options, stream_header *header);

/* Reads the next frame; its kind, or -1 when the connection ends. */
int stream_read(int fd, stream_frame *frame);

/* Moves a played file to the given second; 0, or -1. */
int stream_seek(int fd, int seconds);

#endif
