/*
 * Shows the SD card's total size and free space and lets the user format it or run a speed test,
 * by sending commands through the bound MessageService and reacting to the broadcasts that carry
 * each reply. Binding starts the first space query. Three receivers registered in onCreate handle
 * the replies: one for the space, format-start and test-start answers, one for format-progress
 * polling and one for test-progress polling. While a format or test is still running, a background
 * thread waits one second and sends the status query again, counting replies up to 500. One
 * progress dialog field is opened before a request and closed on its final reply or on a failed
 * send.
 */
package com.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.tordenia.wifiavhd.R;

public class MemoryActivity extends Activity {
	TextView title_text;
	ImageView title_icon;
	TextView total_storage;
	TextView available_storage_space;
	RelativeLayout format_sd_scard_layout;
	RelativeLayout sd_scard_test_layout;
	RelativeLayout rl_sdtest_bar;
    LinearLayout ll_testLine;

	ProgressDialog pDialog;
	DeviceCommand cmd = new DeviceCommand();
	private MessageService service;
	/**
	 * Set true in onServiceConnected and false on disconnect or unbind; the two polling threads
	 * check it before sending another status query.
	 */
	private boolean isBinded = false;
	static final int AVAILABLE_STORAGE_SPACE = 0;
	static final int TOTAL_STORAGE_SPACE = 1;
	AlertDialog sdTestResultDialog;

	// 輪詢回覆的次數，超過500次視為失敗
	int mFormatWaitCount = 0;
	/**
	 * Set to 0 when the device accepts a test request and raised by one for each
	 * BROADCAST_GET_SD_TEST reply; mFormatWaitCount works the same way for
	 * BROADCAST_GET_FORMAT_STATUS after a format is accepted.
	 */
	int mSdTestWaitCount = 0;
	/**
	 * Handles each reply to the SD-test status query. While the status maps to RESULT_SD_TESTING
	 * it schedules another query one second later; any other status ends the wait, shows the
	 * status, shows average write and read speeds on success, and closes the dialog.
	 */
	BroadcastReceiver sdTestWaitReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_GET_SD_TEST")) {
				mSdTestWaitCount++;
				int status = intent.getIntExtra("status", 0);
                // 212: SD卡測試中
                if(MessageToast.getCommandStatus(status) == MessageToast.RESULT_SD_TESTING) {
                    // The count was raised just above, so replies 1 to 499 each trigger another
                    // query and the 500th testing reply ends polling with the failure toast.
                    if (mSdTestWaitCount < 500) {
                        // The one-second wait and the socket send run on a new thread, because
                        // registered receivers are called on the main thread.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (isBinded)
                                    service.send(cmd.getSdTest()
                                            .toString());

                            }
                        });
                        t.start();
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(MemoryActivity.this,
                                        getString(R.string.sd_card_tesing_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    MessageToast.show2(context, status);
                    if(MessageToast.isCommandSuccess(status)) {
                        Log.d("Allen", "test cmd success");
                        // Speeds are shown exactly as the extras hold them; a missing extra is
                        // printed as "null".
                        String avg_write = intent.getStringExtra("avg_write" );
                        String avg_read = intent.getStringExtra("avg_read");

                        showSDTestDialog(getString(R.string.write_speed) + "=" + avg_write + "\n"
                                + getString(R.string.read_speed) + "=" + avg_read);

                    }

                    // Every final status closes the dialog, whether the test passed or not.
                    closeProgressDialog();
                }
			}
		}
	};

	/**
	 * Polls format progress. While the status maps to RESULT_SD_FORMATTING it queries again after
	 * one second; any other status ends the wait, and on success the sizes sent with it refresh
	 * the display.
	 */
	BroadcastReceiver sdformatWaitRecevier = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_GET_FORMAT_STATUS")) {
				mFormatWaitCount++;
				int status = intent.getIntExtra("status", 0);
                // 210: SD卡格式化中
                if(MessageToast.getCommandStatus(status) == MessageToast.RESULT_SD_FORMATTING) {
                    Log.d("Allen", "SDcard0000 status code=SD_IS_FORMATTING");

                    // 延遲1秒之后再查詢格式化狀態
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // Here the 500 limit is checked inside the thread; when it is reached,
                            // or the send returns false, control falls through to the error toast,
                            // while an unbound service returns without sending or reporting.
                            if (mFormatWaitCount < 500) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (!isBinded)
                                    return;
                                boolean ret = service.send(cmd
                                        .getFormatStatus().toString());
                                // A successful send ends this thread; the next reply comes back
                                // into this receiver.
                                if (ret)
                                    return;
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(MemoryActivity.this,
                                            getString(R.string.SD_format_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    t.start();
                }else {
                    Log.d("Allen", "SDcard0000 status code=" + status);
                    MessageToast.show2(MemoryActivity.this, status);
                    if (MessageToast.isCommandSuccess(status)) {
                        int available = intent.getIntExtra("available", -1);
                        int total = intent.getIntExtra("total", -1);
                        // -1 is the default for an absent extra, so the display changes only when
                        // both sizes were sent.
                        if (total != -1 && available != -1)
                            upDateSDStatus(total, available);


                    }
                    closeProgressDialog();
                }

			}
		}
	};

	/**
	 * Handles the first reply to the space query, the format request and the test request. The
	 * dialog is closed first for every action, and the format and test branches may open a new one
	 * for their follow-up query.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			closeProgressDialog();
			if (action.equals("BROADCAST_GET_SD_SPACE")) {
                Log.d("Allen", "cmd.GetSDSpace()  0000");
				int available = intent.getIntExtra("available", -1);
				int total = intent.getIntExtra("total", -1);
				int errorcode = intent.getIntExtra("errorcode", -1);
                // Sizes are shown only when errorcode maps to RESULT_SUCCESS and both sizes are
                // present; success with a missing size gives the invalid-space toast instead.
                if (MessageToast.getCommandStatus(errorcode) == MessageToast.RESULT_SUCCESS) {
                    Log.d("Allen", "cmd.GetSDSpace()  22222222");
                    if (available != -1 && total != -1)
                        upDateSDStatus(total, available);
                    else {
                        Toast.makeText(MemoryActivity.this,
                                getString(R.string.invalid_space),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MessageToast.show2(MemoryActivity.this, errorcode);
                }
			} else if (action.equals("BROADCAST_SET_SD_FORMAT")) {
				int status = intent.getIntExtra("status", 1);
                // When Const.Current_version is 0 the format reply is final: on status 66816 the
                // space is simply queried again and shown by the BROADCAST_GET_SD_SPACE branch.
                // Otherwise an accepted format is followed by polling getFormatStatus through
                // sdformatWaitRecevier.
                if(Const.Current_version == 0){
                    MessageToast.show2(MemoryActivity.this, status);
                    if (status == 66816) {
                        openProgressDialog(getString(R.string.get_data),
                                getString(R.string.please_wait));

                        Thread t = new Thread() {
                            public void run() {
                                boolean ret = service.send(cmd
                                        .GetSDSpace().toString());
                                Log.d("Allen", "cmd.GetSDSpace()  1111111");
                                if (!ret) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            closeProgressDialog();
                                            Toast.makeText(MemoryActivity.this,
                                                    getString(R.string.get_data_fail),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        t.start();

                    }
                }else {
                    if (MessageToast.isCommandSuccess(status)) {
                        // Reset before the first status query so the 500-reply limit counts from
                        // this format.
                        mFormatWaitCount = 0;
                        openProgressDialog(getString(R.string.SD_is_formatting),
                                getString(R.string.please_wait));
                        Thread t = new Thread() {
                            public void run() {
                                boolean ret = service.send(cmd
                                        .getFormatStatus().toString());
                                if(!ret) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            closeProgressDialog();
                                            Toast.makeText(MemoryActivity.this,
                                                    getString(R.string.SD_format_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        t.start();
                    }else {
                        MessageToast.show2(MemoryActivity.this, status);
                    }
                }
			} else if (action.equals("BROADCAST_SET_SD_TEST")) {
				int status = intent.getIntExtra("status", 1);
                if (MessageToast.isCommandSuccess(status)) {
                    // Reset before the first status query so the 500-reply limit counts from this
                    // test.
                    mSdTestWaitCount = 0;

                    openProgressDialog(
                            getString(R.string.sd_card_performance_is_tesing),
                            getString(R.string.please_wait));
                    Thread t = new Thread() {
                        public void run() {
                            boolean ret = service.send(cmd
                                    .getSdTest().toString());
                            if (!ret) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(
                                                MemoryActivity.this,
                                                getString(R.string.sd_card_tesing_failed),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    t.start();
                }else{
                    MessageToast.show2(MemoryActivity.this, status);
                }
			}
		}

	};

	/**
	 * Held from onStart to onStop; FULL_WAKE_LOCK keeps the screen and CPU awake while this screen
	 * is visible, including through long formats and tests.
	 */
	private PowerManager.WakeLock mWakeLock;

	private void acquireWakeLock() {
		// The null check makes repeated onStart calls acquire only once; releaseWakeLock sets the
		// field back to null so the next onStart builds a new lock.
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, getClass()
							.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// Releasing only a held lock avoids the exception release throws on an unheld one.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_momory);
		initUI();

		// onServiceConnected runs on the main thread, so it cannot send the first GetSDSpace query
		// before the registrations below are done.
		doBind();

		// One receiver instance is registered under three filters; a single unregisterReceiver
		// call in onDestroy removes all three.
		registerReceiver(receiver,
				new IntentFilter("BROADCAST_GET_SD_SPACE"));
		registerReceiver(receiver,
				new IntentFilter("BROADCAST_SET_SD_FORMAT"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_SD_TEST"));

		registerReceiver(sdformatWaitRecevier, new IntentFilter(
				"BROADCAST_GET_FORMAT_STATUS"));
		registerReceiver(sdTestWaitReceiver, new IntentFilter(
				"BROADCAST_GET_SD_TEST"));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding before unregistering means no new command is sent while late replies are still
		// being delivered.
		doUnbind();

		unregisterReceiver(receiver);
		unregisterReceiver(sdformatWaitRecevier);
		unregisterReceiver(sdTestWaitReceiver);
	}

	private void initUI() {
		rl_sdtest_bar = (RelativeLayout)findViewById(R.id.rl_sdtest_bar);
        ll_testLine = (LinearLayout)findViewById(R.id.ll_testLine);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.memory_card));

		total_storage = (TextView) findViewById(R.id.total_storage);
		available_storage_space = (TextView) findViewById(R.id.available_storage_space);
		format_sd_scard_layout = (RelativeLayout) findViewById(R.id.format_sd_scard_layout);
		sd_scard_test_layout = (RelativeLayout) findViewById(R.id.sd_scard_test_layout);
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		sd_scard_test_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProgressDialog(getString(R.string.sdcard_test),
						getString(R.string.please_wait));
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The test is requested only while the service is connected and its socket
						// is alive. The reply arrives as BROADCAST_SET_SD_TEST; a request not sent
						// closes the dialog.
						boolean ret = service != null
								&& service.isSocketAlive()
								&& service.send(cmd
									.setSdTest().toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(MemoryActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				t.start();
			}
		});

		format_sd_scard_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFormatDialog();
			}
		});

		// Only when Const.Current_version is 1 are the speed-test row and its bar and divider
		// shown; otherwise they take no space.
		if(Const.Current_version == 1){
            rl_sdtest_bar.setVisibility(View.VISIBLE);
            sd_scard_test_layout.setVisibility(View.VISIBLE);
            ll_testLine.setVisibility(View.VISIBLE);
		}
        else {
			rl_sdtest_bar.setVisibility(View.GONE);
            sd_scard_test_layout.setVisibility(View.GONE);
            ll_testLine.setVisibility(View.GONE);
        }
	}

	/**
	 * total is in whole GB and available is a percentage, so free space is total × available /
	 * 100. For example, total 32 and available 25 give 32 × 0.25 = 8.0, shown as "8.0 GB(25%)".
	 */
	private void upDateSDStatus(int total, int available) {
		total_storage.setText(total + " GB");
		float value = total * (available / 100.0f);
		available_storage_space.setText(String.format("%.1f", value) + " GB("
				+ available + "%)");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	// 解除綁定
	private void doUnbind() {
		// The binding made in onCreate is undone whether or not its connection arrived.
		unbindService(conn);
		isBinded = false;
	}

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;

			service = ((MessageService.ServiceBinder) binder).getService();

			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));
			Thread t = new Thread() {
				public void run() {
					boolean ret = service.send(cmd
							.GetSDSpace().toString());
					if (!ret) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(MemoryActivity.this,
										getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();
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

	// 顯示讀取框
	private void openProgressDialog(String title, String msg) {
		// Each call creates a new dialog and overwrites pDialog, so closeProgressDialog reaches
		// only the latest one.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	// 取消讀取框
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}

	/**
	 * Shows the given speed text in a CamAlertDialog whose single OK button cancels it.
	 */
	private void showSDTestDialog(String testResult) {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(R.string.sdcard_test);
		dialog.setMessage(testResult);
		dialog.setNegativeButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dialog.show();
	}

	/**
	 * Asks for confirmation first; only OK sends SetSDFormat, whose reply arrives as
	 * BROADCAST_SET_SD_FORMAT in receiver.
	 */
	private void showFormatDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.format_device_sd_scard_title));
		dialog.setMessage(getString(R.string.format_device_sd_scard_message));
		dialog.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 發送指令
						openProgressDialog(getString(R.string.setting_title),
								getString(R.string.please_wait));
						Thread t = new Thread() {
							public void run() {
								// The null check covers a tap made before onServiceConnected has
								// set service.
								boolean ret = service != null && service
										.send(cmd.SetSDFormat().toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													MemoryActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
						// The confirmation closes at once while the send goes on in its own
						// thread.
						dialog.cancel();
					}
				});
		dialog.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dialog.setIsError(false);
		dialog.show();
	}

}
