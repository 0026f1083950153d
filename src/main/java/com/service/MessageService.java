/*
 * onCreate starts a thread that connects and then reads replies line by line; each line is parsed,
 * routed by its cmd through ACTIONS and broadcast with its fields as extras. send writes commands
 * from any thread and shares socket and out with connect and close under the service's lock.
 * reconnect closes the current socket, which ends the old read loop, and starts a new connect
 * thread. DOWNLOAD_FILE replies are also written to disk, in the folder and under the name set
 * beforehand.
 */
package com.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.dash.Const;
import com.device.DeviceCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The command socket to the camera: one JSON object a line, both ways. Each reply becomes the
 * broadcast its screen registers for, with every reply field as an extra. The camera is
 * device.host:device.port (system properties), by default its own address on its network.
 */
public class MessageService extends Service {

	private static final String TAG = "MessageService";

	/**
	 * Thumbnail folders under a hidden .temp folder, chosen by saveDownload from the download
	 * type.
	 */
	public static final String PIC_THUMBNAILPICTURE_TEMP = Const.download_path + "/.temp/picture";
	public static final String RECORD_THUMBNAILPICTURE_TEMP = Const.download_path + "/.temp/record";
	public static final String PROTECT_THUMBNAILPICTURE_TEMP = Const.download_path + "/.temp/protect";

	/**
	 * A reply whose cmd is missing here, such as HEART_BEAT's or STREAM_VIDEO_FINISH's, is dropped
	 * without a broadcast.
	 */
	private static final Map<Integer, String> ACTIONS = new HashMap<Integer, String>();
	static {
		ACTIONS.put(DeviceCommand.GET_DEVICE_PARAMETER, "BROADCAST_GET_DEVICE_PARAMETER");
		ACTIONS.put(DeviceCommand.GET_IQ_VERSION, "BROADCAST_GET_IQ_VERSION");
		ACTIONS.put(DeviceCommand.GET_SD_SPACE, "BROADCAST_GET_SD_SPACE");
		ACTIONS.put(DeviceCommand.GET_FORMAT_STATUS, "BROADCAST_GET_FORMAT_STATUS");
		ACTIONS.put(DeviceCommand.SET_SD_FORMAT, "BROADCAST_SET_SD_FORMAT");
		ACTIONS.put(DeviceCommand.SET_SD_TEST, "BROADCAST_SET_SD_TEST");
		ACTIONS.put(DeviceCommand.GET_SD_TEST, "BROADCAST_GET_SD_TEST");
		ACTIONS.put(DeviceCommand.SET_WDR, "BROADCAST_SET_WDR");
		ACTIONS.put(DeviceCommand.SET_MIRROR, "BROADCAST_SET_MIRROR");
		ACTIONS.put(DeviceCommand.SET_FLIP, "BROADCAST_SET_FLIP");
		ACTIONS.put(DeviceCommand.GET_VIDEO_STATUS, "BROADCAST_GET_VIDEO_STATUS");
		ACTIONS.put(DeviceCommand.SET_VIDEO_PARAMETERS, "BROADCAST_SET_VIDEO_PARAMETER");
		ACTIONS.put(DeviceCommand.GET_RECORD_CAPABILITY, "BROADCAST_GET_RECORD_CAPABILITY");
		ACTIONS.put(DeviceCommand.GET_RECORD_STATUS, "BROADCAST_GET_RECORD_STATUS");
		ACTIONS.put(DeviceCommand.DOWNLOAD_FILE, "BROADCAST_DOWNLOAD_FILE");
		ACTIONS.put(DeviceCommand.DOWNLOAD_FILE_FINISH, "BROADCAST_DOWNLOAD_FILE_FINISH");
		ACTIONS.put(DeviceCommand.SET_RECORD_STATUS, "BROADCAST_SET_RECORD_STATUS");
		ACTIONS.put(DeviceCommand.STREAM_VIDEO, "BROADCAST_STREAM_VIDEO");
		ACTIONS.put(DeviceCommand.SET_LOOP_RECORD_STATUS, "BROADCAST_SET_LOOP_RECORD");
		ACTIONS.put(DeviceCommand.SET_RECORD_AUDIO_STATUS, "BROADCAST_SET_RECORD_VOLUMN");
		ACTIONS.put(DeviceCommand.SET_RECORD_LENGTH, "BROADCAST_SET_RECORD_LENGTH");
		ACTIONS.put(DeviceCommand.SET_RECORD_PARAMETERS, "BROADCAST_SET_RECORD_PARAMETER");
		ACTIONS.put(DeviceCommand.TAKE_PICTURE, "BROADCAST_TAKE_PICTURE");
		ACTIONS.put(DeviceCommand.GET_FILE_LIST, "BROADCAST_GET_FILE_LIST");
	}

	public class ServiceBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();
	/**
	 * Volatile so isSocketAlive can read it without the lock.
	 */
	private volatile Socket socket;
	private OutputStream out;
	private Activity activity;
	private String downloadFile = "";
	private boolean downloadFullFile = false;
	/**
	 * Type 3 leads saveDownload to the picture folder until setDownloadFileType changes it.
	 */
	private int downloadFileType = 3;

	@Override
	public void onCreate() {
		super.onCreate();
		// Connecting and reading block, so they run off the main thread, where Android refuses
		// network calls.
		new Thread(new Runnable() {
			public void run() {
				connect();
			}
		}, "MessageService-connect").start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	/** Opens the socket, announces it and reads the camera's replies until the socket closes. */
	private void connect() {
		String host = System.getProperty("device.host", "192.168.99.1");
		int port = Integer.getInteger("device.port", 8888);
		Socket s = new Socket();
		BufferedReader in;
		try {
			// Gives up after 3000 ms; the failure is only logged and no broadcast goes out.
			s.connect(new InetSocketAddress(host, port), 3000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// out and socket are published together under the lock, so send sees both or neither.
			synchronized (this) {
				out = s.getOutputStream();
				socket = s;
			}
		} catch (IOException e) {
			Log.d(TAG, "connect failed: " + e);
			closeQuietly(s);
			return;
		}
		sendBroadcast(new Intent("broadcast_socket_connect"));
		try {
			// readLine returns null when the camera closes its side; close or reconnect from here
			// ends the loop with an IOException instead.
			for (String line; (line = in.readLine()) != null;) {
				onReply(line);
			}
		} catch (IOException e) {
			Log.d(TAG, "read ended: " + e);
		}
		// Cleared only if still this socket, since a reconnect may already have put a newer one in
		// place.
		synchronized (this) {
			if (socket == s) {
				socket = null;
			}
		}
		closeQuietly(s);
	}

	private void onReply(String line) {
		JSONObject reply;
		try {
			reply = new JSONObject(line);
		} catch (JSONException e) {
			Log.d(TAG, "not a reply: " + line);
			return;
		}
		// A reply without cmd reads as 0, which maps to no action, so it is dropped.
		int id = reply.optInt("cmd");
		String action = ACTIONS.get(id);
		if (action == null) {
			return;
		}
		// Stored before the broadcast so receivers read the new Const.Current_version.
		if (id == DeviceCommand.GET_IQ_VERSION && reply.has("version")) {
			Const.Current_version = reply.optInt("version");
		} else if (id == DeviceCommand.DOWNLOAD_FILE && reply.has("data")) {
			// Saved before the broadcast, so the file exists when receivers react; the base64 text
			// still goes along as a String extra.
			saveDownload(Base64.decode(reply.optString("data"), Base64.DEFAULT));
		}
		Intent intent = new Intent(action);
		for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = reply.opt(key);
			// bitrate goes out as a long and every other number as an int, so a fractional value
			// such as 2.5 arrives as 2.
			if (key.equals("bitrate") && value instanceof Number) {
				intent.putExtra(key, ((Number) value).longValue());
			} else if (value instanceof Number) {
				intent.putExtra(key, ((Number) value).intValue());
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				String[] items = new String[array.length()];
				for (int i = 0; i < items.length; i++) {
					items[i] = array.optString(i);
				}
				intent.putExtra(key, items);
			} else if (value instanceof String) {
				intent.putExtra(key, (String) value);
			}
		}
		sendBroadcast(intent);
	}

	/** Writes a downloaded file where setDownloadFile and setDownloadFileType say. */
	private void saveDownload(byte[] data) {
		File dir;
		// A full file goes to download_path; otherwise type 4 goes to the record folder, 7 to
		// protect and any other type to picture.
		if (downloadFullFile) {
			dir = new File(Const.download_path);
		} else if (downloadFileType == 4) {
			dir = new File(RECORD_THUMBNAILPICTURE_TEMP);
		} else if (downloadFileType == 7) {
			dir = new File(PROTECT_THUMBNAILPICTURE_TEMP);
		} else {
			dir = new File(PIC_THUMBNAILPICTURE_TEMP);
		}
		dir.mkdirs();
		try {
			// An existing file of the same name is overwritten.
			FileOutputStream file = new FileOutputStream(new File(dir, downloadFile));
			try {
				file.write(data);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "download not saved: " + e);
		}
	}

	/** Writes one command line; false when not connected or the write fails. */
	public synchronized boolean send(String command) {
		// Both are checked because close clears them together under this same lock.
		if (socket == null || out == null) {
			return false;
		}
		try {
			// The newline ends the command, as the camera reads one JSON object a line.
			out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "send failed: " + e);
			return false;
		}
	}

	public boolean isSocketAlive() {
		Socket s = socket;
		// A socket counts as alive once connected and until closed, whether or not the camera
		// still answers.
		return s != null && s.isConnected() && !s.isClosed();
	}

	/** Closes the socket and connects again off the calling thread. */
	public void reconnect(final int reason) {
		Log.d(TAG, "reconnect " + reason);
		// Closing makes the old read loop fail and leave; its cleanup does not touch the socket
		// the new connect sets.
		close();
		new Thread(new Runnable() {
			public void run() {
				connect();
			}
		}, "MessageService-reconnect").start();
	}

	public void close() {
		Socket s;
		// Taken and cleared under the lock, so send cannot write on a stream being closed.
		synchronized (this) {
			s = socket;
			socket = null;
			out = null;
		}
		closeQuietly(s);
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e);
			}
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** The name the next DownloadFile reply is saved under; a thumbnail unless fullFile. */
	public void setDownloadFile(String name, boolean fullFile) {
		downloadFile = name;
		downloadFullFile = fullFile;
	}

	/** 3 picture, 4 record, 7 protect: the temp folder of the next download. */
	public void setDownloadFileType(int type) {
		downloadFileType = type;
	}
}
