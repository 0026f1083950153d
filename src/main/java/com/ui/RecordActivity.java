/*
 * Shows and changes a camera device's recording settings by sending commands through a bound
 * MessageService and applying the replies that arrive as broadcasts. onCreate builds the views,
 * binds the service and registers one receiver for eight actions. When the service connects, the
 * capability request is sent; its reply fills the mode spinner from PreviewModeParse and then asks
 * for the record status, whose reply fills the gl_ fields and every control. Each user action
 * opens a progress dialog and sends one command on a worker thread; the dialog closes on a failed
 * send or when any broadcast reaches the receiver, which then updates the shared gl_ fields and
 * views.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.service.MessageService;
import com.tordenia.wifiavhd.R;

public class RecordActivity extends Activity {

	/**
	 * Order matters: the record-status reply maps lengths 1, 3, 5 and 10 to indices 0 to 3 and
	 * every other length to index 4, and the spinner listener turns "MAX" into 9999.
	 */
	private String[] minuteSet = { "1", "3", "5", "10", "MAX" };
	private String[] modeSet = { "FHD@30fps High", "FHD@30fps MID",
			"FHD@30fps LOW", "HD@60fps HIGH", "HD@60fps MID", "HD@60fps LOW",
			"HD@30fps HIGH", "HD@30fps MID", "HD@30fps LOW" };

	private TextView title_text;
	private ImageView title_icon;

	private TextView record_status;
	private ImageView record_switch;
	private TextView record_minute;
	private ImageView loop_record_switch;
	private TextView loop_record_status;
	private TextView record_mode;

	private Spinner minute_set_spinner;
	private Spinner mode_set_spinner;

	private SeekBar sb_volume;

	private RelativeLayout take_picture_layout;

	private ProgressDialog pDialog;
	
	private PowerManager.WakeLock mWakeLock;

	private MessageService service;

	private DeviceCommand cmd = new DeviceCommand();

	/**
	 * Last known device settings: the record-status reply overwrites them, the listeners set them
	 * before sending, and the worker threads read them when they run.
	 */
	private int gl_volume = 0;
	private int gl_length = 0;
	private int gl_fps = 0;
	private long gl_bitrate = 0;
	private int gl_resolution = 0;
	private int gl_loop = 0;
	private int gl_capability = 0;
	private boolean isBinded = false;
	/**
	 * 1 means recording and 0 means stopped, as shown by the record switch; it flips only when a
	 * set-status reply reports success.
	 */
	private int switch_status = 0;

	/**
	 * While true, each flag makes its spinner listener drop one selection event and clear the
	 * flag, so selections made by code rather than the user send no command.
	 */
	private boolean gl_min_first = true;
	private boolean gl_mode_first = true;
	private boolean gl_mode_first2 = true;

	PreviewModeParse previewModeParse;

	/**
	 * The null check keeps repeated onStart calls from creating a second lock; FULL_WAKE_LOCK
	 * keeps the screen on while the activity is visible.
	 */
	private void acquireWakeLock()
    {  
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }
     
     
    /**
     * Clearing the field lets the next onStart create and acquire a fresh lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();  
            mWakeLock = null;  
        }
     
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }
    
	/**
	 * The views are built before the receivers are registered, so a reply never finds the views
	 * missing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is called inside initUI.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		previewModeParse = new PreviewModeParse();
		initUI();

		gl_min_first = true;
		gl_mode_first = true;

		doBind();

		// The same receiver object is registered once per action; the single unregisterReceiver in
		// onDestroy removes all of these filters.
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_RECORD_STATUS"));
		registerReceiver(receiver,
				new IntentFilter("BROADCAST_TAKE_PICTURE"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_LOOP_RECORD"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_VOLUMN"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_LENGTH"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_PARAMETER"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_RECORD_CAPABILITY"));
	}

	private void initUI() {
		setContentView(R.layout.activity_record);

		record_mode = (TextView) findViewById(R.id.record_mode);

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.record));

		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);

		loop_record_status = (TextView) findViewById(R.id.loop_record_status);
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);
		// Volume range is 0 to 100; the progress value is sent as is.
		sb_volume.setMax(100);

		loop_record_switch = (ImageView) findViewById(R.id.loop_record_switch);
		// Sends the opposite of gl_loop but leaves gl_loop alone; it flips only when the
		// loop-record reply reports success.
		loop_record_switch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final int status_loop;
				if (gl_loop == 0) {
					status_loop = 1;
				} else {
					status_loop = 0;
				}
				openProgressDialog(getString(R.string.setting_title),
						getString(R.string.please_wait));
				// Sending runs off the UI thread; a null service counts as a failed send. On
				// success the dialog stays open until the reply broadcast closes it.
				Thread t = new Thread() {
					public void run() {
						boolean ret = service != null && service
								.send(cmd.SetLoopRecordStatus(status_loop)
										.toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(
											RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				};
				t.start();
			}
		});

		// onProgressChanged records every change, including setProgress from the status reply, but
		// a command goes out only when the touch ends, carrying the latest gl_volume.
		sb_volume
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						openProgressDialog(
								getString(R.string.setting_title),
								getString(R.string.please_wait));
						Thread t = new Thread() {
							public void run() {
								boolean ret = service != null && service
										.send(cmd
												.SetRecordAudioStatus(
														gl_volume)
												.toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													RecordActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT)
													.show();
										}
									});
								}
							}
						};
						t.start();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						gl_volume = progress;
					}
				});
		record_minute = (TextView) findViewById(R.id.record_minute);
		mode_set_spinner = (Spinner) findViewById(R.id.mode_set_spinner);
		mode_set_spinner.setSelection(0, true);
		// Positions index PreviewModeParse's show array, which becomes this spinner's adapter when
		// the capability reply arrives.
		mode_set_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (gl_mode_first) {
					gl_mode_first = false;
					return;
				}

				if (gl_mode_first2) {
                    gl_mode_first2 = false;
                    return;
                }
				// The chosen mode is stored before sending so that a successful parameter reply
				// can show it through showCurrentRecordStatus.
				gl_bitrate = previewModeParse.getBitrate(position);
				gl_fps = previewModeParse.getFPS(position);
				gl_resolution = previewModeParse.getResolution(position);
				openProgressDialog(getString(R.string.setting_title),
						getString(R.string.please_wait));
				Thread t = new Thread() {
					public void run() {
						boolean ret = service != null && service
								.send(cmd.SetRecordParameters(
										gl_bitrate, gl_fps,
										gl_resolution).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(
											RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				};
				t.start();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The title icon works as a back button.
		title_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		minute_set_spinner = (Spinner) findViewById(R.id.minute_set_spinner);
		ArrayAdapter<String> minList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, minuteSet);
		minute_set_spinner.setAdapter(minList);
		minute_set_spinner.setSelection(0, true);
		minute_set_spinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (gl_min_first) {
							gl_min_first = false;
							return;
						}

						// "MAX" becomes 9999, which the length reply shows as "MAX"; any other
						// entry is parsed, e.g. position 2 gives "5" and a length of 5.
						if (minuteSet[position].equals("MAX")) {
							gl_length = 9999;
						} else {
							gl_length = Integer
									.valueOf(minuteSet[position]);
						}
						openProgressDialog(
								getString(R.string.setting_title),
								getString(R.string.please_wait));
						Thread t = new Thread() {
							public void run() {
								boolean ret = service != null && service
										.send(cmd.SetRecordLength(
												gl_length).toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													RecordActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT)
													.show();
										}
									});
								}
							}
						};
						t.start();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		record_status = (TextView) findViewById(R.id.record_status);
		record_switch = (ImageView) findViewById(R.id.record_switch);
		// switch_status is not changed here; the set-status reply flips it only on success.
		record_switch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final int status;
				if (switch_status == 0) {
					status = 1;
				} else {
					status = 0;
				}
				openProgressDialog(getString(R.string.setting_title),
						getString(R.string.please_wait));
				Thread t = new Thread() {
					public void run() {
						boolean ret = service != null && service
								.send(cmd.SetRecordStatus(status)
										.toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(
											RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		take_picture_layout = (RelativeLayout) findViewById(R.id.take_picture_layout);
		// Taking a picture changes no state; the reply only shows its result.
		take_picture_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openProgressDialog(getString(R.string.take_picture),
						getString(R.string.please_wait));
				Thread t = new Thread() {
					public void run() {
						boolean ret = service != null && service
								.send(cmd.TakePicture().toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(
											RecordActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Runs on the main thread; every action first closes the progress dialog, so any reply ends
	 * the wait for the last command.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			closeProgressDialog();
			if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
				// A missing status extra defaults to 1, which isCommandSuccess then judges.
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RecordActivity.this, status);
				if (MessageToast.isCommandSuccess(status)) {
					// The new state comes from toggling the local value, not from the reply.
					if (switch_status == 0) {
						switch_status = 1;
						record_status
								.setText(getString(R.string.status_yes));
						record_switch
								.setImageResource(R.drawable.on);
					} else {
						switch_status = 0;
						record_status
								.setText(getString(R.string.status_no));
						record_switch
								.setImageResource(R.drawable.off);
					}
				}
			} else if (action.equals("BROADCAST_GET_RECORD_STATUS")) {
				// getInt yields 0 when the extra is missing.
				int resp_status = intent.getExtras().getInt(
						"resp_status");
				if (!MessageToast.isCommandSuccess(resp_status)) {
					MessageToast.show2(RecordActivity.this, resp_status);
				}
				switch_status = intent.getIntExtra("recstatus", 0);
				gl_volume = intent.getIntExtra("volume", 0);
				gl_length = intent.getIntExtra("length", 0);
				gl_fps = intent.getIntExtra("fps", 0);
				gl_bitrate = intent.getLongExtra("bitrate", 0);
				gl_resolution = intent.getIntExtra("resolution", 0);
				gl_loop = intent.getIntExtra("loop", 0);
				gl_capability = intent.getIntExtra("capability", 0);
				// Bitrate is narrowed to int for the lookup in the mode list.
				showCurrentRecordStatus(gl_resolution, gl_fps,
						(int) gl_bitrate);
				sb_volume.setProgress(gl_volume);
				// The plain number is shown here, e.g. 9999, without the minute suffix that the
				// length reply adds.
				record_minute.setText(String.valueOf(gl_length));
				// Maps the length to a spinner index, e.g. 5 goes to index 2; any other value,
				// 9999 included, selects index 4, "MAX".
				switch (gl_length) {
				case 1:
					// Index 0 is already selected, so this selection raises no event to consume
					// the flag; it is cleared here instead.
					gl_min_first = false;
					minute_set_spinner.setSelection(0, true);
					break;
				case 3:
					minute_set_spinner.setSelection(1, true);
					break;
				case 5:
					minute_set_spinner.setSelection(2, true);
					break;
				case 10:
					minute_set_spinner.setSelection(3, true);
					break;
				default:
					minute_set_spinner.setSelection(4, true);
					break;
				}
				// A status other than 0 or 1 leaves the record display as it was.
				if (switch_status == 1) {
					record_status
							.setText(getString(R.string.status_yes));
					record_switch.setImageResource(R.drawable.on);
				} else if (switch_status == 0) {
					record_status
							.setText(getString(R.string.status_no));
					record_switch
							.setImageResource(R.drawable.off);
				}

				// Any loop value other than 1 is shown as off.
				if (gl_loop == 1) {
					loop_record_status.setText(getString(R.string.status_yes));
					loop_record_switch.setImageResource(R.drawable.on);
				} else {
					loop_record_status.setText(getString(R.string.status_no));
					loop_record_switch.setImageResource(R.drawable.off);
				}
			} else if (action.equals("BROADCAST_TAKE_PICTURE")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RecordActivity.this, status);
			} else if (action.equals("BROADCAST_SET_LOOP_RECORD")) {
				int status = intent.getIntExtra("status", 1);
				if (MessageToast.isCommandSuccess(status)) {
					if (gl_loop == 0) {
						gl_loop = 1;
						loop_record_status
								.setText(getString(R.string.status_yes));
						loop_record_switch
								.setImageResource(R.drawable.on);
					} else {
						gl_loop = 0;
						loop_record_status
								.setText(getString(R.string.status_no));
						loop_record_switch
								.setImageResource(R.drawable.off);
					}
				}
				MessageToast.show2(RecordActivity.this, status);
			} else if (action.equals("BROADCAST_SET_RECORD_VOLUMN")) {
				int status = intent.getIntExtra("status", 1);
				if (MessageToast.isCommandSuccess(status)) {
					// Success shows gl_volume, the value last taken from the seek bar.
					Toast.makeText(
							RecordActivity.this,
							getString(R.string.current_volumn) + gl_volume,
							Toast.LENGTH_SHORT).show();
				} else {
					MessageToast.show2(RecordActivity.this, status);
				}
			} else if (action.equals("BROADCAST_SET_RECORD_LENGTH")) {
				int status = intent.getIntExtra("status", 1);
				if (MessageToast.isCommandSuccess(status)) {
					// 9999 is the value the spinner stores for "MAX".
					if (gl_length == 9999)
						record_minute.setText("MAX"
								+ getString(R.string.minute));
					else
						record_minute.setText(gl_length
								+ getString(R.string.minute));
				} else {
					MessageToast.show2(RecordActivity.this, status);
				}
			} else if (action.equals("BROADCAST_SET_RECORD_PARAMETER")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RecordActivity.this, status);

				if (MessageToast.isCommandSuccess(status)) {
					runOnUiThread(new Runnable() {
						public void run() {
							showCurrentRecordStatus(gl_resolution, gl_fps,
									(int) gl_bitrate);
						}
					});
				}

			} else if (action.equals("BROADCAST_GET_RECORD_CAPABILITY")) {
				// The capability fills PreviewModeParse's show array, which becomes the mode
				// spinner's items; the status is requested only after that, so its reply can
				// select a position in the new list.
				int capability = intent.getIntExtra("capability", 0);
				previewModeParse.parseCapability(capability, 1);
				ArrayAdapter<String> modeList = new ArrayAdapter<String>(
						RecordActivity.this,
						android.R.layout.simple_spinner_item,
						previewModeParse.getShowArray());
				mode_set_spinner.setAdapter(modeList);

				Thread t1 = new Thread(new Runnable() {
					public void run() {
						service.send(cmd
								.GetRecordStatus().toString());
					}
				});
				t1.start();
			}
		}
	};

	/**
	 * Looks up the list position of the given mode and shows either that entry or, when there is
	 * none (-1), a label built from the codes: resolution 0, 1 or 2 gives "VGA@", "HD@" or "FHD@",
	 * e.g. 1 and 30 give "HD@30fps"; other codes give just "30fps". The spinner is then moved to
	 * that position.
	 */
	private void showCurrentRecordStatus(int resolution, int fps,
			int bitrate) {
		final int tmp = previewModeParse.getShowArrayPosition(
				resolution, fps, bitrate);

		runOnUiThread(new Runnable() {
			public void run() {
				if (tmp == -1) {
					String tmpStatus = "";
					if (resolution == 0) {
						tmpStatus = "VGA@";
					} else if (resolution == 1) {
						tmpStatus = "HD@";
					} else if (resolution == 2) {
						tmpStatus = "FHD@";
					}
					record_mode.setText(tmpStatus + fps + "fps");
				} else {
					record_mode.setText(previewModeParse.getShowArray()[tmp]);
				}
				// Position 0 is already selected, so the call below raises no event; both flags
				// are cleared so the user's next choice is sent.
				if (tmp == 0) {
					gl_mode_first = false;
					gl_mode_first2 = false;
				}
				// No mode in the list (-1) raises no event either: the flag kept for this
				// selection is cleared.
				else if (tmp == -1) {
					gl_mode_first2 = false;
				}
				mode_set_spinner.setSelection(tmp, true);
			}
		});
	}

	/**
	 * Connecting starts the chain: capability request, capability reply, status request, status
	 * reply.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();

			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));
			Thread t = new Thread() {
				public void run() {
					// A failed send closes the dialog with a get-data error; otherwise it stays
					// open until the capability reply arrives.
					boolean ret = service.send(cmd
							.GetRecordCapability().toString());
					if (!ret) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(RecordActivity.this,
										getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			t.start();
		}

		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(RecordActivity.this, MessageService.class);
		// BIND_AUTO_CREATE creates the service if it is not yet running.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// The binding made in onCreate is undone whether or not its connection arrived.
		unbindService(conn);
		isBinded = false;
	}

	/**
	 * Each call builds a new indeterminate dialog and keeps it in pDialog, the one that
	 * closeProgressDialog dismisses.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(this);
		// Set progress dialog title
		pDialog.setTitle(title);
		// Set progress dialog message
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		// Show progress dialog
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog was opened or it is no longer showing, so the receiver can call
	 * it for every broadcast.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
}
