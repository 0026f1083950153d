package com.device;

/** The camera's video and record modes (issue "Camera settings"). */
public class PreviewModeParse {

	public void parseCapability(int capability, int kind) {
	}

	public String[] getShowArray() {
		return new String[0];
	}

	public long getBitrate(int position) {
		return 0;
	}

	public int getFPS(int position) {
		return 0;
	}

	public int getResolution(int position) {
		return 0;
	}

	public int getShowArrayPosition(int resolution, int fps, int bitrate) {
		return -1;
	}
}
