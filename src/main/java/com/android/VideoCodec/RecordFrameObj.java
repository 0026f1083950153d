package com.android.VideoCodec;

/** One H.264 frame (with start codes) for the phone recorder. */
public class RecordFrameObj {

	private final byte[] frame;
	private final int timeStamp;
	private final boolean isKeyFrame;

	public RecordFrameObj(byte[] frame, int timeStamp, boolean isKeyFrame) {
		this.frame = frame;
		this.timeStamp = timeStamp;
		this.isKeyFrame = isKeyFrame;
	}

	public byte[] getFrame() {
		return frame;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public boolean isKeyFrame() {
		return isKeyFrame;
	}
}
