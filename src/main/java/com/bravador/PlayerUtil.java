package com.bravador;

import android.app.Activity;
import android.view.Surface;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** RTSPClient2's player (issue "The camera's files"). */
public class PlayerUtil {

	public BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);

	public PlayerUtil(Activity activity) {
	}

	public void videoConfiguration(int framerate, int state, Surface surface, Surface surface2) {
	}

	public void VideoStart(boolean start) {
	}

	public void videoRun() {
	}

	public void videoStop() {
	}

	public void videoRelease() {
	}

	public void videoDecoderFlush() {
	}

	public void clearVideoQueue(int index) {
	}

	public void putVideoQueue(FrameObject frame) {
	}

	public void setTimeBase(long time) {
	}

	public int getFps() {
		return 0;
	}
}
