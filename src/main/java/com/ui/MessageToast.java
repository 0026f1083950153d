package com.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.tordenia.wifiavhd.R;

/**
 * Toasts for the camera's replies. A status is (command id << 8) | result; result 0 is success.
 * A status without a command id (0) means no reply came from the camera at all.
 */
public class MessageToast {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_REFUSED = 1;
	public static final int RESULT_FILE_NOT_EXIST = 2;
	public static final int RESULT_NO_SD_CARD = 3;
	public static final int RESULT_SD_FORMATTING = 210;
	public static final int RESULT_SD_TESTING = 212;

	public static int getCommandStatus(int status) {
		return status & 0xff;
	}

	public static boolean isCommandSuccess(int status) {
		return (status >> 8) != 0 && getCommandStatus(status) == RESULT_SUCCESS;
	}

	/** The app's string for a status. */
	private static int getMessage(int status) {
		if ((status >> 8) == 0) {
			return R.string.connect_fail;
		}
		switch (getCommandStatus(status)) {
		case RESULT_SUCCESS:
			if ((status >> 8) == DeviceCommand.TAKE_PICTURE) {
				return R.string.take_picture_success;
			}
			return (status >> 8) == DeviceCommand.SET_SD_FORMAT ? R.string.SD_format_success : R.string.setting_command_success;
		case RESULT_FILE_NOT_EXIST:
			return R.string.download_fail_file_not_exist;
		case RESULT_NO_SD_CARD:
			return R.string.SD_not_exist;
		case RESULT_SD_FORMATTING:
			return R.string.SD_is_formatting;
		case RESULT_SD_TESTING:
			return R.string.sd_card_performance_is_tesing;
		default:
			return R.string.setting_command_fail;
		}
	}

	public static void show2(Context ctx, int status) {
		Toast.makeText(ctx, getMessage(status), Toast.LENGTH_SHORT).show();
	}

	public static void show2(Context ctx, int status, int ms) {
		toast(ctx, ms, ctx.getString(getMessage(status)));
	}

	/** A toast shown for ms milliseconds. */
	public static void toast(Context ctx, int ms, String text) {
		final Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				toast.cancel();
			}
		}, ms);
	}
}
