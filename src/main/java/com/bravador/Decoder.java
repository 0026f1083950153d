package com.bravador;

import android.view.Surface;

/** H.264 decoding to a Surface with MediaCodec (issue "Live view"). */
public class Decoder {

	public static final byte[] SPS_HD = {};

	public Decoder(Surface surface, int index) {
	}

	public void initialHD() {
	}

	public void decode(byte[] frame) {
	}

	public int getFPS() {
		return 0;
	}

	public void stopRunning() {
	}
}
