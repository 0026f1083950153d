/*
 * Holds one frame's bytes with its time stamp, which PlayerUtil reads to pace decoding and sound,
 * and a flag set after construction.
 */
package com.bravador;

/** One frame of a played file. */
public class FrameObject {

	private final byte[] data;
	private final long timeStamp;
	private boolean iFlag = false;

	public FrameObject(byte[] data, long timeStamp) {
		this.data = data;
		this.timeStamp = timeStamp;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setIFlag(boolean iFlag) {
		this.iFlag = iFlag;
	}

	public boolean getIFlag() {
		return iFlag;
	}
}
