/*
 * Builds the camera's JSON requests: each public method passes its id and its parameters as name
 * and value pairs to command, which puts them after "cmd". The methods keep no state, so one
 * instance serves any number of callers. MessageService maps every id here except HEART_BEAT and
 * STREAM_VIDEO_FINISH to a broadcast action, so replies to those two raise no broadcast.
 */
package com.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's commands. Each method builds one request, {"cmd": id, ...parameters}; the caller
 * sends its toString() through MessageService. The camera answers with the same id, and a
 * status of (id << 8) | result, result 0 meaning success.
 */
public class DeviceCommand {

	/**
	 * Ids run from 0x101 to 0x11a in steps of one; SET_WDR, 0x108, is 264, and its success status
	 * is 264 << 8 = 67584.
	 */
	public static final int GET_DEVICE_PARAMETER = 0x101;
	public static final int GET_IQ_VERSION = 0x102;
	public static final int GET_SD_SPACE = 0x103;
	public static final int GET_FORMAT_STATUS = 0x104;
	public static final int SET_SD_FORMAT = 0x105;
	public static final int SET_SD_TEST = 0x106;
	public static final int GET_SD_TEST = 0x107;
	public static final int SET_WDR = 0x108;
	public static final int SET_MIRROR = 0x109;
	public static final int SET_FLIP = 0x10a;
	public static final int GET_VIDEO_STATUS = 0x10b;
	public static final int SET_VIDEO_PARAMETERS = 0x10c;
	public static final int GET_RECORD_CAPABILITY = 0x10d;
	public static final int GET_RECORD_STATUS = 0x10e;
	public static final int DOWNLOAD_FILE = 0x10f;
	public static final int DOWNLOAD_FILE_FINISH = 0x110;
	public static final int SET_RECORD_STATUS = 0x111;
	public static final int STREAM_VIDEO = 0x112;
	public static final int STREAM_VIDEO_FINISH = 0x113;
	public static final int SET_LOOP_RECORD_STATUS = 0x114;
	public static final int SET_RECORD_AUDIO_STATUS = 0x115;
	public static final int SET_RECORD_LENGTH = 0x116;
	public static final int SET_RECORD_PARAMETERS = 0x117;
	public static final int TAKE_PICTURE = 0x118;
	public static final int HEART_BEAT = 0x119;
	public static final int GET_FILE_LIST = 0x11a;

	/**
	 * Takes params as name, value, name, value; the i + 1 bound skips a trailing name with no
	 * value, and a name that is not a String throws ClassCastException. command(SET_WDR, "status",
	 * 1) gives {"cmd":264,"status":1}.
	 */
	private static JSONObject command(int id, Object... params) {
		JSONObject json = new JSONObject();
		try {
			json.put("cmd", id);
			for (int i = 0; i + 1 < params.length; i += 2) {
				json.put((String) params[i], params[i + 1]);
			}
		} catch (JSONException e) {
			// Turned unchecked, so no builder declares an exception; a non-finite double value is
			// one way to reach it.
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	public JSONObject GetDeviceParameter() {
		return command(GET_DEVICE_PARAMETER);
	}

	public JSONObject getIqVersion() {
		return command(GET_IQ_VERSION);
	}

	/** live 1 asks for the live stream; live 0 plays filename of the given file type. */
	public JSONObject StreamVideo(String filename, int live, int type) {
		// A null filename leaves the key out, since JSONObject.put with a null value removes the
		// name.
		return command(STREAM_VIDEO, "filename", filename, "live", live, "type", type);
	}

	public JSONObject StreamVideo(String filename, int live, int type, String mask) {
		return command(STREAM_VIDEO, "filename", filename, "live", live, "type", type, "mask", mask);
	}

	public JSONObject StreamVideoFinish(String filename) {
		return command(STREAM_VIDEO_FINISH, "filename", filename);
	}

	public JSONObject StreamVideoFinish(String filename, String mask) {
		return command(STREAM_VIDEO_FINISH, "filename", filename, "mask", mask);
	}

	public JSONObject getHeartBeatByte() {
		// MessageService has no action for this id, so its reply raises no broadcast.
		return command(HEART_BEAT);
	}

	public JSONObject GetSDSpace() {
		return command(GET_SD_SPACE);
	}

	public JSONObject SetSDFormat() {
		return command(SET_SD_FORMAT);
	}

	public JSONObject getFormatStatus() {
		return command(GET_FORMAT_STATUS);
	}

	public JSONObject setSdTest() {
		return command(SET_SD_TEST);
	}

	public JSONObject getSdTest() {
		return command(GET_SD_TEST);
	}

	public JSONObject SetWDR(int status) {
		// status is sent as given; SetMIRROR and SetFLIP pass theirs the same way.
		return command(SET_WDR, "status", status);
	}

	public JSONObject SetMIRROR(int status) {
		return command(SET_MIRROR, "status", status);
	}

	public JSONObject SetFLIP(int status) {
		return command(SET_FLIP, "status", status);
	}

	public JSONObject GetVideoStatus() {
		return command(GET_VIDEO_STATUS);
	}

	public JSONObject SetVideoParameters(long bitrate, int fps, int resolution) {
		// bitrate stays a long, as MessageService hands a reply's bitrate back as a long extra and
		// other numbers as int. PreviewModeParse gives these three per mode, e.g. HD@30fps is
		// 2000000, 30 and 1.
		return command(SET_VIDEO_PARAMETERS, "bitrate", bitrate, "fps", fps, "resolution", resolution);
	}

	public JSONObject GetRecordCapability() {
		return command(GET_RECORD_CAPABILITY);
	}

	public JSONObject GetRecordStatus() {
		return command(GET_RECORD_STATUS);
	}

	public JSONObject SetRecordStatus(int status) {
		return command(SET_RECORD_STATUS, "status", status);
	}

	public JSONObject SetLoopRecordStatus(int status) {
		return command(SET_LOOP_RECORD_STATUS, "status", status);
	}

	public JSONObject SetRecordAudioStatus(int volume) {
		return command(SET_RECORD_AUDIO_STATUS, "volume", volume);
	}

	/** Minutes; 9999 is MAX. */
	public JSONObject SetRecordLength(int length) {
		return command(SET_RECORD_LENGTH, "length", length);
	}

	public JSONObject SetRecordParameters(long bitrate, int fps, int resolution) {
		return command(SET_RECORD_PARAMETERS, "bitrate", bitrate, "fps", fps, "resolution", resolution);
	}

	public JSONObject TakePicture() {
		// The same request as a count of 1.
		return TakePicture(1);
	}

	/** count pictures in a row. */
	public JSONObject TakePicture(int count) {
		return command(TAKE_PICTURE, "count", count);
	}

	/** The reply carries the file's bytes and echoes tag. */
	public JSONObject DownloadFile(String filename, int offset, int type, int tag) {
		// MessageService saves the reply's base64 data under the name from setDownloadFile, so
		// that and setDownloadFileType are set before this is sent.
		return command(DOWNLOAD_FILE, "filename", filename, "offset", offset, "type", type, "tag", tag);
	}

	public JSONObject DownloadFileFinish(String filename, int type, int tag) {
		return command(DOWNLOAD_FILE_FINISH, "filename", filename, "type", type, "tag", tag);
	}

	/** The names of the camera's files of one type (DownloadFileUtil1's 2, 4, 5). */
	public JSONObject GetFileList(int type) {
		return command(GET_FILE_LIST, "type", type);
	}
}
