package com.bravador;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 decoding to a Surface with MediaCodec: RTSPClient hands it the stream's NAL units with
 * start code (each IDR frame after its SPS and PPS) and asks once a second how many frames it drew.
 */
public class Decoder {

	/** The SPS of the camera's HD stream (Baseline, 1280x720). */
	public static final byte[] SPS_HD = { 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe4 };

	private static final String TAG = "Decoder";
	private final Surface surface;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private MediaCodec codec;
	private int frames;

	public Decoder(Surface surface, int index) {
		this.surface = surface;
	}

	/** Starts a 1280x720 decoder that draws to the surface. */
	public synchronized void initialHD() {
		try {
			codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), surface, null, 0);
			codec.start();
		} catch (IOException | RuntimeException e) {
			Log.d(TAG, "no decoder: " + e);
			codec = null;
		}
	}

	/** Queues one frame and draws each picture the decoder has ready. */
	public synchronized void decode(byte[] frame) {
		if (codec == null) {
			return;
		}
		int in = codec.dequeueInputBuffer(10000);
		if (in >= 0) {
			ByteBuffer buffer = codec.getInputBuffer(in);
			buffer.clear();
			buffer.put(frame);
			codec.queueInputBuffer(in, 0, frame.length, System.nanoTime() / 1000, 0);
		}
		for (int out; (out = codec.dequeueOutputBuffer(info, 0)) >= 0;) {
			codec.releaseOutputBuffer(out, true);
			frames++;
		}
	}

	/** The pictures drawn since the last call. */
	public synchronized int getFPS() {
		int n = frames;
		frames = 0;
		return n;
	}

	public synchronized void stopRunning() {
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}
}
