package com.bravador;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.VideoCodec.AacDecode;
import com.android.VideoCodec.RecordFrameObj;
import com.android.VideoCodec.RecordUtil;
import com.component.DualTextureView;
import com.dash.Const;
import com.device.DeviceCommand;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.service.PushTalkController;
import com.ui.CamAlertDialog;
import com.ui.FileTypeActivity;
import com.ui.FileTypeManagerActivity;
import com.ui.LoadingActivity;
import com.ui.MessageToast;
import com.ui.SettingActivity;
import com.ui.Utils;
import com.tordenia.wifiavhd.R;
import com.tordenia.wifiavhd.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RTSPClient extends Activity {

	/**
	 * Host part of strVideoPath; the RTSP address is built from it when the instance is created.
	 */
	private static final String URL = "192.168.99.1";

	private static final int SURFACE_SIZE = 3;
	private static final int CHECK_RECEIVE_TIME = 10000;
	static final int JNI_INIT_RETURN_EXTRA_COUNT = 0;

	/**
	 * Static so that static code such as onNotify can update the resolution label without an
	 * instance reference.
	 */
	private static TextView resolution_text;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; most senders check it for null first
	 * because commands can be triggered before the bind completes.
	 */
	private static MessageService service;

	/**
	 * Created in the TextureView availability callbacks and nulled in onStop; the hardware decode
	 * path in onVideoData returns early while either one is still null.
	 */
	private static Surface mSurface_l;
	private static Surface mSurface_r;

	/**
	 * Static handle to the current instance, assigned in onCreate, that static code uses to send
	 * broadcasts, start activities and show toasts.
	 */
	public static Activity gl_activity;
	private static Context gl_ctx;

	public static int ACTIVITY_POWERKEY_REQUEST_CODE = 1;
	/**
	 * Set to one of the PREVIEW_STATE_* values as the receiver sees the socket connect, video
	 * status and stream video broadcasts.
	 */
	static int CURRENT_PREVIEW_STATE = 0;

	/**
	 * Created by CreateMessageHandler at the end of onStart; checkDrawTime uses it to delay the
	 * watchdog start, so onStart must run before onResume calls checkDrawTime.
	 */
	private static Handler mHandler = null;
	private static boolean isFirst = true;
	/**
	 * False between onStart and onStop; set true again before leaving for another screen, and it
	 * gates scan-result handling, connectivity handling and progress dialogs.
	 */
	private static boolean isPause = true;
	/**
	 * Read from the intent in onStart; being static, during onCreate it still holds whatever the
	 * previous instance left, and onDestroy resets it to false.
	 */
	private static boolean isPlayback = false;

	private static boolean isShowResolution = true;
	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;


	/**
	 * Builds device command objects whose toString() is sent through the service.
	 */
	static DeviceCommand cmd = new DeviceCommand();
	public static final int MSG_TYPE_RESULT = 1;
	

	/**
	 * Taken from the BROADCAST_STREAM_VIDEO extra and sent back in StreamVideoFinish when the
	 * stream stops.
	 */
	private static String filename = "";

	private static int frameCount = 0;
	private static int errorCount = 0;
	private static ByteBuffer drawBuf = null;
	private static final int MESSAGE_RENDER_VIDEO = 100;
	private static final int MESSAGE_UPDATE_BITMAP = 101;
	private static final int MESSAGE_UPDATE_UI = 102;
	private static final int MESSAGE_START_FPS_THREAD = 103;

	private static final Lock onscreenLock = new ReentrantLock();
	/**
	 * Serializes onAudioData so that two calls never decode into the shared tmpAudio buffer at the
	 * same time.
	 */
	private static final Lock audioDecodeLock = new ReentrantLock();
	/**
	 * Stream width in pixels (640, 1280 or 720) or 0 while unknown; onVideoData only starts a
	 * phone recording once it is one of the three known widths, and onStart resets it to 0.
	 */
	private static int gl_width = 0;
	private static int gl_height = 0;
	private static Handler uiHandler = new Handler();
	private static boolean gl_isfirstSetResolution = true;
	private static boolean gl_isFirstStartStream = true;
	
	/**
	 * 1 selects native drawing, 0 selects the Decoder path inside onVideoData; onStart resets it
	 * to 1 and onNotify code 10 switches to 0 for 1280-wide streams when the performance
	 * preference is 1.
	 */
	private static int gl_FFmpeg = 1;

	private static int CURR_RESOLUTION = 0;
	/**
	 * Blink from 10% to full opacity; duration and infinite repeat are set in init, and in
	 * onCreate for the phone-record variant.
	 */
	static AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
	static AlphaAnimation alphaAnimation_iphoneRec = new AlphaAnimation(0.1f, 1.0f);
	static int g_phoneRec_cnt = 0;
	private static boolean gl_isStopGetVideo = false;

	/**
	 * Whether two views are shown side by side; static so it survives recreation of the activity,
	 * toggled by btn_dual and forced false in playback.
	 */
	private static boolean dualState = false;
	/**
	 * Mirror of the device's recording state; the device record button sends the opposite value.
	 */
	private static boolean isRecordOn = false;

	/**
	 * Preview pause toggle; while true, native drawing is switched off and onAudioData drops all
	 * audio.
	 */
	private static boolean pauseState = false;
	private static String gl_mask = "";

	private static int gl_fps = 0;
	private static int gl_resolution = 0;
	/**
	 * Copy of gl_resolution used only to choose the label text in onNotify code 10, which maps the
	 * indices differently from setSurfaceBufferSize.
	 */
	private static int gl_resForDisplay = 0;
	/**
	 * Set by onNotify; while true the device record button only shows a no-SD-card toast.
	 */
	private static boolean gl_bool_isNoSdCard = false;
	private static boolean isRestartActivity = false;
	/**
	 * True between a successful setup() and stopJniLive; isPreviewOn reads it, and the watchdog
	 * restarts the stream while it is false.
	 */
	private static boolean gl_isStartRtsp = false;

	/**
	 * Phone recording state: 0 idle, 1 requested and waiting for an IDR frame at a known width, 2
	 * recording with frames queued to recordUtil. Code 11 in onNotify drops 2 back to 1 so a new
	 * file starts at the next IDR.
	 */
	static int gl_isStartRecordState = 0;
	static int gl_recordstatus = 0;

	/**
	 * SPS followed by PPS, each already carrying a start code; prepended to every IDR frame sent
	 * to the decoders and the recorder.
	 */
	static byte[] gl_SPSpps;
	static byte[] sps;
	static byte[] pps;
	// Annex-B start code prepended to every NAL unit
	static byte[] frameHeader = { 0x00, 0x00, 0x00, 0x01 };
	/**
	 * Last SD flags seen in onExtraData; -1 means unknown, so the first report after connect()
	 * always differs and is passed on to onNotify.
	 */
	static int gl_sd_status = -1;
	static int gl_rec_running = -1;
	static int gl_sd_capacity = -1;
	static int gl_sd_fromat = -1;
	/**
	 * True while this activity owns the session (set in onStart); cleared before moving to another
	 * screen so onStop leaves the service open and screen-off events are ignored.
	 */
	private static boolean isInRtspclient = false;
	/**
	 * Becomes true once both SPS and PPS have been seen; onStart clears it with sps and pps so
	 * each new stream waits for fresh parameter sets.
	 */
	private static boolean isInit = false;
	private TextureView mTexture_l, mTexture_r;
	private static DualTextureView dual;
	private PowerManager.WakeLock mWakeLock;
	Utils utils;
	private RelativeLayout mMainLayout;
	private LinearLayout Llayout_preview;
	private LinearLayout bot_layout;

	private RelativeLayout rl_phonelayout;
	public ImageView iv_phonePushTalk;
	private ImageView iv_phoneSnapshot;
	private RelativeLayout rl_progress;

	/**
	 * Loaded from SP_DEBUG_MODE in onStart; showDebugMsg only shows its toasts while this is true.
	 */
	private static boolean mIsDeBugMode = false;

	/**
	 * "mp4" or "avi" from SP_APP_RECORD_TYPE, default "mp4"; chooses the recorder container code
	 * and the extension swapped out for thumbnails.
	 */
	private static String mAppRecordType = "";
	private static TextView fps_text;
	private boolean mSwitchingView;

	/**
	 * Created in onCreate and static so onVideoData can start and feed recordings.
	 */
	static RecordUtil recordUtil;
	private LinearLayout ll_dual;

	static ImageView record_status;
	static ImageView phone_record_status;

	/**
	 * PCM output buffer for AacDecode, shared by every onAudioData call and so guarded by
	 * audioDecodeLock.
	 */
	private static byte[] tmpAudio = new byte[20000];
	private static AudioTrack mAudioTrack = null;
	/**
	 * Created in onStart just before setAudioTrack posts play() to it, and nulled in onStop.
	 */
	private Handler mAudioHanHandler;
	/**
	 * Assigned in init(), which onCreate calls before it first reads preferences; static so
	 * getPerformanceState can read it.
	 */
	static SharedPreferences prefs;

	static int testCount = 0;
	static int gl_count = 0;
	static int count = 0;

	/**
	 * The finally block nulls the field even when stop() or release() throws, so onAudioData then
	 * sees no track and skips writing.
	 */
	private void releaseAudioTrack() {
		try {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
			}
		} catch (Exception ex) {
			return;
		} finally {
			mAudioTrack = null;
		}
	}

	/**
	 * Builds a streaming 16-bit mono track at 11025 Hz, the same rate given to PushTalkController,
	 * with the platform's minimum buffer size. play() is posted to mAudioHanHandler, so that
	 * handler must exist first, which onStart arranges.
	 */
	public void setAudioTrack() {
		int sampleRate = 11025;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int streamType = AudioManager.STREAM_MUSIC;
		int mode = AudioTrack.MODE_STREAM;
		int buffsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);
		mAudioTrack = new AudioTrack(streamType, sampleRate, channelConfig,
				audioFormat, buffsize, mode);
		mAudioHanHandler.post(new Runnable() {
			@Override
			public void run() {
				mAudioTrack.play();
			}

		});
	}

	/**
	 * Decodes one AAC packet into tmpAudio and writes audioLength bytes to the track; a length of
	 * -1 drops the packet. Packets are also dropped while paused or with no track, and write
	 * failures are ignored, so audio gaps never reach the caller.
	 */
	public static void onAudioData(final byte[] data, final int timeStamp) {
		audioDecodeLock.lock();
		if (mAudioTrack != null && pauseState != true) {
			int audioLength = AacDecode.audioDecode(data,
					data.length, tmpAudio);
			if (audioLength != -1) {
				try {
					mAudioTrack.write(tmpAudio, 0, audioLength);
				} catch (Exception e) {
				}
			}
		}
		audioDecodeLock.unlock();
		return;
	}

	/**
	 * Prefixes each NAL unit with a start code, for example a 10-byte NAL becomes a 14-byte array
	 * beginning 00 00 00 01. It then collects SPS/PPS, feeds the Decoder path when gl_FFmpeg is 0,
	 * and drives the phone recording state machine.
	 */
	public static void onVideoData(final byte[] data, final int timeStamp) {
		byte[] tmpFrame = new byte[4 + data.length];
		System.arraycopy(frameHeader, 0, tmpFrame, 0, frameHeader.length);
		System.arraycopy(data, 0, tmpFrame, frameHeader.length, data.length);

		// NAL header 0x67 = SPS, 0x68 = PPS, 0x65 = IDR slice
		if (isInit == false) {
			// Until both parameter sets have arrived, every frame, including IDR frames, is
			// dropped by the return below.
			if (data[0] == 0x68) {
				pps = tmpFrame;
			}

			if (data[0] == 0x67) {
				sps = tmpFrame;
			}

			if (sps == null || pps == null) {
				return;
			} else {
				// With a 14-byte SPS and an 8-byte PPS, gl_SPSpps is 22 bytes, SPS first, because
				// a decoder needs the SPS before the PPS.
				gl_SPSpps = new byte[sps.length + pps.length];
				System.arraycopy(sps, 0, gl_SPSpps, 0, sps.length);
				System.arraycopy(pps, 0, gl_SPSpps, sps.length, pps.length);
				isInit = true;
			}
		}

		if (gl_FFmpeg == 0) {
			
			// restart the preview when the stream SPS differs from the one the decoder expects
			if ( data[0] == 0x67){
				// i only reaches data.length when every byte of this SPS equals the matching byte
				// of Decoder.SPS_HD; any difference stops the stream and relaunches
				// LoadingActivity so the decoders are rebuilt.
				int i = 0;
				for ( i=0; i<data.length;i++){
					if ( data[i] != Decoder.SPS_HD[i])
					break;
				}
				if ( i != data.length){
					isRestartActivity = true;
					sendBroadCast(BROADCAST_STOP_RECEIVE, "");
					Intent intent = new Intent(gl_activity, LoadingActivity.class);
					isInRtspclient = false;
					intent.putExtra("from", "RTSP");
					gl_activity.startActivity(intent);
					return ;
				}
			}
			
			// Decoders are built lazily on the first frame; each early return means no frame is
			// decoded until both surfaces exist and both decoders have been created.
			if (vgaDecoder_l == null) {
				if (mSurface_l == null)
					return;

				MediaCodecRun(mSurface_l, null, 1);
			}

			if (vgaDecoder_r == null) {
				if (mSurface_r == null)
					return;

				MediaCodecRun(null, mSurface_r, 2);
			}

			// An IDR frame is sent as SPS+PPS+IDR so the decoder can start or resync from any key
			// frame; the extra 4 bytes in the size are the start code held in tmpFrame.
			if (data[0] == 0x65) {
				byte[] tmpI = new byte[gl_SPSpps.length + data.length + 4];
				System.arraycopy(gl_SPSpps, 0, tmpI, 0, gl_SPSpps.length);
				System.arraycopy(tmpFrame, 0, tmpI, gl_SPSpps.length,
						tmpFrame.length);
				if (vgaDecoder_l != null) {
					vgaDecoder_l.decode(tmpI);
				}
				if (vgaDecoder_r != null) {
					vgaDecoder_r.decode(tmpI);
				}
			} else {
				if (vgaDecoder_l != null) {
					vgaDecoder_l.decode(tmpFrame);
				}
				if (vgaDecoder_r != null) {
					vgaDecoder_r.decode(tmpFrame);
				}
			}
		}

		// A recording may only begin at an IDR frame. Widths 640, 1280 and 720 map to 640x360,
		// 1280x720 and 720x576; any other width, including 0 before it is known, leaves tmpWidth
		// at 0 and the state stays 1.
		if (gl_isStartRecordState == 1) {
			if (data[0] != 0x65 || isInit == false) {
				return;
			}

			int tmpWidth = 0;
			int tmpherght = 0;
			if (gl_width == 640) {
				tmpWidth = 640;
				tmpherght = 360;
			} else if (gl_width == 1280) {
				tmpWidth = 1280;
				tmpherght = 720;
			} else if (gl_width == 720) {
				tmpWidth = 720;
				tmpherght = 576;
			}

			if (tmpWidth != 0) {
				int tmpRecordType = 0;
				// Container code passed to the recorder: 2 for mp4, 1 for avi, 0 for anything
				// else.
				if (mAppRecordType.equals("mp4")) {
					tmpRecordType = 2;
				} else if (mAppRecordType.equals("avi")) {
					tmpRecordType = 1;
				}
				recordUtil.setRecordParameter(tmpWidth, tmpherght,
						data[data.length - 5], gl_SPSpps, tmpRecordType);
				recordUtil.setActivity(gl_activity);

				// Only indices 0 and 1 set a recorder resolution; index 2 (720) leaves the
				// recorder's own setting.
				if (gl_resolution == 0) {
					recordUtil.setResolution(640);
				} else if (gl_resolution == 1) {
					recordUtil.setResolution(1280);
				}
				recordUtil.StartRecord();

				// Moving to state 2 here lets the same IDR frame fall through into the block
				// below, so the file starts with this key frame.
				gl_isStartRecordState = 2;
			}
		}

		if (gl_isStartRecordState == 2) {
			// IDR frames go to the recorder with the parameter sets in front and are flagged true
			// as key frames.
			if (data[0] == 0x65) {
				byte[] tmpI = new byte[gl_SPSpps.length + data.length + 4];
				System.arraycopy(gl_SPSpps, 0, tmpI, 0, gl_SPSpps.length);
				System.arraycopy(tmpFrame, 0, tmpI, gl_SPSpps.length,
						tmpFrame.length);
				RecordFrameObj frameObj = new RecordFrameObj(tmpI, timeStamp, true);
				recordUtil.putDataInQueue(frameObj);
			} else if (data[0] == 0x41 || data[0] == 0x01) {
				RecordFrameObj frameObj = new RecordFrameObj(tmpFrame, timeStamp, false);
				recordUtil.putDataInQueue(frameObj);
			}
		}
	}

	/**
	 * Null until the first frame on the Decoder path; onStart and init reset them, and onStop
	 * stops them.
	 */
	private static Decoder vgaDecoder_l;
	private static Decoder vgaDecoder_r;

	/**
	 * Index 1 builds the left decoder on surface1 and index 2 the right one on surface2; any other
	 * index does nothing.
	 */
	public static void MediaCodecRun(Surface surface1, Surface surface2, int DecodeIndex) {
		if (DecodeIndex == 1) {
			vgaDecoder_l = new Decoder(surface1, 1);
			vgaDecoder_l.initialHD();
		}
		if (DecodeIndex == 2) {
			vgaDecoder_r = new Decoder(surface2, 1);
			vgaDecoder_r.initialHD();
		}
	}

	public static void onRgbaDataReceive(final byte[] data, final int lineSize) {
	}

	// data[2] carries the device SD card state flags
	public static void onExtraData(final byte[] data, final int length) {

			// Only packets whose byte 5 is 0 are read. Bit 0 of byte 2 is SD presence and bits 1
			// to 3 are recording, capacity and format; each goes to onNotify only when it changes.
			// For byte 2 = 0x03 the values are sd 1, rec 1, capacity 0, format 0.
			if (data[5] == 0x00) {
				if (gl_sd_status != (data[2] & 0x01)) {
					gl_sd_status = data[2] & 0x01;
					onNotify(String.valueOf(gl_sd_status), 0);
				}

				if (gl_sd_status == 1) {
					if (gl_rec_running != (data[2] >> 1 & 0x01)) {
						gl_rec_running = data[2] >> 1 & 0x01;
						onNotify(String.valueOf(gl_rec_running), 3);
					}

					if (gl_sd_capacity != (data[2] >> 2 & 0x01)) {
						gl_sd_capacity = data[2] >> 2 & 0x01;
						onNotify(String.valueOf(gl_sd_capacity), 4);
					}

					if (gl_sd_fromat != (data[2] >> 3 & 0x01)) {
						gl_sd_fromat = data[2] >> 3 & 0x01;
						onNotify(String.valueOf(gl_sd_fromat), 5);
					}
				} else {
					// Without a card the other flags are reset silently, and rec_running goes back
					// to -1 so the first report after a card is inserted is always passed on.
					gl_sd_capacity = 0;
					gl_sd_fromat = 1;
					gl_rec_running = -1;
				}
			}
	}

	/**
	 * Dispatches status codes: 0 SD presence, 1 stream ended, 2 and 10 resolution, 3 to 5 device
	 * recording and SD state, 11 to 13 debug-only stream events; any other code is ignored.
	 */
	public static void onNotify(String data, int laststatus) {
		switch (laststatus) {
		case 0: {

			if (Integer.valueOf(data) == 0) {
				gl_bool_isNoSdCard = true;
				recRunningUISetting(Integer.valueOf(data), 0);
			} else {
				gl_bool_isNoSdCard = false;
			}

			break;
		}
		// For 1280, gl_resolution becomes 1 and gl_width 1280; if the performance preference is 1,
		// native drawing stops and onVideoData switches to the Decoder path.
		case 10: {
			int tmpResolution = Integer.valueOf(data);

			if (tmpResolution == 640) {
				gl_resolution = 0;
			} else if (tmpResolution == 1280) {
				gl_resolution = 1;
			} else if (tmpResolution == 720) {
				gl_resolution = 2;
			}

			gl_width = tmpResolution;

			if (tmpResolution == 1280 && getPerformanceState() == 1) {
				setFFmpegDraw(0);
				gl_FFmpeg = 0;
			}

			// The label is chosen from gl_resForDisplay rather than the width just received, and
			// is set through runOnUiThread because views must be touched on the UI thread.
			gl_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (gl_resForDisplay == 0) {
						resolution_text.setText(gl_ctx.getString(R.string.resolution)	+ "720x576/720x480");
					} else if (gl_resForDisplay == 1) {
						resolution_text.setText(gl_ctx.getString(R.string.resolution)+ " 1280 x 720");
					} else if (gl_resForDisplay == 2) {
						resolution_text.setText(gl_ctx.getString(R.string.resolution)+ " 1920 x 1080");
					} else if(gl_resForDisplay == 3){
						resolution_text.setText(gl_ctx.getString(R.string.resolution)+ "720x576/720x480");
					}
				}
			});
			break;
		}
		// Marks the stream as stopped; when Wi-Fi and the command socket are still up, the
		// watchdog then sees no preview and restarts it through getIQVersion.
		case 1: {
			gl_isStartRtsp = false;
			if (isWiFiConnected() && isCmdSocketConnect()) {
				isInRtspclient = false;
			}
			break;
		}
		// Only 640 and 1280 are mapped here; the activity is then relaunched through
		// LoadingActivity so the new resolution takes effect.
		case 2: {
			if (Integer.valueOf(data) == 640) {
				gl_resolution = 0;
			} else if (Integer.valueOf(data) == 1280) {
				gl_resolution = 1;
			}
			
			isRestartActivity = true;
			sendBroadCast(BROADCAST_STOP_RECEIVE, "");
			Intent i = new Intent(gl_activity, LoadingActivity.class);
			i.putExtra("from", "RTSP");
			gl_activity.startActivity(i);
			break;
		}
		// A recording-state report implies a card is present, so the no-card flag is cleared
		// first.
		case 3: {
			gl_bool_isNoSdCard = false;
			recRunningUISetting(Integer.valueOf(data), 3);

			break;
		}
		// Capacity flag 1 means too little space left; both the format dialog broadcast and a
		// toast are raised.
		case 4: {
			if (Integer.valueOf(data) == 1) {
				sendBroadCast("BROADCAST_FORMATE_SD_CARD", gl_activity.getString(R.string.sd_remaining_size_is_too_small));
				toastMessage(gl_activity.getString(R.string.sd_remaining_size_is_too_small));
			}

			break;
		}
		// Format flag 0 means an unsupported card type, handled the same way as low capacity.
		case 5: {
			if (Integer.valueOf(data) == 0) {
				sendBroadCast("BROADCAST_FORMATE_SD_CARD", gl_activity.getString(R.string.sd_card_type_error));
				toastMessage(gl_activity.getString(R.string.sd_card_type_error));
			}

			break;
		}

		// On a read timeout the current phone recording is closed and the state returns to 1, so
		// recording resumes in a new file at the next IDR.
		case 11: {
			showDebugMsg("Read RTSP data timeout");
			if(gl_isStartRecordState == 2 && recordUtil != null){
				recordUtil.stopRecord();
				gl_isStartRecordState = 1;
			}
			break;
		}
		case 12: {
			showDebugMsg("Create RTSP socket");
			break;
		}
		case 13: {
			showDebugMsg("packet lost");
			break;
		}
		default: // deal with unknown event
			break;
		}
	}

	/**
	 * Sends a broadcast whose action is the tag and whose "msg" extra carries the text; the
	 * receiver registered in onStart handles the actions used here.
	 */
	private static void sendBroadCast(String tag, String msg) {
		Intent intent = new Intent(tag);
		intent.putExtra("msg", msg);
		gl_activity.sendBroadcast(intent);
	}

	/**
	 * Posts the toast through uiHandler instead of showing it directly, so it is usable from the
	 * static status methods.
	 */
	private static void toastMessage(final String msg) {
		uiHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(gl_activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Code 0 with i == 0 shows the no-SD-card icon; code 3 shows a blinking record-on icon for 1
	 * and a still record-off icon otherwise. It also keeps isRecordOn in step, which the device
	 * record button reads.
	 */
	private static void recRunningUISetting(final int i, final int laststatus) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (record_status != null) {
					switch (laststatus) {
					case 0:
						if (i == 0) {
							record_status
									.setImageResource(R.drawable.ic_no_sd_card);
							record_status.setAnimation(null);
							isRecordOn = false;
						}
						break;
					case 3:
						if (i == 1) {
							record_status
									.setImageResource(R.drawable.ic_record_on);
							record_status.startAnimation(alphaAnimation);
							isRecordOn = true;
						} else {
							record_status
									.setImageResource(R.drawable.ic_record_off);
							record_status.setAnimation(null);
							isRecordOn = false;
						}
						break;
					default:
						break;
					}
				}
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Acquired only when none is held, so repeated onStart calls do not stack locks; onStop
	 * releases it.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, this.getClass()
							.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Nulling the field lets the next onStart acquire a fresh lock.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Shows the overlay, whose touch listener in init consumes every touch, then hides it after
	 * the delay; the pause and dual buttons use 200 ms to absorb repeated taps.
	 */
	public void openLayoutProgress(int stopInmilesecond) {
		rl_progress.setVisibility(View.VISIBLE);
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				rl_progress.setVisibility(View.GONE);
			}
		}, stopInmilesecond);
	}

	/**
	 * init(1) must run before the preferences block below because it assigns prefs; the receivers
	 * registered here stay until onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gl_isHomeKeyPress = false;
		gl_isPowerKeyPress = false;
		setContentView(R.layout.activity_preview);
		mPushTalkController = new PushTalkController(11025);
		recordUtil = new RecordUtil(this);
		isScreenOff = false;
		mwifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		gl_activity = this;
		gl_isfirstSetResolution = true;
		utils = new Utils(this, false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		// One receiver under several filters; the single unregisterReceiver call in onDestroy
		// removes all of them.
		registerReceiver(powerKeyReceiver, new IntentFilter(
				"android.intent.action.SCREEN_OFF"));
		registerReceiver(powerKeyReceiver, new IntentFilter(
				"android.intent.action.SCREEN_ON"));
		registerReceiver(powerKeyReceiver, new IntentFilter(
				"android.intent.action.USER_PRESENT"));
		registerReceiver(powerKeyReceiver, new IntentFilter(
				"LOCAL_SPACE_IS_NOT_ENOUGHT"));

		registerReceiver(powerKeyReceiver, new IntentFilter(
				"RECORD_FILE_FAIL"));

		registerReceiver(powerKeyReceiver, new IntentFilter(
				"RECORD_THUMBNAIL"));
		registerReceiver(powerKeyReceiver, new IntentFilter(
				"CMD_FAILED"));


		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo currentWifi = wm.getConnectionInfo();
		gl_curSSID = currentWifi.getSSID();
		gl_ctx = this;

		checkIsFwFolderCreate();

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// The message service is started only outside playback; onDestroy stops it when
		// serviceIntent was set.
		if (isPlayback == false) {
			serviceIntent = new Intent(this, MessageService.class);
			startService(serviceIntent);
		}

		init(1);
		doBind();

		// The title bar is hidden when the display is rotated to either landscape orientation.
		if (this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90 || this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
			preview_title.setVisibility(View.GONE);
		} else {
			preview_title.setVisibility(View.VISIBLE);
		}

		this.wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(RTSPClient.this);
		gl_isFirstStartActivity = true;
		// On first use the current network's SSID, with quotes stripped, is saved as the device
		// SSID; later runs keep the stored value.
		if ( prefs.getString("DEVICE_SSID", "").equals("") ){
			gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"","");
			prefs.edit().putString("DEVICE_SSID",
					gL_wifiManager_ssid).commit();
		}
		
		alphaAnimation_iphoneRec.setDuration(1000);
		alphaAnimation_iphoneRec.setRepeatCount(Animation.INFINITE);
		
		// Runs on the main thread because it is created there. Each 600 ms tick counts
		// g_auto_hide_button down, so the bottom bar fades out after 10 idle ticks (about 6 s).
		// gl_PhoneRecStatus flips on every tick while phone recording is in state 2.
		Handler upstatus_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 1:
					g_phoneRec_cnt++;
					// auto-hide the bottom bar after a period without interaction
					if (bot_layout.isShown()){
						if ( g_auto_hide_button > 0 ){
							g_auto_hide_button--;
						}else{
							AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
							am.setDuration(700);
							bot_layout.startAnimation(am);
							bot_layout.setVisibility(View.GONE);
							isShowClick = false;
							g_auto_hide_button = 10;
						}
					}
					if (gl_isStartRecordState==2){
						if ( gl_PhoneRecStatus == false )
							gl_PhoneRecStatus =true;
						else
							gl_PhoneRecStatus =false;
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		upstatus_timer = new Timer();
		upstatus_timertask = new TimerTask() {
			@Override
			public void run() {

				Message message = new Message();
				message.what = 1;
				upstatus_handler.sendMessage(message);
			}
		};
		// First tick after 600 ms, then every 600 ms; the timer thread only posts a message, and
		// onDestroy cancels the timer.
		upstatus_timer.schedule(upstatus_timertask, 600, 600);
		// Request code 1 is handled in onRequestPermissionsResult, which creates any pending
		// snapshot folder once access is granted.
		ActivityCompat.requestPermissions(RTSPClient.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}

	/**
	 * If the screen was turned off while this activity owned the session, it restarts through
	 * LoadingActivity with "RTSP2"; otherwise it starts the watchdog and the FPS timer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mSwitchingView = false;

		if (isScreenOff == true) {
			isScreenOff = false;
			Intent i = new Intent(this, LoadingActivity.class);
			isInRtspclient = false;
			i.putExtra("from", "RTSP2");
			startActivityForResult(i, ACTIVITY_POWERKEY_REQUEST_CODE);
		} else {
			checkDrawTime();
		}

		if (isPlayback == true) {
			btn_pause.setVisibility(View.GONE);
			btn_dual.setVisibility(View.GONE);
		} else {
			btn_pause.setVisibility(View.VISIBLE);
			btn_dual.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads SHARED_PREFERENCE_SPECIAL_PREVIEW, default 0; 1 lets a 1280-wide stream use the
	 * Decoder path.
	 */
	private static int getPerformanceState() {
		return prefs.getInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", 0);
	}

	/**
	 * The audio decoder is initialised before the audio track, and SPS/PPS are cleared so the next
	 * stream waits for fresh parameter sets. The receivers registered here are unregistered in
	 * onStop, keeping registrations balanced across restarts.
	 */
	@Override
	protected void onStart() {
		AacDecode.audioDecodeInit();
		
		String tmpList = prefs.getString("DEVICE_VERSION_LIST", "");
		
		try {
			// A missing or unparsable version list leaves an empty map, so every SSID is treated
			// as unknown and queried.
			mListObject = new JSONObject(tmpList);
		} catch (JSONException e1) {
			e1.printStackTrace();
			mListObject = new JSONObject();
		}
		
		isInRtspclient = true;

		sps = null;
		pps = null;
		isInit = false;
		gl_FFmpeg = 1;

		mAudioHanHandler = new Handler();
		setAudioTrack();
		super.onStart();
		isCloseFormatDialog = false;

		isRestartActivity = false;
		gl_isStartRtsp = false;

		mAppRecordType = prefs.getString("SP_APP_RECORD_TYPE", "mp4");

		int tmpForceI = prefs.getInt("SP_FORCE_I", 0);
		int tmpWifiFlag = prefs.getInt("SP_AUTO_WIFI_CONNECT", 0);
		int tmpDebugFlag = prefs.getInt("SP_DEBUG_MODE", 0);

		if (tmpDebugFlag == 1) {
			mIsDeBugMode = true;
		} else {
			mIsDeBugMode = false;
		}

		if (tmpWifiFlag == 1) {
			mIsWifiAutoConnect = true;
		} else {
			mIsWifiAutoConnect = false;
		}

		// Values other than 0 and 1 leave the native setting untouched; the drop-frame preference
		// below is handled the same way.
		if (tmpForceI == 1) {
			setForceITag(1);
		} else if (tmpForceI == 0) {
			setForceITag(0);
		}

		int tmpDrop = prefs.getInt("dropflag", 1);
		gl_isStartRecordState = 0;

		if (tmpDrop == 1) {
			setDropFrame(1);
		} else if (tmpDrop == 0) {
			setDropFrame(0);
		}

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_STREAM_VIDEO"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_STATUS"));

		registerReceiver(receiver, new IntentFilter(
				"android.net.wifi.SCAN_RESULTS"));

		registerReceiver(receiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));

		registerReceiver(receiver, new IntentFilter(
				"android.intent.action.CLOSE_SYSTEM_DIALOGS"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_RECORD_STATUS"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_TAKE_PICTURE"));

		registerReceiver(receiver, new IntentFilter(
				"broadcast_socket_connect"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_VIDEO_STATUS"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_FORMATE_SD_CARD"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_SD_FORMAT"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_RETRY"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_STOP_RECEIVE"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_IQ_VERSION"));
		

		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.initializing));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();


		// Clearing the decoders and width makes the Decoder path rebuild on the first frame of the
		// new stream.
		gl_width = 0;
		vgaDecoder_l = null;
		vgaDecoder_r = null;

		title_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		acquireWakeLock();

		try {
			isPlayback = this.getIntent().getBooleanExtra("isPlayback", false);
			playbackFile = this.getIntent().getStringExtra("playbackFile");
		} catch (Exception e) {
		}

		if (isPlayback == true) {
			top_layout.setVisibility(View.GONE);
			bot_layout.setVisibility(View.GONE);
			title_icon.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);
		} else {
			// The seek bar that widens the gap between the two views is only shown in dual view.
			if (dual.getDualView() == true) {
				seekBar.setVisibility(View.VISIBLE);
			} else {
				seekBar.setVisibility(View.GONE);
			}
			title_icon.setVisibility(View.GONE);
			top_layout.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}

		gl_isStopGetVideo = false;
		isShowResolution = true;

		fps_text = (TextView) findViewById(R.id.fps_text);
		resolution_text = (TextView) findViewById(R.id.resolution_text);

		prefs.getString("DEVICE_SSID", "");
		isPause = false;
		gL__current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"","");
		gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"","");
		// connect() runs while the progress dialog is up; the 100 ms sleep below blocks the main
		// thread before the dialog is dismissed.
		connect();

		title_text.setText(gL_wifiManager_ssid);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		progressDialog.dismiss();

		// Must run before onResume, because checkDrawTime posts through mHandler.
		CreateMessageHandler();
		gl_isHomeKeyPress = false;

	}

	/**
	 * Resets the SD flags to -1 so the next onExtraData report is always passed on. With Wi-Fi up,
	 * a start after Home asks the service to reconnect, a start after screen-off reconnects and
	 * returns early, and a plain restart asks for the firmware version. Without Wi-Fi it scans
	 * when auto-connect is on and returns false.
	 */
	private boolean connect() {

		initialDecode(false, 2, 0);
		gl_sd_status = -1;
		gl_rec_running = -1;
		gl_sd_capacity = -1;
		gl_sd_fromat = -1;
		gL__current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"","");
		gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"","");
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {

			prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "WIFIAV-HD_");
			if (gl_isFirstStartActivity == true) {
				if (gl_isHomeKeyPress == true) {
					if (service != null) {
						service.reconnect(0);
					}
				}
			} else {
				if (isScreenOff == true) {
					if (service != null) {
						service.reconnect(1);
					}
					return true;
				}
				if (gl_isHomeKeyPress == true){
					gl_isFirstStartActivity = true;
					if (service != null) {
						service.reconnect(2);
					}
				}else{
					getIQVersion(0);
				}
			}
			return true;
		} else {
			if (mIsWifiAutoConnect == true) {
				scan();
			}
			CHECK_TIME = 3000;
			
		}
		return false;
	}

	/**
	 * Shows a short toast only in debug mode; posted through uiHandler so that static status code
	 * can call it.
	 */
	private static void showDebugMsg(final String msg) {
		if (mIsDeBugMode == true) {
			uiHandler.post(new Runnable() {
				public void run() {
					MessageToast.toast(gl_activity, 800, msg);
				}
			});
		}
	}
	
	/**
	 * Looks up the current SSID in the stored version map; returns -1 when the SSID is absent or
	 * its value is not an int.
	 */
	private int getCurrentRunVersion(){
		int res = -1;
		String tmpSssid = getCurrentSsid();
		if (mListObject.has(tmpSssid)) {
			try {
				 res = mListObject.getInt(tmpSssid);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Version 0 goes through startRTSP, which sends the StreamVideo command; version 1 reconnects
	 * the command socket if needed and opens RTSP directly. An unknown version is queried on a new
	 * thread, and the BROADCAST_GET_IQ_VERSION handler stores the answer and starts the stream.
	 * The argument is not read.
	 */
	private void getIQVersion(int i) {
		int tmpVersion = getCurrentRunVersion();
		if ( tmpVersion == 0 ){
			Const.Current_version = 0;
			startRTSP();
			runOnUiThread(new Runnable() {
				public void run() {
					iv_phonePushTalk.setVisibility(View.GONE);
				}
			});
		}else if (tmpVersion == 1 ){
			Const.Current_version = 1;
			if ( isCmdSocketConnect() == false && service != null ){
				service.reconnect(7);
			}
			openRTSP(4);
			runOnUiThread(new Runnable() {
				public void run() {
					iv_phonePushTalk.setVisibility(View.GONE);
				}
			});
		}else{
			// version of this device is unknown yet, ask it
			Thread t = new Thread(new Runnable() {
				public void run() {
					service.send(cmd.getIqVersion().toString());
					CHECK_TIME = 3000;
				}
			});
			t.start();
		}
	}

	/**
	 * Synchronized on the activity, the same monitor the BROADCAST_STREAM_VIDEO handler locks, so
	 * both paths check and set mIsDoRtspFlow as one step. A failed setup() is torn down, a failed
	 * open needs nothing more, and receive starts at 640 for index 0 and 1280 otherwise.
	 * mIsDoRtspFlow stays true meanwhile so the watchdog does not restart the stream.
	 */
	private synchronized void openRTSP(int i) {

		if (mIsDoRtspFlow == false) {
			mIsDoRtspFlow = true;
			if (gl_isStartRtsp == false) {
				if (openWithPath(strVideoPath) == 0) {
					if (setup() == 0) {
						gl_isStartRtsp = true;
						setNetworkOption(3, 3);
						setFFmpegDraw(1);
						if (gl_resolution == 0) {
							startReceive(640, 0);
						} else {
							startReceive(1280, 0);
						}
					} else {
						tearDown();
					}
				}
			}
			mIsDoRtspFlow = false;
		}
	}

	/**
	 * Sends StreamVideo with gl_mask from a new thread; the watchdog interval is set back to 3000
	 * ms afterwards.
	 */
	private void startRTSP() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				showDebugMsg("StreamVideo");
				service.send(cmd.StreamVideo("", 1, -1, gl_mask).toString());
				CHECK_TIME = 3000;
			}
		});

		t.start();
	}

	/**
	 * Teardown order matters: recording stops before the stream, the watchdog and FPS timer stop
	 * before native resources are freed, and the 200 ms pause lets receiving settle before codec
	 * and draw surfaces are released. The service is closed only when this activity still owns the
	 * session, not when it is moving to another screen.
	 */
	@Override
	protected void onStop() {
		mAudioHanHandler = null;
		super.onStop();
		
		gl_isStartRecordState = 0;
		
		stopRecord();

		releaseWakeLock();

		isPause = true;

		gl_isFirstStartActivity = false;

		gl_isStopGetVideo = true;

		gl_isfirstSetResolution = true;
		gl_isFirstStartStream = true;
		// Ends the watchdog loop at its next check; WaitForThreadStop below also interrupts its
		// sleep.
		mIsCheckRun = false;

		stopJniLive(0);
		mPushTalkController.isPushTalk();
		releaseAudioTrack();
		AacDecode.audioDecodeDeAlloc();
		
		isGetVideoPath = false;
		if (mCheckDataThread != null) {
			WaitForThreadStop(mCheckDataThread);
			mCheckDataThread = null;
		}

		if (getFPSTimer != null) {
			getFPSTimer.cancel();
			getFPSTimer = null;
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		codecDeAlloc2();
		DrawDestroy();
		Draw2Destroy();

		if (vgaDecoder_l != null) {
			vgaDecoder_l.stopRunning();
			vgaDecoder_l = null;
		}

		if (vgaDecoder_r != null) {
			vgaDecoder_r.stopRunning();
			vgaDecoder_r = null;
		}

		mSurface_l = null;
		mSurface_r = null;

		System.gc();
		unregisterReceiver(receiver);

		if (isInRtspclient == true)
			if (service != null){
				service.close();
			}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Acts only while the stream is started, so repeat calls do nothing. The flag is cleared first
	 * so other threads see the stream as down, and version 0 devices are also told to finish
	 * streaming the current file. The argument is not read.
	 */
	static public void stopJniLive(int isStop) {
		if ( gl_isStartRtsp == true ){
			gl_isStartRtsp = false;
			stopRecv();
			tearDown();
			if ( Const.Current_version == 0 && service != null )
			{
				showDebugMsg("StreamVideofinish");
				service.send(cmd.StreamVideoFinish(filename, gl_mask).toString());
			}
		} 
	}

	/**
	 * Undoes onCreate: unregisters powerKeyReceiver, unbinds, stops the status timer and the
	 * connect monitor thread, and stops the service it started.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(powerKeyReceiver);

		closeProgressDialog();

		isPlayback = false;

		doUnbind();

		service = null;

		upstatus_timer.cancel();

		if (t_connect != null) {
			WaitForThreadStop(t_connect);
			t_connect = null;
		}

		if (serviceIntent != null)
			stopService(serviceIntent);
	}

	/**
	 * Time of the last back press, used for the two-press exit.
	 */
	private long exitTime = 0;

	/**
	 * Outside playback a second back press within 2000 ms finishes; for example, presses 1500 ms
	 * apart exit, while presses 2500 ms apart show the hint again. Playback returns
	 * RESULT_CANCELED at once. Other keys return false and are not consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			closeProgressDialog();

			if (isPlayback == false) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					exitTime = System.currentTimeMillis();
					Toast.makeText(this,
							getString(R.string.press_back_again_to_exit),
							Toast.LENGTH_SHORT).show();
				} else {
					finish();
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			handled = true;
		}

		return handled;
	}

	/**
	 * Toggles the bars and resets the auto-hide countdown to 10 ticks. Showing fades them in over
	 * 700 ms; hiding fades them out and only sets them invisible after 700 ms, so the fade can
	 * play out first.
	 */
	private void barDisplay() {

		isShowClick = !isShowClick;

		g_auto_hide_button = 10;
		if (isShowClick == true) {
			runOnUiThread(new Runnable() {
				public void run() {
					top_layout.setVisibility(RelativeLayout.VISIBLE);
					bot_layout.setVisibility(RelativeLayout.VISIBLE);
				}
			});

			AlphaAnimation am = new AlphaAnimation(0.0f, 1.0f);
			am.setDuration(700);
			top_layout.startAnimation(am);
			bot_layout.startAnimation(am);
		} else {
			AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
			am.setDuration(700);
			top_layout.startAnimation(am);
			bot_layout.startAnimation(am);
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					top_layout.setVisibility(RelativeLayout.INVISIBLE);
					bot_layout.setVisibility(RelativeLayout.INVISIBLE);
				}
			}, 700);
		}

	}

	/**
	 * 1 places the 150x150 px pause button under the preview at the right; any other value centres
	 * it vertically at the right.
	 */
	public void PauseBtnsetLayoutParam(int porpra) {
		RelativeLayout.LayoutParams para_btn;
		if (porpra == 1) {
			para_btn = new RelativeLayout.LayoutParams(150, 150);
			para_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			para_btn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
		} else {
			para_btn = new RelativeLayout.LayoutParams(150, 150);
			para_btn.addRule(RelativeLayout.CENTER_VERTICAL);
			para_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		btn_pause.setLayoutParams(para_btn);

	}

	/**
	 * isShowClick is forced false so barDisplay flips it to true, which means the bars are always
	 * shown after rotation. With a 1080 px wide display, dual view gives a 303 px tall preview
	 * with 540x297 images (540/16 = 33, times 9), while single view gives 607 px and a 1080x603
	 * image. initOrientationConfig runs last and places the buttons again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		isShowClick = false;
		barDisplay();

		if (dualState) {
			dual.setPaddingMeddle(0);
			seekBar.setProgress(0);
		}

		if (isPlayback == true) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				preview_title.setVisibility(View.VISIBLE);
				fullscreen(false);
			} else {
				preview_title.setVisibility(View.GONE);
				fullscreen(true);
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
			RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
					mDisplayWidth, mDisplayWidth * 9 / 16);
			para2.addRule(RelativeLayout.CENTER_IN_PARENT);

			if (Llayout_preview != null) {
				Llayout_preview.setLayoutParams(para2);
			}
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				RelativeLayout.LayoutParams para_btn;
				para_btn = new RelativeLayout.LayoutParams(150, 150);
				para_btn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
				para_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btn_dual.setLayoutParams(para_btn);

				RelativeLayout.LayoutParams pause_btn;
				pause_btn = new RelativeLayout.LayoutParams(150, 150);
				pause_btn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
				pause_btn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btn_pause.setLayoutParams(pause_btn);

				RelativeLayout.LayoutParams fresh_btn;
				fresh_btn = new RelativeLayout.LayoutParams(150, 150);
				fresh_btn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
				fresh_btn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btn_pause.setLayoutParams(fresh_btn);

				preview_title.setVisibility(View.VISIBLE);
				fullscreen(false);
			} else {
				RelativeLayout.LayoutParams para_btn;
				para_btn = new RelativeLayout.LayoutParams(150, 150);
				para_btn.addRule(RelativeLayout.CENTER_VERTICAL);
				para_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btn_dual.setLayoutParams(para_btn);

				RelativeLayout.LayoutParams pause_btn;
				pause_btn = new RelativeLayout.LayoutParams(150, 150);
				pause_btn.addRule(RelativeLayout.CENTER_VERTICAL);
				pause_btn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btn_pause.setLayoutParams(pause_btn);

				RelativeLayout.LayoutParams fresh_btn;
				fresh_btn = new RelativeLayout.LayoutParams(150, 150);
				fresh_btn.addRule(RelativeLayout.CENTER_VERTICAL);
				fresh_btn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btn_pause.setLayoutParams(fresh_btn);

				preview_title.setVisibility(View.GONE);
				fullscreen(true);
			}

			if (dualState) {

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mDisplayWidth = dm.widthPixels;
				mDisplayHeight = dm.heightPixels;
				RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
						mDisplayWidth, mDisplayWidth * 9 / 32);
				para2.addRule(RelativeLayout.CENTER_IN_PARENT);
				if (Llayout_preview != null) {
					Llayout_preview.setLayoutParams(para2);
				}

				dual.setImageSize(mDisplayWidth / 2,
						mDisplayWidth / 2 / 16 * 9);
			} else {

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mDisplayWidth = dm.widthPixels;
				mDisplayHeight = dm.heightPixels;
				RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
						mDisplayWidth, mDisplayWidth * 9 / 16);
				para2.addRule(RelativeLayout.CENTER_IN_PARENT);

				if (Llayout_preview != null) {
					Llayout_preview.setLayoutParams(para2);
				}
				dual.setImageSize(mDisplayWidth, mDisplayWidth / 16 * 9);
			}
		}
		initOrientationConfig();
	}

	/**
	 * In landscape the fps and resolution labels are hidden and the buttons stack at the bottom
	 * right with bottom margins of 150 px (fresh), 300 px (dual) and 450 px (pause). In portrait
	 * they sit below the preview at the right with top margins of 0 (pause), 150 (dual) and 300
	 * (fresh).
	 */
	private void initOrientationConfig() {
		Configuration cf = getResources().getConfiguration();
		int ori = cf.orientation ;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
	        fps_text.setVisibility(View.GONE);
	        resolution_text.setVisibility(View.GONE);
			RelativeLayout.LayoutParams phoneLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getPixels(250));
			phoneLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			phoneLayout.addRule(RelativeLayout.ABOVE, btn_dual.getId());
			phoneLayout.setMargins(0, 0, 20, 100);
			RelativeLayout.LayoutParams pauseLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getPixels(250));
			pauseLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			pauseLayout.addRule(RelativeLayout.ABOVE, btn_pause.getId());
			pauseLayout.setMargins(0, 100, 20, 100);
			RelativeLayout.LayoutParams freshLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getPixels(250));
			freshLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			freshLayout.addRule(RelativeLayout.ABOVE, btn_fresh.getId());
			freshLayout.setMargins(0, 200, 20, 100);

			RelativeLayout.LayoutParams phonePushTalklayoutPara  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			phonePushTalklayoutPara.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			phonePushTalklayoutPara.setMargins(0, 0, 0, 0);
			
			iv_phonePushTalk.setLayoutParams(phonePushTalklayoutPara);
			RelativeLayout.LayoutParams phonesnapshotlayoutPara  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			phonesnapshotlayoutPara.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			phonesnapshotlayoutPara.setMargins(0, 0, 0, 0);
			
			RelativeLayout.LayoutParams phonelayoutPara  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			phonelayoutPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			phonelayoutPara.setMargins(0, 0, 0, 0);

			// dual
			RelativeLayout.LayoutParams para_btn  = new RelativeLayout.LayoutParams(150, 150);
			// With 150 px buttons, this bottom margin is 150 + 150 = 300 px, which puts dual above
			// the fresh button at 150.
			para_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			para_btn.setMargins(0, 0, 0, para_btn.height+150);
			para_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btn_dual.setLayoutParams(para_btn);
			// pause
			RelativeLayout.LayoutParams pause_btn = new RelativeLayout.LayoutParams(150, 150);
			pause_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			pause_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			pause_btn.setMargins(0, 0, 0, para_btn.height+300);
			btn_pause.setLayoutParams(pause_btn);
			// fresh
			RelativeLayout.LayoutParams fresh_btn  = new RelativeLayout.LayoutParams(150, 150);
			fresh_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			fresh_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			fresh_btn.setMargins(0, 0, 0, para_btn.height+0);
			btn_fresh.setLayoutParams(fresh_btn);

			preview_title.setVisibility(View.GONE);
			fullscreen(true);
			
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
	        fps_text.setVisibility(View.VISIBLE);
	        resolution_text.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams phoneLayout = new RelativeLayout.LayoutParams(getPixels(200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			phoneLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			phoneLayout.setMargins(0, 0, 0, 150);
			phoneLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			RelativeLayout.LayoutParams pauseLayout = new RelativeLayout.LayoutParams(getPixels(200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			pauseLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			pauseLayout.setMargins(0, 0, 0, 0);
			pauseLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			RelativeLayout.LayoutParams freshLayout = new RelativeLayout.LayoutParams(getPixels(200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			freshLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			freshLayout.setMargins(0, 0, 0, 0);
			freshLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			RelativeLayout.LayoutParams phonePushTalklayoutPara  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			phonePushTalklayoutPara.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			phonePushTalklayoutPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			iv_phonePushTalk.setLayoutParams(phonePushTalklayoutPara);
			RelativeLayout.LayoutParams phonesnapshotlayoutPara  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			phonesnapshotlayoutPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			phonesnapshotlayoutPara.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			phonesnapshotlayoutPara.setMargins(0, 0, 0, 0);
			// dual
			RelativeLayout.LayoutParams para_btn = new RelativeLayout.LayoutParams(150, 150);
			para_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			para_btn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
			para_btn.setMargins(0, para_btn.height +0, 0, 0);
			btn_dual.setLayoutParams(para_btn);
			// pause
			RelativeLayout.LayoutParams pausebtn = new RelativeLayout.LayoutParams(150, 150);
			pausebtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			pausebtn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
			pausebtn.setMargins(0, 0, 0, 0);
			btn_pause.setLayoutParams(pausebtn);
			// fresh
			RelativeLayout.LayoutParams freshbtn = new RelativeLayout.LayoutParams(150, 150);
			freshbtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			freshbtn.addRule(RelativeLayout.BELOW, R.id.Llayout_preview);
			freshbtn.setMargins(0, para_btn.height*2+0, 0, 0);
			btn_fresh.setLayoutParams(freshbtn);
			
			preview_title.setVisibility(View.VISIBLE);
			fullscreen(false);
			
		}
	}

	/**
	 * Converts dp to pixels rounded to the nearest pixel; at density 2.75, 250 dp gives 687.5 +
	 * 0.5 = 688.
	 */
	public int getPixels(int dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Used for snapshot file names; the pattern sorts by time and contains no colons.
	 */
	private static String getCurrentTime() {
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		return formatter.format(curDate);
	}

	public void my_phone_record() {

	}

	/**
	 * Finds the views and wires their listeners. It also assigns prefs, which onCreate relies on,
	 * and surfaces become available to native drawing only when the TextureView callbacks fire.
	 */
	private void init(int ori_config) {

		rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);
		rl_progress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		ll_dual = (LinearLayout) findViewById(R.id.ll_dual);
		preview_title = findViewById(R.id.preview_title);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// four quick taps on the title toggle debug mode
				long nowTime = System.currentTimeMillis();
				// The count resets whenever taps are 1000 ms or more apart, so reaching 4 takes
				// five taps in a row, each within a second of the previous: the first sets 0, the
				// next four count 1 to 4. bDebugMode is separate from mIsDeBugMode.
				if (nowTime - preTime < 1000) {
					debugCount++;
				} else {
					debugCount = 0;
				}
				preTime = nowTime;
				if (debugCount == 4) {
					bDebugMode = !bDebugMode;
					debugCount = 0;
				}
			}
		});

		record_status = (ImageView) findViewById(R.id.record_status);
		phone_record_status = (ImageView) findViewById(R.id.phone_record_status);
		
		device_snapshot = (ImageView) findViewById(R.id.device_snapshot);
		device_snapshot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs a live command socket; the picture count comes from
				// SHARED_PREFERENCE_CONTINUS_PIC_LENGTH, default 1, and the send runs on a new
				// thread. The result arrives as BROADCAST_TAKE_PICTURE.
				if (service != null && service.isSocketAlive()) {
					Thread t = new Thread() {

						public void run() {
							int coutinus_count = prefs.getInt(
									"SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);
							service.send(cmd.TakePicture(
									coutinus_count).toString());
						}

					};
					t.start();
				}
			}
		});
		
		alphaAnimation.setDuration(1000);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		title_icon = (ImageView) findViewById(R.id.title_icon);
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_preview);

		Llayout_preview = (LinearLayout) findViewById(R.id.Llayout_preview);

		dual = (DualTextureView) findViewById(R.id.dual);

		dual.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				barDisplay();
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		dual.setDualView(dualState);

		dual.setId(DUAL_VIEW_ID);

		// In dual view each image is half the width with a 16:9 height, for example 540x297 on a
		// 1080 px display.
		if (dualState) {
			dual.setImageSize(metrics.widthPixels / 2,
					metrics.widthPixels / 2 / 16 * 9);
		} else {

			dual.setImageSize(mDisplayWidth, mDisplayWidth * 9 / 16);

		}

		mTexture_l = dual.getViewLeft();
		mTexture_l
				.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureUpdated(
							SurfaceTexture surface) {
					}

					@Override
					public void onSurfaceTextureSizeChanged(
							SurfaceTexture surface, int width, int height) {
					}

					@Override
					public boolean onSurfaceTextureDestroyed(
							SurfaceTexture surface) {
						return true;
					}

					@Override
					public void onSurfaceTextureAvailable(
							SurfaceTexture surface, int width, int height) {
						// Each Surface wraps its SurfaceTexture and goes straight to native
						// drawing: left to DrawInit, right to Draw2Init. Returning true from the
						// destroy callbacks lets the TextureView release the texture itself.
						mSurface_l = new Surface(surface);
						DrawInit(mSurface_l);
					}
				});
		mTexture_r = dual.getViewRight();
		mTexture_r
				.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureUpdated(
							SurfaceTexture surface) {
					}

					@Override
					public void onSurfaceTextureSizeChanged(
							SurfaceTexture surface, int width, int height) {
					}

					@Override
					public boolean onSurfaceTextureDestroyed(
							SurfaceTexture surface) {
						return true;
					}

					@Override
					public void onSurfaceTextureAvailable(
							SurfaceTexture surface, int width, int height) {
						mSurface_r = new Surface(surface);

						Draw2Init(mSurface_r);
					}
				});

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setMax(SEEKBAR_MAX_VALUE);
		seekBar.setProgress(0);
		// In dual view both images shrink by the progress value and the middle padding grows; at
		// progress 100 on a 1080 px display each image is 440 wide and 440/16*9 = 243 high.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				dual.setPaddingMeddle(seekBar.getProgress());
				dual.setImageSize(mDisplayWidth / 2 - seekBar.getProgress(),
						(mDisplayWidth / 2 - seekBar.getProgress()) / 16 * 9);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		btn_dual = (Button) findViewById(R.id.btn_dual);

		if (isPlayback == false)
			if (dualState) {
				btn_dual.setBackgroundResource(R.drawable.ic_single);
			} else {
				btn_dual.setBackgroundResource(R.drawable.ic_dual);
			}

		btn_pause = (Button) findViewById(R.id.btn_pause);

		if (isPlayback == false)
			if (pauseState) {
				btn_pause.setBackgroundResource(R.drawable.ic_pause_h);
			} else {
				btn_pause.setBackgroundResource(R.drawable.ic_pause_l);
			}

		btn_fresh = (Button) findViewById(R.id.Btn_Fresh);

		// Outside playback the decoders are cleared so they are rebuilt on the next stream;
		// playback forces single view.
		if (isPlayback == false) {
			vgaDecoder_l = null;
			vgaDecoder_r = null;
			dual.setDualView(dualState);
			gl_isfirstSetResolution = true;
		} else {
			dualState = false;
		}

		// Toggles native drawing; pauseState also makes onAudioData drop audio.
		btn_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openLayoutProgress(200);
				pauseState = !pauseState;

				if (pauseState == true) {
					setFFmpegDraw(0);
					btn_pause.setBackgroundResource(R.drawable.ic_pause_h);
				} else {
					setFFmpegDraw(1);
					btn_pause.setBackgroundResource(R.drawable.ic_pause_l);
				}
			}
		});

		// Returns to the splash screen and clears isInRtspclient first so onStop does not close
		// the service.
		btn_fresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(RTSPClient.this, SplashActivity.class);
				isInRtspclient = false;
				startActivity(i);
				finish();
				if (dialog != null) {
					dialog.dismiss();
				}

			}
		});

		// Toggles dual view, shows the seek bar only in dual view, and resizes the preview to a
		// 9/32 (dual) or 9/16 (single) height of the display width.
		btn_dual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openLayoutProgress(200);
				dualState = !dualState;

				if (dualState) {
					btn_dual.setBackgroundResource(R.drawable.ic_single);

				} else {
					btn_dual.setBackgroundResource(R.drawable.ic_dual);

				}

				dual.setDualView(dualState);

				if (dual.getDualView() == true) {
					seekBar.setVisibility(View.VISIBLE);
				} else {
					seekBar.setVisibility(View.GONE);
				}

				if (dualState) {
					dual.setPaddingMeddle(0);
					seekBar.setProgress(0);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mDisplayWidth = dm.widthPixels;
					mDisplayHeight = dm.heightPixels;

					RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
							mDisplayWidth, mDisplayWidth * 9 / 32);
					para2.addRule(RelativeLayout.CENTER_IN_PARENT);

					dual.setImageSize(mDisplayWidth / 2 - SEEKBAR_MAX_VALUE
							/ 2, (mDisplayWidth / 2 - SEEKBAR_MAX_VALUE / 2)
							/ 16 * 9);
					dual.setImageSize(mDisplayWidth / 2,
							(mDisplayWidth / 2) / 16 * 9);
					if (Llayout_preview != null) {
						Llayout_preview.setLayoutParams(para2);
					}
				} else {

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mDisplayWidth = dm.widthPixels;
					mDisplayHeight = dm.heightPixels;

					RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
							mDisplayWidth, mDisplayWidth * 9 / 16);
					para2.addRule(RelativeLayout.CENTER_IN_PARENT);
					dual.setImageSize(mDisplayWidth, mDisplayWidth * 9 / 16);
					if (Llayout_preview != null) {
						Llayout_preview.setLayoutParams(para2);
					}

				}

			}
		});

		if (isPlayback == false) {
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
					mDisplayWidth, mDisplayWidth * 9 / 32);
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(para);
		} else {
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
					mDisplayWidth, mDisplayWidth * 9 / 16);
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(para);
		}

		resolution_text = (TextView) findViewById(R.id.resolution_text);
		fps_text = (TextView) findViewById(R.id.fps_text);

		fps_text.setText(getString(R.string.fps));

		// The label follows gl_width; at 0 it keeps its layout default until the video status
		// arrives.
		if (isPlayback == true) {
			resolution_text.setText(getString(R.string.resolution) + " 1920 x 1080");
		} else {
			if (gl_width == 640)
				resolution_text.setText(getString(R.string.resolution) + " 640 x 360");
			else if (gl_width == 1280)
				resolution_text.setText(getString(R.string.resolution) + " 1280 x 720");
			else if ( gl_width == 720)
				resolution_text.setText(getString(R.string.resolution) + "720x576/720x480");

		}
		mIsConnection = false;
		top_layout = (RelativeLayout) findViewById(R.id.top_layout);
		bot_layout = (LinearLayout) findViewById(R.id.bot_layout);

		// Both bars consume their own touches so taps on them do not fall through to the views
		// underneath.
		top_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		bot_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Clears isInRtspclient before finishing so onStop leaves the service open for the
		// settings screen.
		camera_settings = (ImageView) findViewById(R.id.camera_settings);
		camera_settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isPause = true;
				Intent i = new Intent(RTSPClient.this, SettingActivity.class);
				isInRtspclient = false;
				startActivity(i);
				finish();
			}
		});

		device_record_file = (ImageView) findViewById(R.id.device_record_file);
		device_record_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The device file browser needs a bound service with a live socket; otherwise a
				// not-ready toast is shown.
				if (service == null) {
					Toast.makeText(RTSPClient.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
				} else if (service.isSocketAlive() == false){
					Toast.makeText(RTSPClient.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
				} else {
					isPause = true;
					Intent i = new Intent(RTSPClient.this,
							FileTypeActivity.class);
					RTSPClient.isInRtspclient = false;
					startActivity(i);
					finish();
				}
			}
		});

		phone_record_file = (ImageView) findViewById(R.id.phone_record_file);
		phone_record_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isPause = true;
				Intent i = new Intent(RTSPClient.this,
						FileTypeManagerActivity.class);
				RTSPClient.isInRtspclient = false;
				startActivity(i);
				finish();
			}
		});

		iv_phoneSnapshot = (ImageView) findViewById(R.id.phone_snapshot);
		// Grabs the left view as a bitmap sized by gl_resolution (unknown indices use 640x360) and
		// saves it as a quality-100 JPEG named by time. If the folder cannot be created, the path
		// is kept and storage permission is requested so the permission callback can create it.
		iv_phoneSnapshot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (gl_isStartRtsp == false) {
							MessageToast.toast(gl_activity, 500, getString(R.string.no_connect_device));
						} else {
							Bitmap bmp;
							if (gl_resolution == 0) {
								bmp = mTexture_l.getBitmap(640, 360);
							} else if (gl_resolution == 1) {
								bmp = mTexture_l.getBitmap(1280, 720);
							}else if (gl_resolution == 2) {
								bmp = mTexture_l.getBitmap(720, 576);
							}
							else {
								bmp = mTexture_l.getBitmap(640, 360);
							}

							File fileName;
							File filePath = new File(Const.PHONE_SNAPSHOT_PATH);
							if (!filePath.exists()) {
								boolean bret = filePath.mkdirs();
								if(!bret){
									System.out.println("err!");
									strCommPath = Const.PHONE_SNAPSHOT_PATH;
									ActivityCompat.requestPermissions(RTSPClient.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
								}
							}

							fileName = new File(filePath,getCurrentTime() + ".jpg");

							// try-with-resources closes the stream on both paths; on failure a
							// toast reports it and the success toast is skipped.
							try (FileOutputStream out = new FileOutputStream(fileName)) {

								bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.flush();
							} catch (Exception e) {
								e.printStackTrace();
								MessageToast.toast(gl_activity, 300, getString(R.string.take_picture_fail));
								return;
							}

							uiHandler.post(new Runnable() {
								public void run() {
									MessageToast.toast(gl_activity, 300,
											gl_activity.getString(R.string.take_picture_success));
								}
							});
							System.gc();
						}
					}
				});

		iv_phonerecord = (ImageView) findViewById(R.id.phone_record);
		// Stopping waits so that a clip lasts about 3 s, with a 500 ms minimum: stopping at 1200
		// ms waits 1800 ms, at 2800 ms or 10 s waits 500 ms. Starting needs a free-size result of
		// at least 200 from recordUtil, reads the clip length (default 30), and moves to state 1
		// so recording begins at the next IDR.
		iv_phonerecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (gl_isStartRtsp == false) {
					MessageToast.toast(gl_activity, 500, getString(R.string.no_connect_device));
				} else {

					if (gl_isStartRecordState == 1 || gl_isStartRecordState == 2) {
						if (gl_FFmpeg == 1) {
							setGetFrameTag(0);
						}
						// keep the recording at least 3 s long before it is saved
						int recordtime = (int) (System.currentTimeMillis() - gl_startRecordTime);
						openRecordProgressDialog(getString(R.string.saving_file),getString(R.string.waiting));
						int tmp = 3000 - recordtime;
						if (tmp < 500) {
							tmp = 500;
						}
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								// State goes to 0 first so onVideoData stops queuing frames before
								// the recorder is stopped.
								gl_isStartRecordState = 0;
								if (recordWaidDialog != null) {
									stopRecord();
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									recordWaidDialog.dismiss();
									recordWaidDialog = null;
								}
							}
						}, tmp);
					} else {
						if (recordUtil.getSDCardFreeSize() < 200) {
							Toast.makeText(RTSPClient.this, R.string.storage_space_less, Toast.LENGTH_SHORT).show();
						} else {
							if (gl_FFmpeg == 1) {
								setGetFrameTag(1);
							}
							gl_startRecordTime = System.currentTimeMillis();
							int tmpLength = prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 30);
							recordUtil.setRecordLength(tmpLength);
							gl_isStartRecordState = 1;
							phone_record_status.startAnimation(alphaAnimation_iphoneRec);
							phone_record_status.setAlpha(1.0f);
							phone_record_status.setImageResource(R.drawable.ic_phone_record);
						}
					}
				}
			}
		});

		iv_deviceRecord = (ImageView) findViewById(R.id.device_record);
		iv_deviceRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the opposite of isRecordOn on a new thread; the result comes back as
				// BROADCAST_SET_RECORD_STATUS, and the icon changes when onExtraData reports the
				// new state.
				if (gl_bool_isNoSdCard) {
					toastMessage(gl_activity
							.getString(R.string.NoSdCard));
				} else {
					final int status = isRecordOn == true ? 0 : 1;

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (service != null)
								service.send(cmd.SetRecordStatus(status).toString());

						}
					});
					t.start();
				}
			}
		});

		// Sizes the preview for the current dual state, replacing the 9/32 height set earlier in
		// this method.
		if (isPlayback == false) {
			if (dualState) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mDisplayWidth = dm.widthPixels;
				mDisplayHeight = dm.heightPixels;
				RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 32);
				para2.addRule(RelativeLayout.CENTER_IN_PARENT);
				if (Llayout_preview != null) {
					Llayout_preview.setLayoutParams(para2);
				}
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mDisplayWidth = dm.widthPixels;
				mDisplayHeight = dm.heightPixels;
				RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
				para2.addRule(RelativeLayout.CENTER_IN_PARENT);
				if (Llayout_preview != null) {
					Llayout_preview.setLayoutParams(para2);
				}
			}
		}
		// Created off-layout when still null so the listener and layout calls below always have an
		// object.
		if (rl_phonelayout == null)
			rl_phonelayout = new RelativeLayout(this);


		if (iv_phonePushTalk == null)
			iv_phonePushTalk = new ImageView(this);

		// Hands off to the push-talk controller behind a non-cancelable dialog that closes after 1
		// s.
		this.iv_phonePushTalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gl_isStartRtsp == false) {
					 MessageToast.toast(gl_activity, 500, getString(R.string.no_connect_device));
				} else {
					openPushTalkProgressDialog(getString(R.string.push_talk), getString(R.string.please_wait));
					mPushTalkController.isPushTalk();
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							pushtalkWaitDialog.dismiss();
						}
					}, 1000);
				}
			}
		});

		// init also resets phone recording to idle before placing the buttons for the current
		// orientation.
		gl_isStartRecordState = 0;
		initOrientationConfig();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is canceled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Creates the snapshot folder left pending by a failed mkdirs only when storage is
				// mounted and a path is waiting, then clears it so it is created once.
				boolean sdCardExist = Environment.getExternalStorageState()  
	                    .equals(android.os.Environment.MEDIA_MOUNTED);
	            if(sdCardExist&&strCommPath.length()>0)   
	            { 
	  				File filePath =new File(strCommPath);
	  				if (!filePath.exists()) {
	  					boolean bret=	filePath.mkdirs(); 
	  					Log.d("RTSPClient", "path1 create:"+bret);
	  				}
	  				strCommPath = "";
	            }else{
	            	return;
	            }
			} 
		}
		}
	}

	/**
	 * Set by the Home key branch of the receiver; connect() reads it to pick a reconnect path.
	 */
	private boolean gl_isHomeKeyPress = false;
	private boolean gl_isPowerKeyPress = false;
	private boolean gl_PhoneRecStatus = false;
	/**
	 * Start time of the phone recording, used to keep clips at least 3 s long.
	 */
	private long gl_startRecordTime = 0;
	private boolean isScreenOff = false;
	private void click_phone_record() {

	}

	/**
	 * Stops the recorder if one exists and always resets the state and the phone record icon, so
	 * it can be called when nothing is recording.
	 */
	private void stopRecord() {
		if (recordUtil!=null) {
			recordUtil.stopRecord();
		}
		gl_isStartRecordState = 0;
		phone_record_status.setImageResource(R.drawable.ic_phone_not_record);
		phone_record_status.setAnimation(null);

	}
	ProgressDialog pDialog;
	ProgressDialog progressDialog;
	private ProgressDialog pushtalkWaitDialog;
	private ProgressDialog recordWaidDialog;
	/**
	 * Non-cancelable so the user cannot dismiss it before the delayed dismiss runs.
	 */
	private void openPushTalkProgressDialog(String title, String msg) {
		pushtalkWaitDialog = new ProgressDialog(this);
		pushtalkWaitDialog.setTitle(title);
		pushtalkWaitDialog.setMessage(msg);
		pushtalkWaitDialog.setIndeterminate(true);
		pushtalkWaitDialog.setCanceledOnTouchOutside(false);
		pushtalkWaitDialog.setCancelable(false);
		pushtalkWaitDialog.show();
	}
	
	private void openRecordProgressDialog(String title, String msg) {
		recordWaidDialog = new ProgressDialog(this);
		recordWaidDialog.setTitle(title);
		recordWaidDialog.setMessage(msg);
		recordWaidDialog.setIndeterminate(true);
		recordWaidDialog.setCanceledOnTouchOutside(false);
		recordWaidDialog.setCancelable(false);
		recordWaidDialog.show();
	}
	
	/**
	 * With Wi-Fi off only an alert is shown; otherwise isScan marks that a result is expected, so
	 * the scan-results handler ignores scans it did not start.
	 */
	private void scan() {
		if (wifiManager.isWifiEnabled() == false) {
			openAlertDialog(getString(R.string.device_scan_failure),getString(R.string.please_open_wifi));
		} else {
			wifiManager.startScan();
			isScan = true;

			openProgressDialog(getString(R.string.scan_wifi),
					getString(R.string.please_wait));
		}
	}

	public static native int getSnapShotData(byte[] jpeg);

	public static native void codecDeAlloc2();

	public static native void DrawInit(Surface mSurface);

	public static native void getRgbaData(final int lineSize);

	public static native void DrawDestroy();

	public static native void Draw2Destroy();

	public static native void Draw2Init(Surface mSurface);

	public static native int takeSnapShot();

	/**
	 * Called with 1 when phone recording starts and 0 when it stops, only on the native drawing
	 * path.
	 */
	public static native int setGetFrameTag(final int mode);
	
	public static native int getFPS();

	public static native int resetWidth();

	/**
	 * 1 turns native drawing on, 0 turns it off, as the pause button and onNotify use it.
	 */
	public static native void setFFmpegDraw(final int index);

	public static native void setForceITag(final int tag);

	/**
	 * Started with 640 when gl_resolution is 0 and 1280 otherwise.
	 */
	private native void startReceive(final int width, int format);

	/**
	 * Callers treat 0 as success; any other value leads to tearDown.
	 */
	private native int setup();

	/**
	 * Callers treat 0 as success and skip setup otherwise.
	 */
	private native int openWithPath(String path);

	private native void initialDecode(final boolean dual_mode,
			final int recordIndex, int sps_index);

	private static native void tearDown();

	private static native void stopRecv();

	private native int setNetworkOption(int nNetworkMode,
			int nBackwardChannelProtocol);

	public static native void setDropFrame(final int dropIndex);

	/**
	 * Formats seconds as HH:MM:SS; 3725 gives hours 01, remainder 125, minutes 02, seconds 05, so
	 * "01:02:05".
	 */
	private String intToDate(int second) {
		String hours = "00", minute = "00";

		if (second > 3600) {
			hours = String.format("%02d", second / 3600);
			second %= 3600;
		}
		if (second > 60) {
			minute = String.format("%02d", second / 60);
			second %= 60;
		}
		return hours + ":" + minute + ":" + String.format("%02d", second);
	}

	/**
	 * Handles MSG_TYPE_RESULT messages by reading the "Result" int from the bundle and passing it
	 * to ProcessResult.
	 */
	public void CreateMessageHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TYPE_RESULT: {
					int iResult = msg.getData().getInt("Result");
					ProcessResult(iResult);
					break;
				}

				default:
					break;
				}
			}
		};
	}

	/**
	 * Finds the configured network whose id matches the current connection and returns its SSID
	 * without quotes; returns "" when there is no manager, no list or no match.
	 */
	private String getSSIDByNetWorkId() {
		if (mwifiManager != null) {
			WifiInfo info = mwifiManager.getConnectionInfo();
			int networkId = info.getNetworkId();
			List<WifiConfiguration> netConfList = mwifiManager
					.getConfiguredNetworks();
			if (netConfList == null) {
				return "";
			}
			Iterator<WifiConfiguration> iterator = netConfList.iterator();
			while (iterator.hasNext()) {
				WifiConfiguration wificonf = iterator.next();
				if (wificonf.networkId == networkId) {
					String ssid = wificonf.SSID;
					if (ssid.contains("\"")) {
						return ssid.replace("\"", "");
					} else {
						return ssid;
					}
				}
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * When the connection info gives an empty SSID or "<unknown ssid>", the SSID is taken from the
	 * saved network configuration instead.
	 */
	private String getCurrentSsid() {
		WifiManager mwifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String ssid = mwifiManager.getConnectionInfo().getSSID().replace("\"", "");

		if (ssid.isEmpty() || ssid.compareToIgnoreCase("<unknown ssid>") == 0) {
			ssid = getSSIDByNetWorkId();
		}

		return ssid;
	}
	
	/**
	 * Maps the active network to TYPE_WIFI or TYPE_MOBILE; no active network or another type gives
	 * TYPE_NOT_CONNECTED.
	 */
	public int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (null != activeNetwork) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return TYPE_WIFI;

			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				return TYPE_MOBILE;
		}
		return TYPE_NOT_CONNECTED;
	}

	/**
	 * Index 0, 1 and 2 set width 640, 1280 and 720 along with the label; any other index leaves
	 * both unchanged.
	 */
	private void setSurfaceBufferSize() {
		if (gl_resolution == 0) {
			gl_width = 640;
			resolution_text.setText(gl_ctx.getString(R.string.resolution)+" 640 x 360");
		} else if (gl_resolution == 1){
			gl_width = 1280;
			resolution_text.setText(gl_ctx.getString(R.string.resolution)+" 1280 x 720");
		}else if (gl_resolution == 2){
			gl_width = 720;
			resolution_text.setText(gl_ctx.getString(R.string.resolution)+" 720 x 576");
		}
	}

	/**
	 * Sends the request on a new thread and shows a toast on the UI thread only when the send
	 * fails.
	 */
	private void getRecordStatus() {
		Thread t = new Thread() {
			public void run() {
				boolean ret = service.send(cmd.GetRecordStatus().toString());
				if (ret == false) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast
									.makeText(
											RTSPClient.this,
											RTSPClient.this
													.getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; conn receives it.
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(RTSPClient.this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

	}

	/**
	 * On connect the activity stores the service, registers itself with it and, outside playback,
	 * starts the socket monitor thread.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			service.setActivity(RTSPClient.this);
			if (isPlayback == false)
				getConnectStatus();
		}

		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};

	private void doUnbind() {
		unbindService(conn);
		isBinded = false;
	}

	/**
	 * Screen-off is recorded only while this activity owns the session, and onResume then restarts
	 * through LoadingActivity. Low local space ends phone recording. A thumbnail request saves the
	 * current frame next to the clip, with the clip extension replaced.
	 */
	BroadcastReceiver powerKeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("android.intent.action.SCREEN_OFF")) {
				if (isInRtspclient == false) {
					return;
				} else {
					isScreenOff = true;
				}
			} else if (action.equals("android.intent.action.SCREEN_ON")	|| action.equals("android.intent.action.USER_PRESENT")) {
			} else if (action.equals("LOCAL_SPACE_IS_NOT_ENOUGHT")) {
				Toast.makeText(RTSPClient.this, R.string.storage_space_less, Toast.LENGTH_SHORT).show();
				gl_isStartRecordState = 0;
				if (gl_FFmpeg == 1) {
					setGetFrameTag(0);
				}
			} else if (action.equals("RECORD_FILE_FAIL")) {
				Toast.makeText(RTSPClient.this, R.string.Record_file_error,	Toast.LENGTH_SHORT).show();
			}else if (action.equals("RECORD_THUMBNAIL")) {
				Bitmap bmp;
				if (gl_resolution == 0) {
					bmp = mTexture_l.getBitmap(640, 360);
				} else if (gl_resolution == 1) {
					bmp = mTexture_l.getBitmap(1280, 720);
				}else if (gl_resolution == 2) {
					bmp = mTexture_l.getBitmap(720, 576);
				} else {
					bmp = mTexture_l.getBitmap(640, 360);
				}

				File filePath = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
				if (!filePath.exists()) {
					filePath.mkdirs();
				}
				File snapshotFile = null;
				if (mAppRecordType.equals("mp4")) {
					// String.replace swaps every occurrence, so ".../clip.mp4" becomes
					// ".../clip.jpg".
					snapshotFile = new File(intent.getStringExtra("ThumbnailPath").replace("mp4", "jpg"));
				} else if (mAppRecordType.equals("avi")) {
					snapshotFile = new File(intent.getStringExtra("ThumbnailPath").replace("avi", "jpg"));
				}
				// The JPEG is written only when the resolved path lies inside the thumbnail
				// folder.
				if (snapshotFile != null && isInsideFolder(filePath, snapshotFile)) {
					try (FileOutputStream out = new FileOutputStream(snapshotFile)) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (action.equals("CMD_FAILED")) {
				intent.getStringExtra("cmd");
			}
		}
	};

	/**
	 * Every action first closes any progress dialog, then advances the connection sequence or
	 * updates status.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			closeProgressDialog();
			if (action.equals("BROADCAST_STREAM_VIDEO")) {
				CURRENT_PREVIEW_STATE = PREVIEW_STATE_STREAM_VIDEO;
				filename = intent.getStringExtra("filename");

				title_text.setText(getCurrentSsid());

				// openRTSP runs on the watchdog's thread too: the check and the start are one step
				synchronized (RTSPClient.this) {
					if ( mIsDoRtspFlow == false && gl_isStartRtsp == false ){
						mIsDoRtspFlow = true;
						if (openWithPath(strVideoPath) == 0) {
							if (setup() == 0) {
								gl_isStartRtsp = true;
								setNetworkOption(3, 3);
								setFFmpegDraw(1);
								if (gl_resolution == 0) {
									startReceive(640, 0);
								} else {
									startReceive(1280, 0);
								}
							} else {
								tearDown();
							}
						}
						mIsDoRtspFlow = false;
					}
				}

			} else if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
				// Only acts for a scan started here, with auto-connect on and the activity in the
				// foreground. A device SSID found in the results, with or without quotes, either
				// starts the stream when the socket is alive or asks the service to reconnect. If
				// the phone is on another network, the device network is added through WifiAdmin.
				// If it is not found, an alert is shown once while isAlreadyAlert is false.
				if (mIsWifiAutoConnect == true) {
					if (isPause == false) {
						if (isScan == false)
							return;
						isScan = false;

						List<ScanResult> scanResults = wifiManager.getScanResults();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient.this);
						String device_ssid = prefs.getString("DEVICE_SSID", "");
						boolean isFind = false;
						for (ScanResult scanResult : scanResults) {
							if (scanResult.SSID.equals(device_ssid)) {
								isFind = true;
								break;
							} else {
								if (scanResult.SSID.equals("\"" + device_ssid+ "\"")) {
									isFind = true;
									break;
								}
							}
						}
						if (isFind) {
							WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
							if ((mWifiInfo.getSSID() != null)&& mWifiInfo.getSSID().equals(device_ssid)) {
								Log.d("Sonix","WiFi Connected(Scan): " + device_ssid);
								title_text.setText(device_ssid);
								
								if (mIsConnection == false) {
									if (strVideoPath != null) {
										if (isPlayback == false) {
											if ( service.isSocketAlive() == true ){
												if (isPlayback == true) {
													service.send(cmd.StreamVideo(
																		playbackFile, 0, 0).toString());
												} else {
													getIQVersion(1);
												}
											}
											else {
												service.reconnect(4);
												gl_isFirstStartActivity = true;
											}
										}
									}
								}
							} else if ((mWifiInfo.getSSID() != null) && mWifiInfo.getSSID().equals("\"" + device_ssid + "\"")) {
								Log.d("Sonix","WiFi Connected(Scan): " + device_ssid);
								title_text.setText(device_ssid);
							} else {
								isConnectDevice = true;
								openProgressDialog(getString(R.string.connecting1), getString(R.string.please_wait));
								Log.d("Rtsp client","rtsp  add network....");
								
								if(device_ssid!=null&&!device_ssid.equals("")) {
									WifiConfiguration tmpWifiConfiguration = wifiAdmin.getConfiguration(device_ssid);
									if (tmpWifiConfiguration != null) {
										wifiAdmin.addNetwork(tmpWifiConfiguration);
									}
								}
								else{
									Toast.makeText(RTSPClient.this, R.string.Please_go_to_WiFi_setting_page_to_connect_device, Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							if (isAlreadyAlert == false) {
								isAlreadyAlert = true;
								openAlertDialog(getString(R.string.warning_title), getString(R.string.not_found_device));
							}
						}
					}
				}

			} else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

				// Losing Wi-Fi stops the stream at once. When this activity started the device
				// connection, joining the device SSID reconnects the command socket, immediately
				// for an unquoted match and after 100 ms, only if the socket is dead, for a quoted
				// match.
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWifi.isConnected() == false) {
					stopJniLive(6);
					mPushTalkController.isPushTalk();
				}

				if (isPause == false) {
					WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient.this);
					String device_ssid = prefs.getString("DEVICE_SSID", "");
					if (isConnectDevice == true) {
						if ((mWifiInfo.getSSID() != null) && mWifiInfo.getSSID().equals(device_ssid)) {
							Log.d("Sonix","WiFi Connected: " +device_ssid);
							closeProgressDialog();
							isConnectDevice = false;
							title_text.setText(device_ssid);
							if ( service != null )
							{
								service.reconnect(5);
							}
						} else if ((mWifiInfo.getSSID() != null)
								&& mWifiInfo.getSSID().equals("\"" + device_ssid + "\"")) {
							Log.d("Sonix","WiFi Connected: " +device_ssid);
							closeProgressDialog();
							isConnectDevice = false;
							title_text.setText(device_ssid);
							uiHandler.postDelayed(new Runnable() {
								public void run() {
									if (service != null) {
										if ( service.isSocketAlive() == false ){
											service.reconnect(6);
										}
									}
								}
							}, 100);
						}
					}
				}
			} else if (intent.getAction().equals(
					"android.intent.action.CLOSE_SYSTEM_DIALOGS")) {// homekey
				// Only the "homekey" reason counts; the flag makes the next connect() use the
				// reconnect path after the activity finishes.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(RTSPClient.this);
					prefs.getString("DEVICE_SSID", "");
					gl_isHomeKeyPress = true;
					finish();
				}

			} else if (intent.getAction().equals("BROADCAST_GET_RECORD_STATUS")) {
				
				// Only "recrunning" is used: 1 shows the blinking record icon, any other value the
				// still off icon.
				intent.getExtras().getInt("recstatus");
				int recrunning = intent.getExtras().getInt("recrunning", 0);
				if ( recrunning == 1 ){
					record_status.setImageResource(R.drawable.ic_record_on);
					record_status.startAnimation(alphaAnimation);
					isRecordOn = true;
				}else{
					record_status.setImageResource(R.drawable.ic_record_off);
					record_status.setAnimation(null);
					isRecordOn = false;
				}
			}else if (action.equals("BROADCAST_TAKE_PICTURE")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RTSPClient.this, status);
			} else if (action.equals("broadcast_socket_connect")) {
				// The version query runs only on the first socket connection of a start; success
				// clears gl_isFirstStartActivity so later reconnects skip it, and an exception
				// keeps it set.
				CURRENT_PREVIEW_STATE = PREVIEW_STATE_SOCKET_CONNECT;
				getConnectStatus();
				if (isPlayback == false) {
					if (gl_isFirstStartActivity == true) {
						try {
							new Thread(new Runnable() {
								@Override
								public void run() {
									boolean retVideoStatus = false;
									try {
										getIQVersion(2);
										retVideoStatus = true;
										CHECK_TIME = 3000;
									} catch (Exception e) {
									} finally {
										if (retVideoStatus == true) {
											gl_isFirstStartActivity = false;
										} else {
											gl_isFirstStartActivity = true;
										}
									}
								}
							}).start();
						}
						catch (Exception e){
						}
					}
				}
			} else if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
				int status = intent.getExtras().getInt("status");
				if (MessageToast.isCommandSuccess(status) == false) {
					MessageToast.show2(gl_activity, status, 500);
				}  
			} else if (action.equals("BROADCAST_GET_VIDEO_STATUS")) {
				// A status report slows the watchdog to 10 s, until its next pass sets its own
				// interval. The cache is 250 at 20 fps and 200 otherwise, and the resolution index
				// then sets the width and label.
				CURRENT_PREVIEW_STATE = PREVIEW_STATE_GET_VIDEO_STATUS;
				CHECK_TIME = 10000;
				int oldFps = gl_fps;
				gl_fps = intent.getIntExtra("fps", 0);

				switch (gl_fps) {
				case 20:
					gl_cache = 250;
					break;
				case 30:
					gl_cache = 200;
					break;
				default:
					gl_cache = 200;
					break;
				}

				gl_resolution = intent.getIntExtra("resolution", 0);
				gl_resForDisplay = gl_resolution ;

				setSurfaceBufferSize();

			} else if (action.equals("BROADCAST_FORMATE_SD_CARD")) {
				// isCloseFormatDialog, reset in onStart, limits the prompt to one per start.
				String msg = intent.getStringExtra("msg");
				if(!isCloseFormatDialog) {
					isCloseFormatDialog = true;
					showFormatDialog(msg);
				}
			}
			else if (action.equals("BROADCAST_SET_SD_FORMAT")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RTSPClient.this, status);
			}
			else if (action.equals("BROADCAST_RETRY")) {
			}  else if (action.equals("BROADCAST_STOP_RECEIVE")){
				stopJniLive(2);
			}else if ( action.equals("BROADCAST_GET_IQ_VERSION")) {
				
				// remember the firmware version reported for this SSID
				try {
					// The stored map lets getCurrentRunVersion answer on the next start without
					// querying the device again.
					mListObject.put(getCurrentSsid(), Const.Current_version);
					prefs.edit().putString("DEVICE_VERSION_LIST",
							mListObject.toString()).commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(Const.Current_version == 1){
					openRTSP(4);
					runOnUiThread(new Runnable() {
						public void run() {
							iv_phonePushTalk.setVisibility(View.GONE);
						}
					});
				}else if(Const.Current_version == 0){
					startRTSP();
					runOnUiThread(new Runnable() {
						public void run() {
							iv_phonePushTalk.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	};

	/**
	 * Canonical paths resolve ".." and links before comparing, and the added separator keeps
	 * "/a/thumb" from matching "/a/thumb2/x"; an IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isWiFiConnected(){
		   ConnectivityManager connManager = (ConnectivityManager) gl_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		   NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		   return mWifi.isConnected();
	}
	
	/**
	 * True only with a bound service whose socket reports alive.
	 */
	private static boolean isCmdSocketConnect(){
		return ( service != null ) &&  service.isSocketAlive();
	}

	private Thread t_connect = null;
	int count_test = 0;
	int gl_filter_count = 2;

	/**
	 * Starts at most one monitor thread, which runs while the service is bound: it polls every 50
	 * ms while the socket is down and every 500 ms while it is up, wrapping its counter at 40.
	 * doUnbind ends the loop and onDestroy interrupts it.
	 */
	private void getConnectStatus() {

		if (t_connect == null) {
			t_connect = new Thread() {
				public void run() {

					boolean ret = false;
					while (isBinded == true) {
						ret = service.isSocketAlive();
						if (ret == false) {
							try {
								sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							if (count_test == 40) {
								count_test = 0;
							}

							try {
								sleep(500);
							} catch (InterruptedException e) {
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
	 * The close is queued before the new dialog, so the old one goes first; nothing is shown while
	 * paused.
	 */
	private void openProgressDialog(final String title, final String msg) {

		closeProgressDialog();
		runOnUiThread(new Runnable() {
			public void run() {
				if (isPause == false) {
					pDialog = new ProgressDialog(RTSPClient.this);
					pDialog.setTitle(title);
					pDialog.setMessage(msg);
					pDialog.setIndeterminate(true);
					pDialog.show();
				}

			}

		});

	}

	/**
	 * Posted to the UI thread so any thread may call it; a dialog that is missing or already
	 * hidden is ignored.
	 */
	private void closeProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pDialog != null) {
					if (pDialog.isShowing() == true) {
						pDialog.dismiss();
					}
				}
			}

		});
	}

	private void openAlertDialog(String title, String message) {

		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);
		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Only shows the data-loading dialog and always returns true.
	 */
	private boolean StartConnectThread() {
		openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
		return true;
	}

	/**
	 * Interrupts the thread and checks twice at 20 ms intervals whether it has ended. On Android
	 * Thread.stop throws UnsupportedOperationException, so a thread still alive at that point is
	 * left running and false is returned.
	 */
	private boolean WaitForThreadStop(Thread t) {
		boolean retVal = true;
		int waitCount = 0;
		
		if (t != null) {
			t.interrupt();
			for (; waitCount < 2; waitCount++) {
				if (t.isAlive() == false)
					return retVal;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (t.isAlive()) {
				try {
					t.stop();
					return retVal;
				} catch (Exception e) {
				}
			}
			return false;
		}
		
		return retVal;
	}

	/**
	 * -1 marks the connection lost with a toast; 101 and 102 open and close the connecting dialog.
	 */
	private void ProcessResult(int iResult) {
		switch (iResult) {
		case MSG_PROGRAM_EXIT:
			mIsConnection = false;
			Toast.makeText(RTSPClient.this, "RTSP Fail.", Toast.LENGTH_SHORT)
					.show();
			break;
		case MSG_SHOW_CONNECT_DIALOG:
			openProgressDialog(getString(R.string.connecting2),	getString(R.string.please_wait));
			break;
		case MSG_DISMISS_CONNECT_DIALOG:
			closeProgressDialog();
			break;
		default:
			break;
		}
	}

	int rtspCount = 0;
	int tmpCount;

	private int gl_cache = 200;

	/**
	 * Values stored in CURRENT_PREVIEW_STATE as the connection sequence advances.
	 */
	static final int PREVIEW_STATE_WIFI_CONNECT = 0;
	static final int PREVIEW_STATE_SOCKET_CONNECT = 1;
	static final int PREVIEW_STATE_GET_VIDEO_STATUS = 2;
	static final int PREVIEW_STATE_STREAM_VIDEO = 3;

	private static boolean isPreviewOn() {
		return gl_isStartRtsp;
	}

	private boolean isPreviewNow() {
		return isPreviewOn();
	}

	// watchdog: keeps WiFi, command socket and RTSP stream alive
	private void checkDrawTime() {
		// Each pass sleeps CHECK_TIME. With Wi-Fi and socket up but no stream and no start in
		// progress, it stops any stream and asks for the version, which restarts it. A dead socket
		// polls every 500 ms and reconnects on the 1st, 5th, 9th miss (every 2 s). Lost Wi-Fi
		// scans on the 1st, 7th, 13th miss (every 3 s) when auto-connect is on.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int count_wifi = 0;
				int count_cmdSocket = 0;
				while (mIsCheckRun) {
					if ( isWiFiConnected() == true  ){
						count_wifi = 0;
						if ( isCmdSocketConnect() == true ){
							count_cmdSocket= 0;
							if ( mIsDoRtspFlow == true ){
								CHECK_TIME = 3000;
							} else if (isPreviewNow() == true) {
								CHECK_TIME = 3000;
							} else {
								CHECK_TIME = 3000;
								stopJniLive(3);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (service != null) {
									getIQVersion(3);
								}

							}
						}else{
							CHECK_TIME = 500;
							count_cmdSocket ++;
							if ( count_cmdSocket %4 == 1 && service != null ){
								service.reconnect(7);
							}
						}
					} else {
						CHECK_TIME = 500;
						count_wifi++;
						if ( count_wifi % 6 == 1) {
							if( mIsWifiAutoConnect == true )
								scan();
							count_cmdSocket = 0;
							
						}
					}

					try {
						Thread.sleep(CHECK_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The thread is created once until onStop clears it, and starts 5 s after the first
		// onResume so the startup broadcasts can run first.
		if (mCheckDataThread == null) {
			mIsCheckRun = true;
			mCheckDataThread = new Thread(r);
			mHandler.postDelayed(new Runnable() { 
				public void run() {
					if (mCheckDataThread != null) {
						gl_isFirstStartActivity = false;
						if (!mCheckDataThread.isAlive()) {
							mCheckDataThread.start();
						}
					}
				}
			}, 5000);
		}
		// Every second on the UI thread the rate comes from native code or the left decoder, is
		// capped at 30, and is shown; without Wi-Fi the resolution and record icons are reset.
		TimerTask tFPSTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						int mCurrentFrameCount = 0;
						if (gl_FFmpeg == 1) {
							mCurrentFrameCount = getFPS();
							errorCount = mCurrentFrameCount;
							frameCount = 0;
						} else {
							if (vgaDecoder_l != null) {
								mCurrentFrameCount = vgaDecoder_l.getFPS();
								errorCount = mCurrentFrameCount;
								frameCount = 0;
							}
						}
						title_text.setText(getCurrentSsid());
						if (mCurrentFrameCount >= 30) {
							mCurrentFrameCount = 30;
						}
						if (!isWiFiConnected()) {
							resolution_text.setText(getString(R.string.resolution));
							record_status.setImageResource(R.drawable.ic_record_off);
							record_status.setAnimation(null);
						}
						fps_text.setText(getString(R.string.fps) + " " + mCurrentFrameCount);
					}
				});
			}
		};
		if (getFPSTimer == null) {
			getFPSTimer = new Timer();
			getFPSTimer.schedule(tFPSTask, 1000, 1000);
		}

	}

	/**
	 * Opens only when no format dialog is showing. OK sends SetSDFormat on a new thread, closing
	 * the progress dialog with a toast if the send fails; the outcome arrives as
	 * BROADCAST_SET_SD_FORMAT.
	 */
	private void showFormatDialog(String title) {
		if (gl_formatDialog==null||!gl_formatDialog.isShowing()){
			CamAlertDialog.Builder formatDialog = new CamAlertDialog.Builder(this);
			formatDialog.setTitle(title);
			formatDialog.setMessage(getString(R.string.format_device_sd_scard_message));
			formatDialog.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openProgressDialog(getString(R.string.setting_title),
									getString(R.string.please_wait));
							Thread t = new Thread() {
								public void run() {
									boolean ret = service.send(cmd.SetSDFormat().toString());
									if (ret == false) {
										runOnUiThread(new Runnable() {
											public void run() {
												closeProgressDialog();
												Toast.makeText(RTSPClient.this,
														getString(R.string.send_command_fail),
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							};
							t.start();
							dialog.cancel();
						}
					});
			formatDialog.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			formatDialog.setIsError(true);
			gl_formatDialog = formatDialog.show();
		}
	}

	/**
	 * mkdir creates only the last level, so the download folder must already exist.
	 */
	private void checkIsFwFolderCreate() {
		String filename = Const.download_path + "/firmware";
		File f = new File(filename);
		if(!f.exists()) {
			f.mkdir();
		}
	}

	/**
	 * Toggles the fullscreen flag and no-limits layout together so landscape preview can use the
	 * whole screen.
	 */
	private void fullscreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(lp);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * Extra key and value the CLOSE_SYSTEM_DIALOGS broadcast uses for a Home key press.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	/**
	 * Delays hiding the bars until their 700 ms fade-out has finished.
	 */
	private Handler h = new Handler();

	private boolean isAlreadyAlert  = true ;

	private Timer upstatus_timer;
	private TimerTask upstatus_timertask;
	Timer checkSocketTimer;

	private boolean isBinded = false;

	static final int DUAL_VIEW_ID = 1235;

	private SharedPreferences mSettings;

	private String mLocation;

	private ImageView camera_settings;
	private Button btn_dual;
	private Button btn_pause;
	private ImageView device_snapshot;
	private ImageView phone_record_file;
	private Button btn_fresh;
	private ImageView device_record_file;
	private ImageView iv_phonerecord;
	private ImageView iv_deviceRecord;

	private TextView title_text;

	private JSONObject mListObject;

	private boolean mIsConnection = false;

	private ImageView title_icon;

	private RelativeLayout top_layout;

	private View preview_title;

	private SeekBar seekBar;

	private int mDisplayWidth;
	private int mDisplayHeight;
	private boolean mCanSeek;

	/**
	 * Largest seek bar value in pixels, which is how far each dual image can shrink.
	 */
	private int SEEKBAR_MAX_VALUE = 250;

	final int MSG_PROGRAM_EXIT = -1;
	final int MSG_SHOW_CONNECT_DIALOG = 101;
	final int MSG_DISMISS_CONNECT_DIALOG = 102;

	/**
	 * RTSP address opened by openWithPath in both start paths.
	 */
	private String strVideoPath = "rtsp://" + URL + "/media/stream2";
	private String strCommPath = "";
	private Dialog dialog = null;
	private Intent serviceIntent;

	private static WifiManager mwifiManager;
	private boolean isScan = false;

	private boolean isShowClick = true;
	/**
	 * Counted down once per 600 ms tick; at 0 the bottom bar fades out and the count returns to
	 * 10.
	 */
	public int g_auto_hide_button = 10;

	private static ConnectivityManager mConnectivityManager;

	private String gL__current_ssid="";
	private String gL_wifiManager_ssid="";
	private boolean gl_isFirstStartActivity = true;
	private WifiManager wifiManager;
	private WifiAdmin wifiAdmin;
	private long preTimeMillis = 0;
	private int savedIndexPosition = -1;

	private String gl_curSSID = "";
	private boolean isGetVideoPath = false;

	private int debugCount = 0;
	private long preTime = 0;
	private boolean bDebugMode = false;
	private boolean isWiFiConnect = true;

	/**
	 * Watchdog sleep interval in ms; static and written from several threads and receivers, but
	 * each watchdog pass sets it again.
	 */
	public static int CHECK_TIME = 3000;

	private String gl_rtspName = "";

	private boolean isCloseFormatDialog = false;
	private PushTalkController mPushTalkController;
	Dialog gl_formatDialog = null;

	/**
	 * Set while an RTSP open/setup is in progress so the watchdog and the other start path leave
	 * the stream alone.
	 */
	private boolean mIsDoRtspFlow = false;
	private boolean mIsWifiAutoConnect = false;

	int TYPE_WIFI = 0;
	int TYPE_MOBILE = 1;
	int TYPE_NOT_CONNECTED = 2;
	int checkSocketCount = 0;

	static{
		// Loads the native library when the class is initialized, before any native method can be
		// called.
		System.loadLibrary("SonixLive");
	}

	private boolean isConnectDevice = false;

	private String playbackFile = "";

	Timer getFPSTimer = null;

	static final String BROADCAST_RETRY = "BROADCAST_RETRY";
	static final String BROADCAST_STOP_RECEIVE = "BROADCAST_STOP_RECEIVE";
	/**
	 * Watchdog thread built in checkDrawTime; onStop waits for it and clears it so the next
	 * onResume makes a new one.
	 */
	Thread mCheckDataThread = null;
	boolean mIsCheckRun = false;

}
