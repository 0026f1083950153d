/*
 * Runs a settings screen that reads and changes a device's WDR, mirror and flip switches and its
 * recording mode, sending commands through a bound MessageService and updating the views when the
 * reply broadcasts arrive. Loading starts when the service connects: it requests the record
 * capability, whose reply fills the mode spinner from PreviewModeParse and then requests the video
 * status, whose reply sets the switches and selects the current mode. Each user action opens a
 * progress dialog and sends its command on a new thread. The dialog closes when any registered
 * broadcast arrives, or when the send fails. A switch's stored state changes only after its reply
 * reports success. A screen wake lock is held from onStart to onStop.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.service.MessageService;
import com.tordenia.wifiavhd.R;

public class ImageActivity extends Activity {
	ImageView title_icon, wdr_switch,mirror_switch,flip_switch;
	private Spinner mode_set_spinner, mode_set_parameter;
	
	ProgressDialog pDialog;
	/**
	 * Builds the command objects whose toString() is what gets sent to the service.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * After parseCapability, maps spinner positions to bitrate, fps and resolution, and maps those
	 * values back to a position.
	 */
	PreviewModeParse previewModeParse;
	private SharedPreferences prefs;
	
	private boolean isBinded = false;
	
	private PowerManager.WakeLock mWakeLock;
	TextView title_text,wdr_status,mirror_status,flip_status;
	TextView record_mode;
	private RelativeLayout layout_debug;
	/**
	 * Choices for the debug spinner; the selected one is stored under the "DebugPara" preference.
	 */
	private String[] debugPara = {"200", "250", "300", "1500"};
	/**
	 * For each switch, 1 means on (status_yes text, on drawable) and 0 means off; starting at 1
	 * matches the texts initUI sets, until the video status reply replaces them.
	 */
	private int switch_status = 1;
	private int switch_status_mirror = 1;
	private int switch_status_flip = 1;
	
	/**
	 * Mode last picked by the user or reported by the device; kept so a successful parameter reply
	 * can display it.
	 */
	private int gl_fps = 0;
	private long gl_bitrate = 0;
	private int gl_resolution = 0;
	/**
	 * Each flag swallows one selection event raised by code rather than by the user; see
	 * showCurrentRecordStatus for when they are cleared early.
	 */
	private boolean gl_mode_first = true;
	private boolean gl_mode_first2 = true;
	
	/**
	 * Tap counter and time of the previous tap for the hidden debug toggle.
	 */
	private int debugCount = 0;
	private long preTime = 0;
	private boolean bDebugMode = false;
	
	private void acquireWakeLock() {
		// Creates the lock only once per start; onStop releases it and clears the field, so the
		// next onStart builds a new one.
		if(mWakeLock==null) {
			PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock= mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,this.getClass().getCanonicalName());
			mWakeLock.acquire();

		}
	}
	
	private void releaseWakeLock() {
		if(mWakeLock!=null && mWakeLock.isHeld()) {
			
			mWakeLock.release();
			// Clearing the field lets acquireWakeLock create and acquire a fresh lock after the
			// activity comes back.
			mWakeLock=null;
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, which initUI calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// prefs must exist before initUI, because initUI reads "DebugPara" from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		previewModeParse = new PreviewModeParse();
		
		initUI();
		
		gl_mode_first = true;
		
		// Binding is asynchronous: service stays null until onServiceConnected, which is why the
		// send threads test it for null.
		doBind();
		
		findViewById(R.id.title_icon).setOnClickListener(
				new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		
		// All six actions go to the same receiver, so the single unregisterReceiver call in
		// onDestroy removes every filter.
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_WDR"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_MIRROR"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_FLIP"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_VIDEO_STATUS"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_VIDEO_PARAMETER"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_CAPABILITY"));
		
	}

	private void initUI() {

		setContentView(R.layout.activity_image);

		record_mode = (TextView) findViewById(R.id.record_mode);
		layout_debug = (RelativeLayout) findViewById(R.id.layout_debug);
		
		mode_set_spinner =(Spinner)findViewById(R.id.mode_set_spinner);
		mode_set_parameter =(Spinner)findViewById(R.id.mode_set_parameter); 
		mode_set_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The first two selection events come from setting up the spinner, not from the user
				if(gl_mode_first) {
					gl_mode_first = false;
				}
				else if(gl_mode_first2) {
					gl_mode_first2 = false;
				}
				else {
					// The selected position is turned into the three mode values, which are stored
					// so the success reply can show them.
					gl_bitrate = previewModeParse.getBitrate(position);
					gl_fps = previewModeParse.getFPS(position);
					gl_resolution = previewModeParse.getResolution(position);
					
					// The next broadcast of any registered action closes this dialog, and so does
					// the failure path below.
					openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
					Thread t = new Thread() {

						@Override
						public void run() {
							// Runs off the UI thread; the result is false if the service is not
							// yet bound or the send fails. On success nothing happens here,
							// because the reply broadcast finishes the work.
							boolean ret = service != null && service.send(cmd.SetVideoParameters(gl_bitrate, gl_fps, gl_resolution).toString());
					        if(!ret) {
								// The dialog and the toast may only be touched on the UI thread.
								runOnUiThread(new Runnable() {
		
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
									}
									
								});
						    }
						}
						
					};
					t.start();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		final ArrayAdapter<String> debugList = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, debugPara);
		mode_set_parameter.setAdapter(debugList);
		
		// The default "200" selects index 0; a stored value that is not in debugPara leaves the
		// spinner at its default position.
		String para = prefs.getString("DebugPara","200");
		if(para.equals("200")) {
			mode_set_parameter.setSelection(0, true);
		}
		else if(para.equals("250")) {
			mode_set_parameter.setSelection(1, true);
		}
		else if(para.equals("300")) {
			mode_set_parameter.setSelection(2, true);
		}
		else if(para.equals("1500")) {
			mode_set_parameter.setSelection(3, true);
		}
		
		mode_set_parameter.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				prefs.edit().putString( "DebugPara", debugList.getItem(position) ).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
			
		});

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.image));
		// Quick repeated taps on the title toggle the debug panel
		title_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap within 1000 ms of the previous one counts up; a slower tap resets to 0.
				// The first tap counts as 0, so the fifth quick tap reaches 4 and toggles the
				// panel.
				long nowTime = System.currentTimeMillis();
				if((nowTime - preTime) < 1000) {
					debugCount++;
				}
				else {
					debugCount = 0;
				}
				preTime = nowTime;
				
				if(debugCount == 4) {
					
					bDebugMode = !bDebugMode;
					
					if(bDebugMode) {
						layout_debug.setVisibility(View.VISIBLE);
					}
					else {
						layout_debug.setVisibility(View.GONE);
					}
					// Resetting means another five quick taps are needed to toggle it back.
					debugCount = 0;
					
				}
			}
			
		});

		wdr_status = (TextView) findViewById(R.id.wdr_status);
		// These initial texts agree with the switch fields, which start at 1.
		wdr_status.setText(getString(R.string.status_yes));
		
		mirror_status = (TextView) findViewById(R.id.mirror_status);
		mirror_status.setText(getString(R.string.status_yes));
		
		flip_status = (TextView) findViewById(R.id.flip_status);
		flip_status.setText(getString(R.string.status_yes));

		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);

		title_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wdr_switch = (ImageView) findViewById(R.id.wdr_switch);
		
		mirror_switch = (ImageView) findViewById(R.id.mirror_switch);
		flip_switch = (ImageView) findViewById(R.id.flip_switch);

		wdr_switch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The requested value is the opposite of the current one. switch_status itself is
				// changed only when the BROADCAST_SET_WDR reply reports success, so a failed
				// command leaves the display as it was.
				final int status;
				if(switch_status == 0) {
					status = 1;
				}
				else {
					status = 0;
				}
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread() {

					@Override
					public void run() {
						boolean ret = service != null && service.send(cmd.SetWDR(status).toString());
				        if(!ret) {
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
								
							});
				        }
					}
					
				};
				t.start();
			}
		});
		
	    // Mirror and flip follow the same pattern as WDR, each with its own status field and
	    // command.
	    mirror_switch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int status;
				if(switch_status_mirror == 0) {
					status = 1;
				}
				else {
					status = 0;
				}
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread() {

					@Override
					public void run() {
						boolean ret = service != null && service.send(cmd.SetMIRROR(status).toString());
				        if(!ret) {
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
								
							});
				        }
					}
					
				};
				t.start();
			}
		});
		
	    flip_switch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int status;
				if(switch_status_flip == 0) {
					status = 1;
				}
				else {
					status = 0;
				}
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread() {

					@Override
					public void run() {
						boolean ret = service != null && service.send(cmd.SetFLIP(status).toString());
				        if(!ret) {
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
								
							});
				        }
					}
					
				};
				t.start();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		// Removes every filter registered in onCreate for this receiver.
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any reply closes whatever progress dialog is currently open, whichever request
			// opened it.
			closeProgressDialog();
			
			if (action.equals("BROADCAST_SET_WDR")) {
				// A missing "status" extra defaults to 1. MessageToast decides what counts as
				// success and shows the result to the user.
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				if(MessageToast.isCommandSuccess(status)) {
					// The stored state is toggled rather than read from the reply, so it stays
					// correct only if every confirmed command was a toggle.
					if(switch_status == 0) {
						switch_status = 1;
						wdr_status.setText(getString(R.string.status_yes));
						wdr_switch.setImageResource(R.drawable.on);
					}
					else {
						switch_status = 0;
						wdr_status.setText(getString(R.string.status_no));
						wdr_switch.setImageResource(R.drawable.off);
					}
				}
			} 
			else if (action.equals("BROADCAST_GET_VIDEO_STATUS")) {
				// The status reply overwrites all stored values; a missing extra defaults to 0,
				// which means off or the first resolution code.
				switch_status = intent.getIntExtra("wdr", 0);
				switch_status_mirror = intent.getIntExtra("mirror", 0);
				switch_status_flip = intent.getIntExtra("flip", 0);
				gl_fps = intent.getIntExtra("fps", 0);
				gl_resolution = intent.getIntExtra("resolution", 0);
				gl_bitrate = intent.getLongExtra("bitrate", 0);

				// Casting the bitrate to int keeps only its low 32 bits.
				showCurrentRecordStatus(gl_resolution,gl_fps,(int)gl_bitrate);
				
				if (switch_status == 1) {
					wdr_status.setText(getString(R.string.status_yes));
					wdr_switch.setImageResource(R.drawable.on);
				} else {
					wdr_status.setText(getString(R.string.status_no));
					wdr_switch.setImageResource(R.drawable.off);
				}
				
				if (switch_status_mirror == 1) {
					mirror_status.setText(getString(R.string.status_yes));
					mirror_switch.setImageResource(R.drawable.on);
				} else {
					mirror_status.setText(getString(R.string.status_no));
					mirror_switch.setImageResource(R.drawable.off);
				}
				
				if (switch_status_flip == 1) {
					flip_status.setText(getString(R.string.status_yes));
					flip_switch.setImageResource(R.drawable.on);
				} else {
					flip_status.setText(getString(R.string.status_no));
					flip_switch.setImageResource(R.drawable.off);
				}
			}
			else if (action.equals("BROADCAST_SET_MIRROR")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				if(MessageToast.isCommandSuccess(status)) {
					if(switch_status_mirror == 0) {
						switch_status_mirror = 1;
						mirror_status.setText(getString(R.string.status_yes));
						mirror_switch.setImageResource(R.drawable.on);
					}
					else {
						switch_status_mirror = 0;
						mirror_status.setText(getString(R.string.status_no));
						mirror_switch.setImageResource(R.drawable.off);
					}
				}
			} 
			else if (action.equals("BROADCAST_SET_FLIP")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				if(MessageToast.isCommandSuccess(status)) {
					if(switch_status_flip == 0) {
						switch_status_flip = 1;
						flip_status.setText(getString(R.string.status_yes));
						flip_switch.setImageResource(R.drawable.on);
					}
					else {
						switch_status_flip = 0;
						flip_status.setText(getString(R.string.status_no));
						flip_switch.setImageResource(R.drawable.off);
					}
				}
			} 
			else if(action.equals("BROADCAST_SET_VIDEO_PARAMETER")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				if(MessageToast.isCommandSuccess(status)) {
					// Shows the values stored when the user picked the mode, because this reply
					// carries only a status.
					showCurrentRecordStatus(gl_resolution, gl_fps, (int)gl_bitrate);
				}
			} 
			else if (action.equals("BROADCAST_GET_RECORD_CAPABILITY")) {
				int capability = intent.getIntExtra("capability", 0);
				// The capability must be parsed before getShowArray is read, so that the new
				// adapter lists the modes it yields.
				previewModeParse.parseCapability(capability, 0);
				
				final ArrayAdapter<String> modeList = new ArrayAdapter<String>(
						ImageActivity.this, android.R.layout.simple_spinner_item, previewModeParse.getShowArray());
				mode_set_spinner.setAdapter(modeList);
				
				// Status is requested only after the adapter is set, so that
				// showCurrentRecordStatus can select a position within it.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						service.send(cmd.GetVideoStatus().toString());
					}
				});
				t.start();
			}
		}

	};
	
	private void showCurrentRecordStatus(final int resolution,final int fps,final int bitrate) {
		// Returns -1 when no listed mode matches the three values.
		final int tmp = previewModeParse.getShowArrayPosition(resolution,fps,bitrate);
		
		// The receiver already runs on the UI thread, so the runnable executes at once there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Without a matching mode, a label is built from the resolution code: 0 gives
				// "VGA@", 1 gives "HD@", 2 gives "FHD@", and any other code gives nothing. For
				// example, resolution 1 at 30 fps shows "HD@30fps".
				if(tmp == -1) {
					String tmpStatus = "";
					if(resolution == 0) {
						tmpStatus = "VGA@";
					}
					else if(resolution == 1) {
						tmpStatus = "HD@";
					}
					else if(resolution == 2) {
						tmpStatus = "FHD@";
					}
					record_mode.setText(tmpStatus+fps+"fps");
				}
				else {
					record_mode.setText(previewModeParse.getShowArray()[tmp]);
				}
				
				// Position 0 is already selected once the adapter is set, so this setSelection
				// raises no new event. Both flags are cleared so that the user's next pick sends a
				// command.
				if(tmp == 0) {
					gl_mode_first = false;
					gl_mode_first2 = false;
				}
				// No mode (-1) raises no event either: the flag kept for this selection is cleared.
				else if(tmp == -1) {
					gl_mode_first2 = false;
				}
				mode_set_spinner.setSelection(tmp, true);
			}
			
		});
	}

	/**
	 * Stays null until onServiceConnected supplies it.
	 */
	private MessageService service;
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			
			// This dialog is closed by the capability reply, or by the failure branch below.
			openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
			Thread t = new Thread() {

				@Override
				public void run() {
					// Capability is requested first; its reply then triggers the video status
					// request.
					boolean ret = service.send(cmd.GetRecordCapability().toString());
			        
					if(!ret) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(ImageActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
							
						});
			        }
				}
				
			};
			t.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}

	};

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the result arrives later
		// through conn.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// The binding made in onCreate is undone whether or not its connection arrived.
		unbindService(conn);
		isBinded = false;
	}

	private void openProgressDialog(String title, String msg) {
		// Each call creates a new dialog and replaces the reference, so closeProgressDialog acts
		// on the most recent one.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
        pDialog.show();
	}
	
	private void closeProgressDialog() {
		// Does nothing if no dialog has been opened or it is already gone, so the receiver can
		// call it for any reply.
		if(pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

}
