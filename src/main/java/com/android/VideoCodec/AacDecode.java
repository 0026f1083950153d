package com.android.VideoCodec;

/** The live view's audio decoder, in the native library SonixLive. */
public class AacDecode {

	static {
		System.loadLibrary("SonixLive");
	}

	public static native int audioDecodeInit();

	/** Decodes length bytes of data into pcm; the number of PCM bytes, or -1. */
	public static native int audioDecode(byte[] data, int length, byte[] pcm);

	public static native void audioDecodeDeAlloc();
}
