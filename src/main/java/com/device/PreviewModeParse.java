package com.device;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's modes behind the Image screen's spinner (kind 0, its video modes) and the Record
 * screen's (kind 1, its record modes). Bit i of the camera's capability says that the camera has
 * mode i of the kind's table; the spinner lists the modes it has, in table order. A mode is a
 * resolution code (0 VGA, 1 HD, 2 FHD), fps and bitrate.
 */
public class PreviewModeParse {

	private static final String[][] NAMES = {
			{ "HD@30fps", "HD@20fps", "VGA@30fps", "VGA@20fps" },
			{ "FHD@30fps High", "FHD@30fps MID", "FHD@30fps LOW", "HD@60fps HIGH", "HD@60fps MID",
					"HD@60fps LOW", "HD@30fps HIGH", "HD@30fps MID", "HD@30fps LOW" } };

	/** resolution, fps, bitrate of each mode of NAMES */
	private static final int[][][] MODES = {
			{ { 1, 30, 2000000 }, { 1, 20, 1500000 }, { 0, 30, 1000000 }, { 0, 20, 700000 } },
			{ { 2, 30, 12000000 }, { 2, 30, 8000000 }, { 2, 30, 5000000 }, { 1, 60, 10000000 },
					{ 1, 60, 6000000 }, { 1, 60, 3000000 }, { 1, 30, 8000000 }, { 1, 30, 5000000 },
					{ 1, 30, 2000000 } } };

	private final List<String> showArray = new ArrayList<String>();
	private final List<int[]> showModes = new ArrayList<int[]>();

	public void parseCapability(int capability, int kind) {
		showArray.clear();
		showModes.clear();
		for (int i = 0; i < NAMES[kind].length; i++) {
			if ((capability & (1 << i)) != 0) {
				showArray.add(NAMES[kind][i]);
				showModes.add(MODES[kind][i]);
			}
		}
	}

	public String[] getShowArray() {
		return showArray.toArray(new String[0]);
	}

	public long getBitrate(int position) {
		return showModes.get(position)[2];
	}

	public int getFPS(int position) {
		return showModes.get(position)[1];
	}

	public int getResolution(int position) {
		return showModes.get(position)[0];
	}

	/** The position of the mode with these values in the shown list, or -1. */
	public int getShowArrayPosition(int resolution, int fps, int bitrate) {
		for (int i = 0; i < showModes.size(); i++) {
			int[] mode = showModes.get(i);
			if (mode[0] == resolution && mode[1] == fps && mode[2] == bitrate) {
				return i;
			}
		}
		return -1;
	}
}
