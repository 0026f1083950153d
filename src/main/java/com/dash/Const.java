package com.dash;

import android.os.Environment;

/**
 * Values shared by the screens: the camera's version and the phone's folders. Each phone folder
 * is "&lt;external storage&gt;/SMARP CAM/&lt;type&gt;", the folder FileManagerActivity renames in, and its
 * thumbnails sit in "&lt;folder&gt;/thumbnail/&lt;name&gt;.jpg".
 */
public class Const {

	/** 0 or 1 as the camera reports it (getIqVersion); -1 until then. */
	public static int Current_version = -1;

	public static final String download_path = Environment.getExternalStorageDirectory() + "/SMARP CAM";

	public static final String PHONE_RECORD_PATH = download_path + "/record";

	public static final String PHONE_RECORD_THUMBNAIL_PATH = PHONE_RECORD_PATH + "/thumbnail";

	public static final String PHONE_SNAPSHOT_PATH = download_path + "/picture";
}
