package com.android.VideoCodec;

import android.app.Activity;

/** The phone recorder (issue "Phone recording"). */
public class RecordUtil {

	public RecordUtil(Activity activity) {
	}

	public long getSDCardFreeSize() {
		return 0;
	}

	public void setRecordLength(int minutes) {
	}

	public void setRecordParameter(int width, int height, int fps, byte[] spsPps, int type) {
	}

	public void setActivity(Activity activity) {
	}

	public void setResolution(int width) {
	}

	public void StartRecord() {
	}

	public void putDataInQueue(RecordFrameObj frame) {
	}

	public void stopRecord() {
	}
}
