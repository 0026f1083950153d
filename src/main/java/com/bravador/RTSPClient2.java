/*
 * Plays RTSP video from a device at a fixed address through a native client, either live or as
 * playback of a recorded file named in the intent extras. Requests go to the device through a
 * bound MessageService. A BROADCAST_STREAM_VIDEO broadcast with status 70144, or startPlayback
 * when Const.Current_version is 1, starts ConnectThread, which sets up the session, plays it and
 * runs the native event loop. The native side calls show and audioCallback for each frame. In
 * playback, show filters video frames into SyncThread, which buffers them and then paces them into
 * PlayerUtil. Static fields carry state between these callbacks, the threads and the activity, so
 * onStart resets them.
 */
package com.bravador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.VideoCodec.AacDecode;
import com.component.DualTextureView;
import com.dash.Const;
import com.device.DeviceCommand;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.tordenia.wifiavhd.R;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class RTSPClient2 extends Activity
{

	static
	{

		// Runs once when the class is initialised, before any instance exists, so every native
		// method declared at the end of the class can be bound.
		System.loadLibrary("SonixLive2");
	}

	/**
	 * Host part of every RTSP address built here: the default path in strVideoPath, the playback
	 * path in startPlayback and the path built from the stream broadcast.
	 */
	private static final String URL = "192.168.99.1";

	/**
	 * Period in ms of the watchdog in openCheckReceiveTimer, which restarts the stream on each run
	 * that finds no frame since the previous run.
	 */
	private static final int CHECK_RECEIVE_TIME = 10000; // 無資料時間
	/**
	 * Codes for messageHandler only. 102 also appears as MSG_DISMISS_CONNECT_DIALOG, but that
	 * value travels inside the Result bundle of mHandler messages, so the two never meet.
	 */
	private static final int MESSAGE_UPDATE_UI = 102;
	private static final int MESSAGE_START_FPS_THREAD = 103;
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";// 原因
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";// Home
	/**
	 * Set by CreateMessageHandler in onCreate; StartConnectThread hands it to ConnectThread, so it
	 * must exist before any connection attempt.
	 */
	private static Handler mHandler = null;

	private static boolean isFirst = true;
	/**
	 * Static so the static callback show can test it. onStart sets it from the intent and
	 * onDestroy clears it.
	 */
	private static boolean isPlayback = false;
	/**
	 * Intent extra "type"; it goes into the playback RTSP path and into the StreamVideo command.
	 */
	private static int gl_plyabackType = 0;
	private static boolean isShowResolution = true;

	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;
	private static String gl_mask = "";

	static AudioThread gl_audioThread;
	static PlayerUtil gl_PlayerUtil;
	/**
	 * Frames seen by show since getFpsInfo last read it; that thread shows the count and zeroes it
	 * once a second in live mode.
	 */
	private static int frameCount = 0;
	static MessageHandler messageHandler = new MessageHandler();

	private static final Lock onscreenLock = new ReentrantLock();

	/**
	 * Width chosen when show creates the player (1280 or 1920) and reset to 0 in onStart;
	 * getFpsInfo shows the live count only for 640 or 1280.
	 */
	private static int gl_width = 0;

	/**
	 * Moves work from timers, native callbacks and SyncThread onto the looper thread this handler
	 * was built on.
	 */
	static Handler uiHandler = new Handler();

	private static boolean gl_isfirstSetResolution = true;
	private static boolean gl_isFirstStartStream = true;

	/**
	 * Set by show when the end marker arrives and cleared by the next ordinary frame. While it is
	 * set, setWaitIFlag turns off waiting, and the queue-empty broadcast may step the seek bar to
	 * its end.
	 */
	static boolean gl_getEndFlag = false;
	public static final int MSG_TYPE_RESULT = 1;
	private static int CURR_RESOLUTION = 0;

	/**
	 * Set by show on incoming frames and read and cleared by the watchdog task. Both sides take
	 * lock because they run on different threads.
	 */
	private static boolean isGetData = false;
	static Lock lock = new ReentrantLock();

	static Lock Vgalock = new ReentrantLock();
	private static final Lock audioDecodeLock = new ReentrantLock();

	/**
	 * Set in onStop and cleared in onStart; while it is set, show still counts frames but queues
	 * none.
	 */
	private static boolean gl_isStopGetVideo = false;
	private static String strFPS = "";
	private static String strResolution = "";
	static SyncThread mSyncThread;

	static int gl_framecount = 0;

	LinearLayout Llayout_preview;

	static Activity mActivity = null;
	/**
	 * Result codes that ConnectThread sends in the Result bundle entry and ProcessResult handles;
	 * -1 means the setup attempt failed.
	 */
	final int MSG_PROGRAM_EXIT = -1;
	final int MSG_SHOW_CONNECT_DIALOG = 101;
	final int MSG_DISMISS_CONNECT_DIALOG = 102;

	private TextureView mTexture_l;
	private TextureView mTexture_r;

	/**
	 * Created when each TextureView's SurfaceTexture becomes available and null until then; show
	 * passes both to the player it creates.
	 */
	private static Surface mSurface_l;
	private static Surface mSurface_r;

	private static DualTextureView dual;

	static FileOutputStream output = null;
	static int testCount = 0;

	static Timer t_video = null;
	static Timer t_audio = null;

	/**
	 * True until show keeps the first frame of a session; that frame creates the player and starts
	 * SyncThread. onStop sets it back, so the next session does the same.
	 */
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;
	static BlockingQueue<FrameObject> video_Queue = new ArrayBlockingQueue<FrameObject>(10000);
	static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);
	/**
	 * _drop starts true, so show discards frames until an SPS arrives; onStart restores these
	 * values for every session.
	 */
	static int _pic = 0;
	static int _poc = 0;
	static boolean _drop = true;

	/**
	 * 4 when the SPS matches the byte pattern checked in show, otherwise 0; it picks the player
	 * configuration and width when the player is made.
	 */
	static int gl_int_resolution = 0;
	static long preTime = 0; // Video
	static long preAudioTime = 0; // Audio

	/**
	 * Handles messages on the looper it was built with. MESSAGE_UPDATE_UI, sent each second by the
	 * FPS timer, shows the player's FPS in playback only; MESSAGE_START_FPS_THREAD is accepted and
	 * ignored.
	 */
	static class MessageHandler extends Handler
	{

		private MessageHandler()
		{
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_START_FPS_THREAD:
				break;
			case MESSAGE_UPDATE_UI:
				if (isPlayback)
				{
					if (gl_PlayerUtil != null)
					{
						int tmpFps = gl_PlayerUtil.getFps();
						fps_text.setText(strFPS + " " + tmpFps);
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Builds the views, starts MessageService in live mode, binds to it and registers both
	 * receivers; onDestroy undoes each of these. isPlayback here still holds its static value,
	 * because onStart reads the intent only later, and onDestroy resets it to false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview1);
		gl_isHomekeyPress = false;
		gl_isfirstSetResolution = true;
		gl_framecount = 0;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		if (!isPlayback)
		{
			serviceIntent = new Intent(this, MessageService.class);
			startService(serviceIntent);
		}
		// Must come before any connection attempt, because ConnectThread posts its results to
		// mHandler.
		CreateMessageHandler();
		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);

		// init finds every view and sets prefs; the orientation check below and onStart both
		// depend on those fields.
		init(1);
		doBind();

		// 檢查手機螢幕轉向
		if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90 || getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)
		{ // 旋轉手機
			preview_title.setVisibility(View.GONE);
		}
		else
			preview_title.setVisibility(View.VISIBLE);

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(this);

		gl_isFirstStartActivity = true;

		// Each action is registered with its own call on the same receiver object; the single
		// unregisterReceiver in onDestroy removes all of them.
		registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_BATTERY_STATUS"));
		registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_TAKE_PICTURE"));
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
		registerReceiver(receiver, new IntentFilter("android.intent.action.SCREEN_OFF"));

		registerReceiver(playerUtilReceiver, new IntentFilter("BROADCAST_RENEW_SEEKBAR"));
		registerReceiver(playerUtilReceiver, new IntentFilter("BROADCAST_VIDEO_QUEUE_EMPTY"));
	}

	static Timer checkReceiveDataTimer; // timer for check there are data
										// received yet.
	static Timer gl_FpsTimer;

	/**
	 * Static so the watchdog task can stop its own timer. When no timer exists it only clears the
	 * field.
	 */
	private static void closeCheckReceiveTimer()
	{
		if (checkReceiveDataTimer != null)
			checkReceiveDataTimer.cancel();
		checkReceiveDataTimer = null;
	}

	/**
	 * Watchdog used only in playback. If show set isGetData since the last check, the flag is
	 * cleared and the timer ends. Otherwise the native stream is torn down and connect runs again
	 * on the UI thread, with gl_isFirstStartActivity false so that connect resends the playback
	 * command.
	 */
	private void openCheckReceiveTimer()
	{
		if (checkReceiveDataTimer == null)
		{
			checkReceiveDataTimer = new Timer();
		}
		TimerTask tTask;
		tTask = new TimerTask() {

			@Override
			public void run()
			{
				// isGetData is read and cleared under lock, the same lock show takes to set it.
				lock.lock();
				boolean tmp = isGetData;
				if (tmp == true)
				{
					isGetData = false;
					lock.unlock();
					closeCheckReceiveTimer();
				}
				else
				{
					lock.unlock();
					// The restart runs on the UI thread because it shows a dialog and connect
					// reads Wi-Fi state. It also holds that thread for the 200 ms sleep in
					// stopJniLive.
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run()
						{
							// no data received yet: restart the stream
							stopJniLive();

							final ProgressDialog progressDialog = new ProgressDialog(RTSPClient2.this);
							progressDialog.setMessage(getString(R.string.initializing));
							progressDialog.setIndeterminate(false);
							progressDialog.setCancelable(false);
							progressDialog.setProgressNumberFormat(null);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();

							gl_isFirstStartActivity = false;
							connect();

							progressDialog.dismiss();
						}
					}, 20);
				}
			}
		};
		// The first check runs after 15000 ms, then one runs every 10000 ms. For example, if no
		// frames arrive at all, the stream restarts at 15 s, again at 25 s, and so on; the first
		// check that finds data stops the timer.
		checkReceiveDataTimer.schedule(tTask, 1000 * 15, CHECK_RECEIVE_TIME);
	}

	private void closeFpsTimer()
	{
		if (gl_FpsTimer != null)
			gl_FpsTimer.cancel();

		gl_FpsTimer = null;
	}

	/**
	 * Only one timer is created: while gl_FpsTimer is set, further calls do nothing. After 200 ms,
	 * and then every second, it asks messageHandler to refresh the FPS text, but only once a
	 * player exists.
	 */
	private static void openFpsTimer()
	{
		if (gl_FpsTimer == null)
		{
			gl_FpsTimer = new Timer();
			TimerTask tTask;
			tTask = new TimerTask() {

				@Override
				public void run()
				{
					uiHandler.post(new Runnable() {

						@Override
						public void run()
						{
						}
					});
					if (gl_PlayerUtil != null)
					{
						Message msg = messageHandler.obtainMessage(MESSAGE_UPDATE_UI);
						messageHandler.sendMessage(msg);
					}
				}
			};
			gl_FpsTimer.schedule(tTask, 200, 1000);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private boolean gl_isSeeking = false;

	/**
	 * Sets up one streaming session: resets the frame filter and sync state, creates the threads
	 * and the audio track, reads the mode and file from the intent, then calls connect. The
	 * matching teardown is in onStop. SyncThread must be created before AudioThread, whose
	 * constructor clears SyncThread's audio queue.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		mActivity = this;
		AacDecode.audioDecodeInit();
		gl_getEndFlag = false;
		gl_isSeeking = false;
		// The loading overlay consumes touches until SyncThread, a seek or the end marker hides
		// it.
		rl_loading.setVisibility(View.VISIBLE);

		mSyncThread = new SyncThread(30);

		gl_audioThread = new AudioThread(24);

		_pic = 0;
		_poc = 0;
		_drop = true;

		isGetData = false;

		setAudioTrack();

		gl_audioThread.start();

		openFpsTimer();

		final ProgressDialog progressDialog = new ProgressDialog(RTSPClient2.this);
		progressDialog.setMessage(getString(R.string.initializing));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		gl_width = 0;
		// Cleared so that the first frame show keeps builds a fresh player for this session.
		gl_PlayerUtil = null;

		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);

		title_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Paired with releaseWakeLock at the start of onStop.
		acquireWakeLock();

		try
		{

			isPlayback = getIntent().getBooleanExtra("isPlayback", false);
			playbackFile = getIntent().getStringExtra("playbackFile");
			gl_plyabackType = getIntent().getIntExtra("type", 0);

		}
		catch (Exception e)
		{

		}

		if (isPlayback)
		{
			top_layout.setVisibility(View.GONE);
			bot_layout.setVisibility(View.GONE);
			title_icon.setVisibility(View.VISIBLE);
		}
		else
		{
			seekBar.setVisibility(View.VISIBLE);
			title_icon.setVisibility(View.GONE);
			top_layout.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}

		if (video_Queue != null)
			video_Queue.clear();

		gl_isStopGetVideo = false;
		isShowResolution = true;

		fps_text = (TextView) findViewById(R.id.fps_text);
		resolution_text = (TextView) findViewById(R.id.resolution_text);

		try
		{
			isPlayback = getIntent().getBooleanExtra("isPlayback", false);
		}
		catch (Exception e)
		{

		}

		prefs.getString("DEVICE_SSID", "");

		// Cleared before connect, because openProgressDialog, startPlayback and the stream and
		// scan branches of the receiver do nothing while isPause is true.
		isPause = false;

		gL__current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"", "");
		gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		connect();

		// Only playback gets the no-data watchdog.
		if (isPlayback)
			openCheckReceiveTimer();

		// The 100 ms sleep holds the UI thread so that the initializing dialog stays up at least
		// that long before it is dismissed.
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		progressDialog.dismiss();
	}

	/**
	 * With Const.Current_version 1 it starts RTSP directly. Otherwise it sends the StreamVideo
	 * command for playbackFile on a new thread, off the UI thread. If the send fails, it
	 * reconnects the socket and closes the dialog with a toast on the UI thread.
	 */
	private void sendCmdToDevice()
	{

		if (Const.Current_version == 1)
		{

			startPlayback();

		}
		else
		{
			Thread deviceCmdThread = new Thread() {
				public void run()
				{
					boolean ret = service.send(cmd.StreamVideo(playbackFile, 0, gl_plyabackType).toString());

					if (ret != true)
					{
						// Reconnect the socket
						service.reconnect(10);

						RTSPClient2.this.runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								closeProgressDialog();

								Toast.makeText(RTSPClient2.this, getString(R.string.send_command_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			deviceCmdThread.start();
		}
	}

	/**
	 * Called from onStart and the watchdog. With Wi-Fi up, live mode asks for the stream again
	 * only after the first start. If the socket is down it reconnects and sets
	 * gl_isFirstStartActivity, so the socket-connect broadcast sends the request. Playback resends
	 * after the first start too (the watchdog's restart), and after Home or screen off. Without
	 * Wi-Fi it scans for the device network.
	 */
	private void connect()
	{
		// The native client is reinitialised on every call, before any request is sent.
		initLive();

		gL__current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"", "");
		gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

		ConnectivityManager connManager = (ConnectivityManager) RTSPClient2.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected())
		{
			prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "WIFIAV-HD_");

			if (!isPlayback)
			{ // Live

				if (!gl_isFirstStartActivity)
				{
					if (service.isSocketAlive())
					{
						service.send(cmd.StreamVideo("", 1, -1).toString());
					}
					else
					{
						service.reconnect(10);

						gl_isFirstStartActivity = true;
					}
				}

			}
			else
			{ // Playback
				if (gl_isHomekeyPress || !gl_isFirstStartActivity)
				{ // back after the home key or screen off, or restarted
					sendCmdToDevice();
				}
			}
		}
		else
			scan();

	}

	private void sendRTSPCMD()
	{
		rtspCount = 0;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run()
			{
				while (rtspCount < 30)
				{
					if (service != null)
					{
						if (service.isSocketAlive())
						{
							service.send(cmd.StreamVideo("", 1, -1, gl_mask).toString());
							break;
						}
						else
						{
							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							rtspCount += 1;
						}
					}
					else
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						rtspCount += 1;
					}
				}
			}
		});

		t.start();
	}

	/**
	 * Tears down the session in order. It stops the player and sets gl_isStopGetVideo so show
	 * queues nothing, asks the device to finish (version 0 only), stops the native client, waits
	 * 200 ms and tears down RTSP. Then it stops SyncThread and AudioThread, frees native audio and
	 * the track, and ends ConnectThread. Setting gl_isFirstStartActivity to false makes the next
	 * connect resend the request.
	 */
	@Override
	protected void onStop()
	{
		releaseWakeLock();

		if (gl_PlayerUtil != null)
			gl_PlayerUtil.videoStop();

		gl_isFirstStartActivity = false;

		gl_isStopGetVideo = true;
		closeCheckReceiveTimer();

		gl_isfirstSetResolution = true;
		gl_isFirstStartStream = true;

		isPause = true;

		boolean ret = true;
		if (service != null && Const.Current_version == 0)
			ret = service.send(cmd.StreamVideoFinish(playbackFile).toString());

		stopLive();

		// The toast reports only the finish command's result; the teardown below continues either
		// way.
		if (!ret)
		{
			RTSPClient2.this.runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					Toast.makeText(RTSPClient2.this, getString(R.string.send_command_fail),
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// mIsConnection is set by ConnectThread only after playLive, so tearDown runs only for a
		// session that was actually played.
		if (mIsConnection)
		{
			tearDown();
			mIsConnection = false;
		}

		if (mSyncThread != null)
		{
			mSyncThread.stopPlay();
			WaitForThreadStop(mSyncThread);
			mSyncThread = null;
		}
		if (gl_audioThread.isAudioThreadRun())
		{
			gl_audioThread.stopPlay();
			WaitForThreadStop(gl_audioThread);
		}
		audioDeAlloc();

		releaseAudioTrack();

		StopConnectThread();

		System.gc();

		// Lets the first kept frame of the next session create the player and start the new
		// SyncThread that onStart builds; a Thread object can be started only once.
		bVideoQueueFirst = true;
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Only the native part of onStop: it stops and tears down the RTSP session without touching
	 * threads, queues or the player, for the watchdog's restart.
	 */
	private void stopJniLive()
	{
		stopLive();

		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (mIsConnection)
		{
			tearDown();
			mIsConnection = false;
		}
	}

	/**
	 * Releases what onCreate and the sessions left behind: the FPS timer, the player and its
	 * queue, the service binding and the started service, both receivers, and the heartbeat
	 * thread.
	 */
	@Override
	protected void onDestroy()
	{

		super.onDestroy();

		closeFpsTimer();

		if (gl_PlayerUtil != null)
		{
			gl_PlayerUtil.clearVideoQueue(1);

			gl_PlayerUtil.videoRelease();

			gl_PlayerUtil = null;
		}

		gl_isHomekeyPress = false;

		if (t_video != null)
		{
			t_video.cancel();
			t_video = null;
		}

		if (t_audio != null)
		{
			t_audio.cancel();
			t_audio = null;
		}

		closeProgressDialog();

		isPlayback = false;

		doUnbind();

		// doUnbind has just cleared isBinded, so the heartbeat loop can end by itself;
		// WaitForThreadStop forces the issue after about 40 ms otherwise.
		if (t_connect != null)
		{
			WaitForThreadStop(t_connect);
			t_connect = null;
		}

		unregisterReceiver(playerUtilReceiver);
		unregisterReceiver(receiver);
		if (serviceIntent != null)
			stopService(serviceIntent);
	}

	// back key: in live view press twice within 2 seconds to exit,
	// in playback leave at once
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			closeProgressDialog();

			if (!isPlayback)
			{
				// For example, a press at t=0 shows the hint, a second press at t=1500 ms
				// finishes, and a press at t=2500 ms instead shows the hint again and restarts the
				// window.
				if (System.currentTimeMillis() - exitTime > 2000)
				{
					exitTime = System.currentTimeMillis();
					Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
				}
				else
					finish();
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Hides both bars; it is called on a tap on the video and on rotation. onStart makes them
	 * visible again in live mode.
	 */
	private void barDisplay()
	{

		top_layout.setVisibility(View.GONE);
		bot_layout.setVisibility(View.GONE);
	}

	/**
	 * Lays the view out again for the new orientation. Portrait gets a full-width 16:9 box and
	 * landscape the full screen; in dual mode the gap slider goes back to 0. For example, a 1080
	 * px wide portrait screen gives a 1080x607 box, and in dual mode two 540x303 images.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		isShowClick = false;
		barDisplay();

		RelativeLayout.LayoutParams para;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		if (dualState)
		{
			dual.setPaddingMeddle(0);
			sk_dual.setProgress(0);
		}

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			para = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
			preview_title.setVisibility(View.VISIBLE);
		}
		else
		{
			preview_title.setVisibility(View.GONE);
			para = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayHeight);
		}

		if (dualState)
			dual.setImageSize(mDisplayWidth / 2, mDisplayWidth / 2 * 9 / 16);
		else
			dual.setImageSize(mDisplayWidth, (mDisplayWidth / 16) * 9);

		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		Llayout_preview.setLayoutParams(para);
		seekBarLayoutSetting();
	}

	/**
	 * Finds and wires every view, sets the starting single or dual layout from dualState, and
	 * derives the playback length from the title. It must run before onStart, which uses the
	 * fields it sets.
	 */
	private void init(int ori_config)
	{
		sk_dual = (SeekBar) findViewById(R.id.sk_dual);
		sk_dual.setMax(SEEKBAR_MAX_VALUE);
		sk_dual.bringToFront();
		// The slider value is the gap between the two halves; each image shrinks by that amount
		// and keeps 16:9. For example, width 1080 with progress 40 gives images 500 wide and
		// 500/16*9 = 279 high.
		sk_dual.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				dual.setPaddingMeddle(seekBar.getProgress());
				dual.setImageSize((mDisplayWidth / 2) - seekBar.getProgress(), ((mDisplayWidth / 2) - seekBar.getProgress()) / 16 * 9);
			}
		});
		ll_dual = (LinearLayout) findViewById(R.id.ll_dual);
		time_layout = (RelativeLayout) findViewById(R.id.time_layout);
		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);
		Button seek = (Button) findViewById(R.id.seek);
		seek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Clears SyncThread's queues, then seeks the native client with the fixed
				// arguments 240 and 60; mSyncThread exists only after onStart.
				mSyncThread.resetState();
				rtspSeek(240, 60);

			}
		});
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		// Consuming every touch lets the overlay block the controls beneath it while loading.
		rl_loading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		rl_loading.bringToFront();
		preview_title = findViewById(R.id.preview_title);
		title_text = (TextView) findViewById(R.id.title_text);
		try
		{
			title_text.setText(getIntent().getStringExtra("playbackFile"));
		}
		catch (Exception e)
		{
			title_text.setText("");
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
		prefs.getString("DEVICE_SSID", "");

		title_icon = (ImageView) findViewById(R.id.title_icon);
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_preview);
		Llayout_preview = (LinearLayout) findViewById(R.id.Llayout_preview);

		dual = (DualTextureView) findViewById(R.id.dual);
		mTexture_l = dual.getViewLeft();
		mTexture_l.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface)
			{
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
			{
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
			{
				return false;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
			{
				// Kept in a static field so that show can pass it to the player it creates on the
				// first kept frame.
				mSurface_l = new Surface(surface);
			}
		});
		mTexture_r = dual.getViewRight();
		mTexture_r.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface)
			{
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
			{
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
			{
				return false;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
			{
				mSurface_r = new Surface(surface);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDisplayWidth = metrics.widthPixels;
		mDisplayHeight = metrics.heightPixels;

		btn_dual = (Button) findViewById(R.id.btn_dual);
		dual.setDualView(dualState);

		if (dualState)
		{
			// Two 16:9 halves side by side: full width by width*9/32, for example 1080 x 303.
			RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 32);
			para2.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(para2);
			sk_dual.setVisibility(View.VISIBLE);
			dual.setImageSize(mDisplayWidth / 2, mDisplayWidth / 2 * 9 / 16);
		}
		else
		{
			dual.setImageSize(mDisplayWidth, (mDisplayWidth * 9) / 16);
			sk_dual.setVisibility(View.GONE);
			RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
			para2.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(para2);
		}

		// Init the seek bar; the total time is the last "_" part of the file name.
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// The name ends in "_<seconds>", optionally followed by .avi or .mp4. For example,
		// "clip_120.mp4" gives 120, shown as 00:02:00. A name without it (none in live mode)
		// gives 0.
		String filename = title_text.getText().toString();
		if (filename.contains("avi"))
		{
			filename = filename.replace(".avi", "");
		}
		else if (filename.contains("mp4"))
		{
			filename = filename.replace(".mp4", "");
		}
		String tmpStringname[] = filename.split("_");
		String seconds = tmpStringname[tmpStringname.length - 1];
		int total_Sec = seconds.matches("\\d+") ? Integer.parseInt(seconds) : 0; // second
		// Provisional: ConnectThread replaces this text and the seek bar maximum with the length
		// reported by the native session.
		total_time.setText(intToDate(total_Sec));

		seekBar.setProgress(0);
		seekBar.setEnabled(true);
		// Register the seekbar listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

				// if seekbar at end flag.
				if (seekBar.getProgress() == SEEKBAR_MAX_VALUE)
					gl_getEndFlag = false;

				rl_loading.setVisibility(View.VISIBLE);

				stopLive();
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				mSyncThread.resetState();
				mSyncThread.setWaitIFlag(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run()
					{
						rtspSeek(seekPosition, 0);
						RTSPClient2.this.runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								now_time.setText(intToDate(seekPosition) + "/");
							}
						});

						runEventLoopLive2();
					}
				});
				t.start();
				// The seek bar resumes its per-broadcast advance in renewCurrentTime.
				gl_isSeeking = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				gl_isSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Treated as seconds by intToDate and read later by the seek thread.
				seekPosition = progress;
			}
		}); // end set onseekbarchange listener

		if (dualState)
			btn_dual.setBackgroundResource(R.drawable.ic_single);
		else
			btn_dual.setBackgroundResource(R.drawable.ic_dual);
		// Toggles between one full-width image and two half-width ones; the gap slider is shown
		// only in dual mode and starts at 0 there.
		btn_dual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

				dualState = !dualState;
				if (dualState)
					btn_dual.setBackgroundResource(R.drawable.ic_single);
				else
					btn_dual.setBackgroundResource(R.drawable.ic_dual);

				dual.setDualView(dualState);

				if (dual.getDualView())
				{

					sk_dual.setVisibility(View.VISIBLE);
				}
				else
				{

					sk_dual.setVisibility(View.GONE);

				}

				if (dualState)
				{

					dual.setPaddingMeddle(0);
					sk_dual.setProgress(0);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mDisplayWidth = dm.widthPixels;
					mDisplayHeight = dm.heightPixels;

					RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 32);
					para2.addRule(RelativeLayout.CENTER_IN_PARENT);

					dual.setImageSize(mDisplayWidth / 2 - SEEKBAR_MAX_VALUE / 2,
							(mDisplayWidth / 2 - SEEKBAR_MAX_VALUE / 2) / 16 * 9);
					dual.setImageSize(mDisplayWidth / 2, mDisplayWidth / 2 / 16 * 9);
					if (Llayout_preview != null)
						Llayout_preview.setLayoutParams(para2);
				}
				else
				{
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mDisplayWidth = dm.widthPixels;
					mDisplayHeight = dm.heightPixels;

					RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, (mDisplayWidth * 9) / 16);
					para2.addRule(RelativeLayout.CENTER_IN_PARENT);
					dual.setImageSize(mDisplayWidth, (mDisplayWidth * 9) / 16);
					if (Llayout_preview != null)
						Llayout_preview.setLayoutParams(para2);
				}
			}

		});

		resolution_text = (TextView) findViewById(R.id.resolution_text); // resolution
		resolution_text.setText("         ");
		fps_text = (TextView) findViewById(R.id.fps_text); // fps
		fps_text.setText(getString(R.string.fps));
		dual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				barDisplay();
			}
		});

		mIsConnection = false;

		battery_status = (ImageView) findViewById(R.id.battery_status);
		top_layout = (RelativeLayout) findViewById(R.id.top_layout);
		bot_layout = (LinearLayout) findViewById(R.id.bot_layout);

		top_layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{

				return true;
			}
		});

		seekBarLayoutSetting();

	}

	/**
	 * BROADCAST_RENEW_SEEKBAR advances the shown position by one second each time it arrives.
	 */
	BroadcastReceiver playerUtilReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("BROADCAST_RENEW_SEEKBAR"))
			{
				renewCurrentTime();

			}
			else if (action.equals("BROADCAST_VIDEO_QUEUE_EMPTY"))
			{
				int tmpPosotion = seekBar.getProgress();
				// Fills in the last second at the end of a file. This happens only after the end
				// marker, with the bar one below its maximum and SyncThread holding 3 frames or
				// fewer. For example, maximum 120 and progress 119 become 120, shown as 00:02:00/.
				if (gl_getEndFlag && tmpPosotion == SEEKBAR_MAX_VALUE - 1 && mSyncThread.getVideoSize() <= 3)
				{
					tmpPosotion += 1;
					seekBar.setProgress(tmpPosotion);
					now_time.setText(intToDate(tmpPosotion) + "/");
				}

			}

		}
	};

	/**
	 * True from a successful ConnectThread until tearDown in onStop or stopJniLive, or until
	 * ProcessResult handles a failure; while it is true, no second ConnectThread starts for the
	 * session.
	 */
	private boolean mIsConnection = false;

	/**
	 * With Wi-Fi off, only an alert is shown. Otherwise a scan starts, and isScan lets the
	 * scan-results branch of receiver act on the next result once.
	 */
	private void scan()
	{
		if (!wifiManager.isWifiEnabled())
		{
			openAlertDialog(getString(R.string.device_scan_failure),
					getString(R.string.please_open_wifi));
		}
		else
		{
			wifiManager.startScan();

			isScan = true;
			openProgressDialog(getString(R.string.scan_wifi), getString(R.string.please_wait));
		}
	}

	/**
	 * Formats seconds as HH:MM:SS with two-digit fields; for example, 3725 gives 01:02:05. Hours
	 * of 100 or more print with three digits.
	 */
	private String intToDate(int second)
	{
		String hours = "00";
		String minute = "00";

		if (second >= 3600)
		{
			int t = second / 3600;
			hours = String.format("%02d", t);
			second = second % 3600;
		}

		if (second >= 60)
		{
			int t = second / 60;
			minute = String.format("%02d", t);
			second = second % 60;

		}

		return hours + ":" + minute + ":" + String.format("%02d", second);
	}

	// Create a message handler
	public void CreateMessageHandler()
	{
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// Only MSG_TYPE_RESULT messages reach ProcessResult; any other code falls through
				// the switch.
				switch (msg.what)
				{
				case MSG_TYPE_RESULT:
					int iResult = msg.getData().getInt("Result");
					ProcessResult(iResult);
					break;
				}
			}
		};
	}

	/**
	 * While the user drags (gl_isSeeking), the bar is not advanced, so the thumb stays under the
	 * finger; the label shows the current progress either way. For example, 59 moves to 60 and
	 * shows 00:01:00/.
	 */
	private void renewCurrentTime()
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				if (seekBar != null)
				{
					int seekPosition = seekBar.getProgress();

					if (gl_isSeeking == false)
					{
						seekPosition += 1;
						seekBar.setProgress(seekPosition);
					}

					if (now_time != null)
					{
						now_time.setText(intToDate(seekPosition) + "/");
					}
				}
			}
		});
	}

	public void startPlayback()
	{

		if (!isPause)
		{

			getFpsInfo();

			strVideoPath = "rtsp://" + URL + "/" + gl_plyabackType + "/" + playbackFile;

			if (!mIsConnection)
			{
				StartConnectThread();
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. conn's onServiceConnected then starts the
	 * heartbeat in live mode or sends the playback command.
	 */
	private void doBind()
	{
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind()
	{
		unbindService(conn);
		isBinded = false;
	}

	private Dialog dialog = null;

	/**
	 * OK also finishes the activity, so this dialog ends the screen.
	 */
	private void openRTSPFailDialog(String title, String message)
	{
		final CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);

		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);

		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);

		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});

		builder.show();
		builder.setCancelable(false);
	}

	private Handler h = new Handler();
	private boolean isScan = false;

	/**
	 * Same layout as openRTSPFailDialog, but OK only closes the dialog.
	 */
	private void openAlertDialog(String title, String message)
	{
		final CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);

		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);

		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);

		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.show();

	}

	private Thread t_connect = null;
	private boolean isPause = true;
	private boolean isBinded = false;
	private boolean isShowClick = true;
	int count_test = 0;

	// keeps the socket alive with a heartbeat while bound
	private void getConnectStatus()
	{
		// At most one heartbeat thread exists: a new one is made only when none is alive.
		if (t_connect == null || !t_connect.isAlive())
		{
			t_connect = new Thread()
			{
				public void run()
				{
					// Loops until doUnbind or a service disconnect clears isBinded.
					while (isBinded)
					{
						boolean ret = service.isSocketAlive();
						if (!ret)
						{
							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// Counts 500 ms sleeps while the socket is up, so a heartbeat goes out
							// every 40 x 500 ms = 20 s. While the socket is down, the loop polls
							// every 50 ms without counting.
							if (count_test == 40)
							{
								ret = service.send(cmd.getHeartBeatByte().toString());
								count_test = 0;
							}

							try
							{
								sleep(500);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							count_test++;
						}
					}

				}
			};
			t_connect.start();
		}
	}

	/**
	 * Once a second in live mode, it shows frameCount and zeroes it, which gives frames per
	 * second. For example, 25 frames from show in one second shows FPS 25. It runs until isBinded
	 * turns false.
	 */
	private void getFpsInfo()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				while (isBinded)
				{
					RTSPClient2.this.runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							if (!isPlayback)
							{
								if (fps_text != null && (gl_width == 640 || gl_width == 1280))
								{
									fps_text.setText(getString(R.string.fps) + " " + frameCount);
								}

								frameCount = 0;
							}
						}
					});
					try
					{
						sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	ProgressDialog pDialog;

	/**
	 * Closes any shown dialog first; after onStop, while isPause is set, no new one is shown.
	 */
	private void openProgressDialog(String title, String msg)
	{
		closeProgressDialog();

		if (!isPause)
		{
			pDialog = new ProgressDialog(RTSPClient2.this);
			pDialog.setTitle(title);
			pDialog.setMessage(msg);
			pDialog.setIndeterminate(true);
			pDialog.show();
		}
	}

	private void closeProgressDialog()
	{
		if (pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
	}

	/**
	 * Shows the loading dialog and starts a ConnectThread unless one is still alive; it always
	 * returns true.
	 */
	private boolean StartConnectThread()
	{
		openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));

		Thread t = new Thread()
		{
			public void run()
			{

				// wait for the service to be bound
				while (service == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				if (!isPlayback)
				{
				}

			}
		};
		t.start();

		// A fresh ConnectThread is built each time, because a finished Thread cannot be started
		// again.
		if (mConnectThread == null || !mConnectThread.isAlive())
		{
			mConnectThread = new ConnectThread(mHandler);
			mConnectThread.setRunning(true);
			mConnectThread.start();
		}

		return true;
	}

	private void StopConnectThread()
	{
		if (mConnectThread != null && mConnectThread.isAlive())
		{
			mConnectThread.setRunning(false);
			WaitForThreadStop(mConnectThread);
			mConnectThread = null;
		}
	}

	/**
	 * Interrupts t, then checks twice at 20 ms intervals; if t is still alive after about 40 ms,
	 * Thread.stop is called. Returns true when t ended or stop returned, and false if stop threw.
	 * On Android, Thread.stop throws UnsupportedOperationException.
	 */
	private boolean WaitForThreadStop(Thread t)
	{
		if (t == null)
			return true;

		t.interrupt();

		for (int waitCount = 0; waitCount < 2; waitCount++)
		{
			if (!t.isAlive())
				return true;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (t.isAlive())
		{
			try
			{
				t.stop();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Runs on the UI thread through mHandler, which onCreate created. -1 also clears
	 * mIsConnection, so a later attempt may start a new thread.
	 */
	private void ProcessResult(int iResult)
	{
		switch (iResult)
		{
		case MSG_PROGRAM_EXIT:
			mIsConnection = false;
			Toast.makeText(this, "RTSP Fail.", Toast.LENGTH_SHORT).show();
			break;
		case MSG_SHOW_CONNECT_DIALOG:
			openProgressDialog(getString(R.string.connecting4), getString(R.string.please_wait));
			break;
		case MSG_DISMISS_CONNECT_DIALOG:
			closeProgressDialog();
			break;
		default:
			break;
		}
	}

	private ConnectThread mConnectThread = null;

	/**
	 * Each loop pass posts the connect dialog and tries setupLive on strVideoPath. On success it
	 * calls subsessionLive, reads the length on the UI thread, calls playLive and dismisses the
	 * dialog. ConnectCount >= 1 ends the loop after the first failure, so it makes a single
	 * attempt. On success it sets mIsConnection and runs the native event loop on this thread; on
	 * failure it posts MSG_PROGRAM_EXIT.
	 */
	public class ConnectThread extends Thread
	{
		public final int MSG_TYPE_RESULT = 1;
		public final int MSG_TYPE_SHOW_IMAGE = 2;
		public final int MSG_TYPE_SHOW_MESSAGE = 3;
		public final int MSG_TYPE_ERROR_CODE = 4;

		public boolean bRunning = false;
		Handler mHandler = null;
		String strResult = null;
		int ConnectCount = 0;

		ConnectThread(Handler h)
		{
			mHandler = h;
		}

		public void setRunning(boolean bRun)
		{
			bRunning = bRun;
		}

		// Call back to UI thread
		public void PostErrorMessage(int iErrorCode)
		{
			Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
			Bundle b = new Bundle();
			b.putInt("ErrorCode", iErrorCode);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		// Call back to UI thread
		public void PostResultMessage(int iResult)
		{
			Message msg = mHandler.obtainMessage(MSG_TYPE_RESULT);
			Bundle b = new Bundle();
			b.putInt("Result", iResult);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		// Call back to UI thread with a text message
		public void PostResultMessage(String strMessage)
		{
			Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_MESSAGE);
			Bundle b = new Bundle();
			b.putString("Message", strMessage);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void run()
		{
			int iResult = 1;
			boolean bConnection = false;

			try
			{
				sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			while (bRunning)
			{
				ConnectCount++;

				// Call back to UI thread(Show Progress dialog)
				PostResultMessage(MSG_SHOW_CONNECT_DIALOG);
				if (strVideoPath != null && setupLive(strVideoPath) == 0)
				{ // Set up RTSP.
					subsessionLive(1200000);

					RTSPClient2.this.runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							// The length becomes both the seek bar maximum and SEEKBAR_MAX_VALUE,
							// which the end-of-file checks compare against.
							int videoLength = getRtspVideoLength();
							seekBar.setMax(videoLength);
							SEEKBAR_MAX_VALUE = videoLength;
							total_time.setText(intToDate(videoLength));
						}
					});

					playLive();
					bConnection = true;
					// Call back to UI thread(Dismiss Progress dialog)
					PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
					break;
				}
				else
				{
					// Call back to UI thread(Dismiss Progress dialog)
					PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
					if (ConnectCount >= 1)
						break;
				}

				try
				{
					sleep(300);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			if (bConnection)
			{ // Play success.
				// If another thread already marked the session as connected, this one returns
				// without running its own event loop.
				if (mIsConnection)
					return;

				mIsConnection = true;
				runEventLoopLive2();
			}
			else
			{
				iResult = MSG_PROGRAM_EXIT;
				PostResultMessage(iResult);
			}
			bRunning = false;
		}
	}

	// video frame callback from the native RTSP client
	public static void show(byte[] buffer, double timeStamp)
	{
		// An 8-byte buffer is a control message, not a frame. Only the SN marker is acted on, and
		// only once until a real frame clears gl_getEndFlag.
		if (buffer.length == 8)
		{
			// "SN" marks the end of the stream
			if (buffer[0] == 83 && buffer[1] == 78)
			{
				if (gl_getEndFlag == false)
				{
					gl_getEndFlag = true;
					uiHandler.post(new Runnable() {

						@Override
						public void run()
						{
							uiHandler.post(new Runnable() {

								@Override
								public void run()
								{
									rl_loading.setVisibility(View.GONE);
								}
							});

							if (mSyncThread != null)
							{
								if (mSyncThread.isSyncThreadRun())
								{
									// After the end marker, the buffering thresholds drop to 1
									// (24/24 and 90/90), so SyncThread plays out what is left
									// without waiting for a full buffer.
									mSyncThread.setCurrentAudioQueueSizeLimit(mSyncThread.AUDIO_SIZE / 24);
									mSyncThread.setCurrentVideoQueueSizeLimit(mSyncThread.VIDEO_SIZE / 90);
								}
							}
						}
					});
				}
			}
		}
		else
		{

			// Any real frame clears the end flag again.
			gl_getEndFlag = false;
			preTime = (long) timeStamp;
			gl_framecount += 1;
			frameCount += 1;

			// The counters above are updated before this check, so frames are still counted while
			// video is stopped.
			if (gl_isStopGetVideo)
			{
				return;
			}

			if (!isGetData)
			{
				lock.lock();
				isGetData = true;
				lock.unlock();
			}
			try
			{
				// Only playback frames are filtered and queued; live frames go no further than the
				// counters above.
				if (isPlayback)
				{

					if (buffer[4] == (byte) 0x67)
					{ // value = 103 (SPS, starts an I frame)
						if (buffer[0] == (byte) 0 && buffer[1] == (byte) 0 && buffer[2] == (byte) 0 && buffer[3] == (byte) 1
								&& buffer[4] == (byte) 103 && buffer[5] == (byte) 100 && buffer[6] == (byte) 64
								&& buffer[7] == (byte) 41 && buffer[8] == (byte) 172 && buffer[9] == (byte) 44
								&& buffer[10] == (byte) 168 && buffer[11] == (byte) 5 && buffer[12] == (byte) 0
								&& buffer[13] == (byte) 91 && buffer[14] == (byte) 144)
						{
							gl_int_resolution = 4;
						}
						else
						{
							gl_int_resolution = 0;
						}

						// An SPS restarts the counter at 2 and stops dropping. Following 0x41
						// frames must carry the counter in buffer[6] as 2, 4, 6 and so on, a byte
						// that wraps. A mismatch drops every frame until the next SPS.
						_pic = 2;
						_poc = 3;
						_drop = false;
					}
					else if (buffer[4] == (byte) 0x41)
					{
						if ((byte) _pic != buffer[6])
							_drop = true;

						_pic += 2;
					}
					else if (buffer[4] == (byte) 0x01)
					{
						// A 0x01 frame whose counter byte differs is discarded outright and,
						// unlike 0x41, does not advance _pic.
						if ((byte) _pic != buffer[6])
							return;
					}

					if (_drop)
					{
						Log.d("RTSPClient2", "Frame drop ");
					}
					else
					{

						FrameObject framObj = new FrameObject(buffer, (long) timeStamp);
						if (buffer[4] == (byte) 0x67)
						{
							framObj.setIFlag(true);

						}

						mSyncThread.putVideo(framObj);
						if (bVideoQueueFirst)
						{
							// first frame: create the player and start syncing

							if (gl_PlayerUtil == null)
							{
								// The matched SPS gets configuration 4 and width 1280; any other
								// SPS gets configuration 1 and width 1920. The width also gates
								// the live FPS text.
								if (gl_int_resolution == 4)
								{

									gl_PlayerUtil = new PlayerUtil(mActivity);

									openPlayerWithConfig(getFramerate(), 4, mSurface_l, mSurface_r);
									gl_width = 1280;

								}
								else
								{

									gl_PlayerUtil = new PlayerUtil(mActivity);
									gl_width = 1920;
									openPlayerWithConfig(getFramerate(), 1, mSurface_l, mSurface_r);

								}

							}
							// Each SyncThread can be started once; onStart builds a new one and
							// onStop resets bVideoQueueFirst, which keeps the two in step.
							mSyncThread.start();
							bVideoQueueFirst = false;
						}
					}

				}

			}
			catch (Exception e)
			{
				Log.d("RtspClient2", "receive show Exception: " + e.toString());
			}

		}

	}

	// audio frame callback from the native RTSP client
	public static void audioCallback(byte[] buffer, double timeStamp)
	{

		preAudioTime = (long) timeStamp;
		// Every buffer, the 2-byte end marker included, goes through mSyncThread.putAudio, which
		// puts it straight into the player's audio queue rather than SyncThread's own.
		if (mSyncThread != null)
		{

			FrameObject frameObj = new FrameObject(buffer, (long) timeStamp);
			mSyncThread.putAudio(frameObj);
		}

		// "SN" marks the end of the stream
		if (buffer.length == 2 && buffer[0] == 83 && buffer[1] == 78)
		{
			uiHandler.post(new Runnable() {

				@Override
				public void run()
				{

					// Seeking is disabled once audio reaches the end.
					seekBar.setEnabled(false);
					if (mSyncThread.isSyncThreadRun())
					{
						mSyncThread.setCurrentAudioQueueSizeLimit(mSyncThread.AUDIO_SIZE / 24);
						mSyncThread.setCurrentVideoQueueSizeLimit(mSyncThread.VIDEO_SIZE / 90);
					}
				}
			});
		}
	}

	@SuppressWarnings("static-access")
	private static void openPlayerWithConfig(int framerate, int state, Surface surface, Surface surface2)
	{

		gl_PlayerUtil.videoConfiguration(framerate, state, surface, surface2);

		gl_PlayerUtil.VideoStart(true);
		gl_PlayerUtil.videoRun();
	}

	/**
	 * Loops while isAudioRun is set. Once its own queue holds size items, it takes one item per
	 * pass with size at 0 until the queue is empty, then restores size to AUDIO_QUEUE_SIZE. For
	 * example, with 24 it waits for 24 items, then empties them all.
	 */
	class AudioThread extends Thread
	{
		private boolean isAudioRun = false;
		int size = 0;
		int AUDIO_QUEUE_SIZE = 0;
		BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);

		/**
		 * Clears SyncThread's audio queue, so mSyncThread must already exist, as it does in
		 * onStart.
		 */
		public AudioThread(int queueSize)
		{
			isAudioRun = false;
			mSyncThread.audio_data_Queue.clear();
			size = queueSize;
			AUDIO_QUEUE_SIZE = queueSize;
		}

		public void putData(byte[] data)
		{
		}

		public boolean isAudioThreadRun()
		{
			return isAudioRun;
		}

		/**
		 * The flag is set before super.start, so the loop in run does not see false and exit at
		 * once.
		 */
		@Override
		public synchronized void start()
		{
			isAudioRun = true;
			super.start();
		}

		@Override
		public void run()
		{
			super.run();
			while (isAudioRun)
			{
				if (audio_data_Queue.size() >= size)
				{
					size = 0;
					if (!audio_data_Queue.isEmpty())
					{
						try
						{
							audio_data_Queue.take();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
						size = AUDIO_QUEUE_SIZE;
				}
			}
		}

		public void stopPlay()
		{
			isAudioRun = false;
		}
	}

	class SyncThread extends Thread
	{

		boolean isVideoRun;
		BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
		BlockingQueue<FrameObject> Video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
		boolean isRun = false;
		long currentTime = 0;
		int AUDIO_SIZE = 24;
		int VIDEO_SIZE = 90;
		int audioSize = 0;
		int videoSize = 0;
		boolean isAudioTake = false;
		boolean isVideoTake = false;
		long current_audio = 0;
		long current_video = 0;
		long audio_diff = 0;
		long video_diff = 0;
		long currentTimeforSeek = 0;
		boolean isWaitI = false;
		long baseTime = 0;
		int waitI = 0;
		boolean isWaitBigNum = false;
		boolean isWaitBigNumVideo = false;

		public boolean getWaitIFlag()
		{
			return isWaitI;
		}

		/**
		 * Sets all three wait flags together; once the end marker has arrived, they are all forced
		 * off whatever is passed.
		 */
		public void setWaitIFlag(boolean isWait)
		{
			isWaitI = isWait;
			isWaitBigNum = isWait;
			isWaitBigNumVideo = isWait;

			if (gl_getEndFlag)
			{
				isWaitBigNum = false;
				isWaitBigNumVideo = false;
				isWaitI = false;
			}
		}

		public void setCurrentVideoQueueSizeLimit(int limitSize)
		{
			videoSize = limitSize;
		}

		public void setCurrentAudioQueueSizeLimit(int limitSize)
		{
			audioSize = limitSize;
		}

		/**
		 * Called before a seek: drops queued video and audio and restores the full thresholds, so
		 * playback buffers again from empty.
		 */
		public void resetState()
		{
			audio_data_Queue.clear();
			Video_data_Queue.clear();
			audioSize = AUDIO_SIZE;
			videoSize = VIDEO_SIZE;
		}

		public boolean isSyncThreadRun()
		{
			return isRun;
		}

		public SyncThread(int queueSizeinTime)
		{
			audio_data_Queue.clear();
			Video_data_Queue.clear();
			isRun = false;
			audioSize = AUDIO_SIZE;
			videoSize = VIDEO_SIZE;
			currentTime = 0;
			currentTimeforSeek = 0;
			baseTime = 0;
		}

		/**
		 * Sets isRun before super.start for the same reason as AudioThread.start.
		 */
		@Override
		public synchronized void start()
		{
			isRun = true;
			super.start();
		}

		@Override
		public void run()
		{
			super.run();
			while (isRun)
			{

				// buffer frames until the queue reaches the limit
				if (Video_data_Queue.size() < videoSize)
				{
					// An empty queue also restores the full threshold, so after the end marker
					// lowered it, running dry means waiting for 90 frames again.
					if (Video_data_Queue.size() == 0)
					{
						videoSize = VIDEO_SIZE;
					}
					// currentTime 0 makes the first frame after buffering set a new time base.
					currentTime = 0;
					currentTimeforSeek = 0;

					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				}
				else
				{
					uiHandler.post(new Runnable() {

						@Override
						public void run()
						{
							if (false == getWaitIFlag())
							{
								rl_loading.setVisibility(View.GONE);
							}
						}
					});
					// Threshold 1 keeps the loop in the playing branch while any frame is queued;
					// it goes back to VIDEO_SIZE only when the queue runs dry.
					videoSize = 1;
					/**
					 * Video Sync
					 */
					if (!Video_data_Queue.isEmpty())
					{
						try
						{
							if (currentTime == 0)
							{
								FrameObject video = Video_data_Queue.take();
								if (baseTime == 0)
									baseTime = video.getTimeStamp();

								currentTime = video.getTimeStamp();
								gl_PlayerUtil.setTimeBase(currentTime);
								if (getWaitIFlag())
								{
									if (video.getIFlag())
									{
										gl_PlayerUtil.putVideoQueue(video);

									}
								}
								else
									gl_PlayerUtil.putVideoQueue(video);

								continue;
							}
							isAudioTake = true;
							isVideoTake = true;
							audio_diff = 0;
							long audiotime = System.currentTimeMillis();
							while (isVideoTake)
							{
								if (!Video_data_Queue.isEmpty())
								{
									FrameObject video = Video_data_Queue.take();
									video_diff = video.getTimeStamp() - currentTime;

									// time stamp jumped back: restart the time base
									if (video_diff < -99000)
									{
										currentTime = video.getTimeStamp();
										gl_PlayerUtil.setTimeBase(currentTime);
										isWaitBigNum = false;
										if (video.getIFlag())
										{
											setWaitIFlag(false);
											gl_PlayerUtil.videoDecoderFlush();

											RTSPClient2.this.runOnUiThread(new Runnable() {

												@Override
												public void run()
												{
													rl_loading.setVisibility(View.GONE);
												}
											});

											gl_PlayerUtil.putVideoQueue(video);

										}
										continue;
									}
									else if (isWaitBigNum)
									{
										// After a seek, frames are skipped until the time-base
										// restart above clears this flag.
										continue;
									}

									if (getWaitIFlag())
									{

										if (!video.getIFlag())
										{
											gl_PlayerUtil.clearVideoQueue(0);
											continue;
										}
										else
										{
											gl_PlayerUtil.videoDecoderFlush();

											RTSPClient2.this.runOnUiThread(new Runnable() {

												@Override
												public void run()
												{
													rl_loading.setVisibility(View.GONE);
												}
											});

											setWaitIFlag(false);
										}
									}
									gl_PlayerUtil.putVideoQueue(video);

									// Stops at the first frame later than currentTime, which has
									// already been handed over.
									if (video.getTimeStamp() > currentTime)
									{
										isVideoTake = false;
										break;
									}
								}
								else
								{
									isVideoTake = false;
									videoSize = VIDEO_SIZE;
									break;
								}
							}
							// The pacing treats 99000 timestamp units as one 99 ms step.
							currentTime += 99000;
							currentTimeforSeek += 99;

							// If the step took 30 ms, the thread sleeps 69 ms; a step longer than
							// 99 ms is capped, so the sleep is 0.
							long gap = System.currentTimeMillis() - audiotime;
							if (gap > 99)
							{
								gap = 99;
							}
							Thread.sleep(99 - gap);

						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Running dry restores the full threshold and clears the time base, so the
						// loop buffers again.
						videoSize = VIDEO_SIZE;
						currentTime = 0;
					}
				}

			}

		}

		public int getVideoSize()
		{
			return Video_data_Queue.size();
		}

		public void putVideo(FrameObject obj)
		{
			try
			{
				Video_data_Queue.put(obj);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		public void putAudio(FrameObject obj)
		{
			try
			{
				gl_PlayerUtil.audio_data_Queue.put(obj);
				System.out.println("audio_data_Queue.size()=" + gl_PlayerUtil.audio_data_Queue.size());

			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * The run loop ends after its current pass; onStop also interrupts the thread through
		 * WaitForThreadStop.
		 */
		public void stopPlay()
		{
			isRun = false;
			isVideoRun = false;
		}
	}

	private static void writeToFile(byte[] data, String id, boolean isclose)
	{
		File mFilePath = new File(Const.download_path + "/tmp1");
		if (!mFilePath.exists())
			mFilePath.mkdirs();
		try
		{
			FileOutputStream output = new FileOutputStream(Const.download_path + "/tmp1/testfile" + id + ".bin");
			output.write(data);
			if (isclose)
				output.close();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Implemented in the library loaded by the static block. The session calls run initLive,
	 * setupLive, subsessionLive, playLive and runEventLoopLive2, and stopLive then tearDown to
	 * stop, in the order used by connect, ConnectThread and onStop.
	 */
	private static native int getFramerate();

	private native int setupLive(String url);

	private native void initLive();

	private native void stopLive();

	private native void tearDown();

	private native void runEventLoopLive2();

	private native void playLive();

	private native int subsessionLive(int time);

	private native int getRtspVideoLength();

	private native void rtspSeek(double seekTime, double length);

	// Audio
	private static AudioTrack gl_audioTrack;

	public static native void audioDeAlloc();

	/**
	 * Paired with setAudioTrack in onStart; a released AudioTrack cannot be used again, so each
	 * onStart builds a new one.
	 */
	private void releaseAudioTrack()
	{
		gl_audioTrack.stop();
		gl_audioTrack.release();
	}

	/**
	 * A streaming 11025 Hz mono 16-bit PCM track with the minimum buffer size the platform
	 * reports; play is posted to uiHandler rather than called here.
	 */
	private void setAudioTrack()
	{

		int rate = 11025;
		int buffsize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				buffsize, AudioTrack.MODE_STREAM);

		uiHandler.post(new Runnable() {

			@Override
			public void run()
			{
				gl_audioTrack.play();
			}
		});

	}

	public void surfaceCreated(SurfaceHolder holder)
	{

		Log.d("surface", "surface create");
	}

	@Override
	protected void onRestart()
	{

		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * FULL_WAKE_LOCK keeps the screen and CPU on for the session; only one lock is held at a time,
	 * and onStop releases it.
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock == null)
		{
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("surface", "surface destroy");
	}

	private PowerManager.WakeLock mWakeLock;
	private int mDisplayWidth;
	private int mDisplayHeight;
	SharedPreferences prefs;

	/**
	 * Replaced by the stream broadcast or by startPlayback before ConnectThread reads it.
	 */
	private String strVideoPath = "rtsp://" + URL + "/media/stream2"; // default live stream

	private View preview_title;

	private WifiManager wifiManager;
	private WifiAdmin wifiAdmin;
	private static SeekBar seekBar;
	private static TextView fps_text;

	private static TextView resolution_text;
	private RelativeLayout time_layout;
	private TextView total_time;
	private TextView now_time;

	private MessageService service;

	private RelativeLayout top_layout;
	private LinearLayout bot_layout;
	private ImageView battery_status;
	private Button btn_dual;
	private LinearLayout ll_dual;
	private RelativeLayout mMainLayout;
	private SeekBar sk_dual;
	private ImageView title_icon;
	private TextView title_text;
	private boolean isAlreadyAlert = false;
	private boolean isConnectDevice = false;
	static RelativeLayout rl_loading;

	private String playbackFile = "";
	private long exitTime = 0;
	private String gL__current_ssid = "";
	private String gL_wifiManager_ssid = "";

	/**
	 * True until a live request is sent after a socket connects, and set again whenever a
	 * reconnect is requested; connect and the socket-connect broadcast use it to decide who sends.
	 */
	private boolean gl_isFirstStartActivity = true;
	/**
	 * Live mode starts the heartbeat; playback shows the wait dialog and sends the playback
	 * command at once.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();

			if (!isPlayback)
			{
				getConnectStatus();
			}
			else
			{ // Playback Mode
				openProgressDialog(getString(R.string.get_data),
						getString(R.string.please_wait));
				sendCmdToDevice();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			isBinded = false;
		}
	};
	DeviceCommand cmd = new DeviceCommand();
	private boolean dualState = false;
	private Intent serviceIntent;

	/**
	 * Set by the Home-key and screen-off broadcasts and cleared in onCreate and onDestroy; it
	 * makes connect resend the playback command when the activity comes back.
	 */
	private boolean gl_isHomekeyPress = false;

	/**
	 * Portrait puts the 50 dp time bar under the video and the dual button under that bar.
	 * Landscape pins the time bar to the bottom, over the video, and centers the button on the
	 * right edge.
	 */
	private void seekBarLayoutSetting()
	{

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		if (mDisplayHeight > mDisplayWidth)
		{ // vertical
			RelativeLayout.LayoutParams BotPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					(int) getPixels(50));
			BotPara.addRule(RelativeLayout.BELOW, Llayout_preview.getId());
			time_layout.setLayoutParams(BotPara);

			// Btn Dual Para
			RelativeLayout.LayoutParams DualBtnPara = new RelativeLayout.LayoutParams((int) getPixels(50), (int) getPixels(50));
			DualBtnPara.addRule(RelativeLayout.BELOW, time_layout.getId());
			DualBtnPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
			DualBtnPara.setMargins(0, (int) getPixels(10), 0, 0);
			btn_dual.setLayoutParams(DualBtnPara);

		}
		else
		{ // horizontal
			RelativeLayout.LayoutParams BotPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					(int) getPixels(50));
			BotPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);

			time_layout.setLayoutParams(BotPara);
			time_layout.setVisibility(View.VISIBLE);
			time_layout.bringToFront();

			RelativeLayout.LayoutParams DualBtnPara = new RelativeLayout.LayoutParams((int) getPixels(50), (int) getPixels(50));
			DualBtnPara.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.LayoutParams.MATCH_PARENT);

			DualBtnPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
			DualBtnPara.setMargins(0, 0, (int) getPixels(10), 0);
			btn_dual.setLayoutParams(DualBtnPara);
		}
	}

	/**
	 * Rounds dp x density to the nearest pixel; for example, 50 dp at density 2.625 gives 131.25 +
	 * 0.5 = 131.75, which truncates to 131.
	 */
	public float getPixels(int dp)
	{
		final float DENSITY = getResources().getDisplayMetrics().density;

		return (int) (dp * DENSITY + 0.5f);
	}

	int rtspCount;
	int seekPosition = 0;
	/**
	 * 250 until ConnectThread replaces it with the session length; init sets the gap slider's
	 * maximum from this value before any session starts.
	 */
	private int SEEKBAR_MAX_VALUE = 250;

	// receivers
	BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every action first closes any shown progress dialog.
			closeProgressDialog();
			if ("BROADCAST_STREAM_VIDEO".equals(action))
			{

				if (!isPause)
				{
					playbackFile = intent.getStringExtra("filename");
					intent.getIntExtra("live", 1);
					int status = intent.getIntExtra("status", 1);
					// 70144 starts the connection for the file named in the broadcast. 70148 and
					// any other status stop the watchdog and show a failure dialog whose OK closes
					// the activity.
					if (status == 70144)
					{
						getFpsInfo();

						strVideoPath = "rtsp://" + URL + "/" + playbackFile;

						if (!mIsConnection)
						{
							StartConnectThread();
						}
					}
					else
					{
						if (status == 70148)
						{
							closeCheckReceiveTimer();
							openRTSPFailDialog(getString(R.string.play_file_fail),
									getString(R.string.file_damage));

						}
						else
						{
							closeCheckReceiveTimer();
							openRTSPFailDialog(getString(R.string.play_file_fail),
									getString(R.string.device_error));

						}
					}
				}

			}
			else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
			{
				// Acts once per scan started by scan(). The saved SSID is matched with and without
				// quotes, first in the scan list and then against the current connection. If the
				// phone is already on that network, the live request or a reconnect follows;
				// otherwise the network is added, and the connectivity branch takes over through
				// isConnectDevice.
				if (!isPause && isScan)
				{
					isScan = false;
					List<ScanResult> scanResults = wifiManager.getScanResults();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
					String device_ssid = prefs.getString("DEVICE_SSID", "");
					boolean isFind = false;
					for (ScanResult scanResult : scanResults)
					{

						if (scanResult.SSID.equals(device_ssid))
						{
							isFind = true;
							break;
						}
						else if (scanResult.SSID.equals("\"" + device_ssid + "\""))
						{
							isFind = true;
							break;
						}
					}

					if (isFind)
					{
						WifiInfo mWifiInfo = wifiManager.getConnectionInfo();

						// the SSID may or may not be quoted
						if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals(device_ssid))
						{

							Log.d("WifiCam", "WiFi Connected(Scan): " + device_ssid);

							if (!mIsConnection && strVideoPath != null)
							{

								if (!isPlayback)
								{
									if (service.isSocketAlive())
									{
										if (isPlayback)
											sendCmdToDevice();
										else
											service.send(cmd.StreamVideo("", 1, -1).toString());
									}
									else
									{
										service.reconnect(11);

										gl_isFirstStartActivity = true;
									}
								}

							}
						}
						else if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals("\"" + device_ssid + "\""))
						{
							Log.d("WifiCam", "WiFi Connected(Scan): " + device_ssid);

							if (!mIsConnection && strVideoPath != null)
							{

								if (!isPlayback)
								{
									if (service.isSocketAlive())
									{
										if (isPlayback)
											sendCmdToDevice();
										else
											service.send(cmd.StreamVideo("", 1, -1).toString());
									}
									else
									{
										service.reconnect(12);

										gl_isFirstStartActivity = true;
									}
								}

							}
						}
						else
						{
							isConnectDevice = true;

							openProgressDialog(getString(R.string.connecting3),
									getString(R.string.please_wait));

							wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(device_ssid,
									prefs.getString("DEVICE_PWD", "<device-password>"),
									prefs.getInt("DEVICE_AUTHTYPE", 3)));

							Log.d("Rtsp client", "rtsp  add network....");
						}

					}
					else
					{
						if (!isAlreadyAlert)
						{
							isAlreadyAlert = true;

						}
					}

				}
			}
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				if (!isPause)
				{
					WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
					String device_ssid = prefs.getString("DEVICE_SSID", "");
					// Acts only after the scan branch added the device network. Once the current
					// SSID matches, quoted or not, the socket reconnects, and
					// gl_isFirstStartActivity lets the socket-connect broadcast send the live
					// request.
					if (isConnectDevice)
					{

						if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals(device_ssid))
						{

							Log.d("WifiCam", "WiFi Connected: " + device_ssid);

							closeProgressDialog();
							isConnectDevice = false;

							if (service != null)
								service.reconnect(14);

							gl_isFirstStartActivity = true;
						}
						else if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals("\"" + device_ssid + "\""))
						{
							Log.d("WifiCam", "WiFi Connected: " + device_ssid);

							closeProgressDialog();
							isConnectDevice = false;

							if (service != null)
								service.reconnect(13);

							gl_isFirstStartActivity = true;
						}
					}
				}
			}
			else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action))
			{
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// Only the Home key sets the flag; other reasons for closing system dialogs are
				// ignored.
				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason))
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
					prefs.getString("DEVICE_SSID", "");
					gl_isHomekeyPress = true;
				}
			}
			else if (intent.getAction().equals("BROADCAST_GET_RECORD_STATUS"))
			{
			}
			else if (action.equals("BROADCAST_TAKE_PICTURE"))
			{
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RTSPClient2.this, status);
			}
			else if (action.equals("broadcast_socket_connect"))
			{
				// Each socket connection restarts the heartbeat if it is not running; in playback,
				// the command is resent every time.
				getConnectStatus();

				if (!isPlayback)
				{
					// The live stream request goes out once per first start: the flag is cleared
					// once it is sent.
					if (gl_isFirstStartActivity)
					{

						try
						{
							// A false result from send, or an exception, leaves the flag set, so
							// the next connect broadcast tries again.
							gl_isFirstStartActivity = !service.send(cmd.StreamVideo("", 1, -1).toString());
						}
						catch (Exception e)
						{

						}
					}
				}
				else
				{
					sendCmdToDevice();
				}
			}
			else if (intent.getAction().equals("BROADCAST_SET_RECORD_STATUS"))
			{
			}
			else if ("android.intent.action.SCREEN_OFF".equals(action))
			{
				// Screen off is treated like the Home key, so returning to the activity resends
				// the playback command.
				gl_isHomekeyPress = true;
			}
		}
	};

	Timer checkSocketTimer;
	int checkSocketCount = 0;

	private long preTimeMillis = 0;

}
