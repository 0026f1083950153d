/*
 * Shows a three-row settings menu and holds a full wake lock from onStart to onStop. It binds to
 * MessageService in onCreate and unbinds in onDestroy. The memory-card row opens only once that
 * binding has delivered a service whose socket is alive. Six quick taps on the title open the
 * engineering dialog, and the title icon switches to RTSPClient.
 */
package com.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravador.RTSPClient;
import com.service.MessageService;
import com.tordenia.wifiavhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends Activity {

	ListView setting_list;
	ImageView title_icon;
	TextView title_text;

	/**
	 * Icon and label arrays are parallel: row i pairs gl_icArr[i] with gl_nameArr[i]. The fill
	 * loop runs over gl_nameArr.length, so gl_icArr must be at least as long.
	 */
	int[] gl_icArr = { R.drawable.setting_sdcard, R.drawable.setting_device, R.drawable.setting_about };
	int[] gl_nameArr = { R.string.memory_card, R.string.device, R.string.about };

	private List<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
	SimpleAdapter adapter;
	Map<String, Object> filesMap;

	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Stays null until onServiceConnected runs, which happens asynchronously after bindService.
	 * Item clicks check it before use.
	 */
	private MessageService service;
	private boolean isBinded = false;

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};

	/**
	 * The null check keeps a second onStart from stacking another lock while one is still held.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Clearing the field after release lets the next onStart create and acquire a fresh lock.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		intView();
		doBind();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(SettingActivity.this, MessageService.class);
		bindService(intent, conn, BIND_AUTO_CREATE);
	}

	/**
	 * The binding made in onCreate is undone whether or not its connection arrived.
	 */
	private void doUnbind() {
		unbindService(conn);
		isBinded = false;
	}

	private void intView() {
		setting_list = (ListView) findViewById(R.id.setting_list);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.setting_title));

		// Rapid repeated taps on the title open the engineering dialog
		title_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long now_time = System.currentTimeMillis();
				// A tap within 1000 ms of the previous one raises the count, and a slower tap
				// resets it to 0. The very first tap finds a start time of 0, so the count is 0.
				// Taps two through six push it to 5, so six quick taps open the dialog.
				if ((now_time - gl_engineer_time_start) < 1000) {
					gl_engineer_count++;
				} else {
					gl_engineer_count = 0;
				}

				gl_engineer_time_start = now_time;
				
				// This tests equality, so the dialog opens only when the count first reaches 5.
				// Further quick taps push it past 5 without reopening it.
				if (gl_engineer_count == 5) {
					Intent i = new Intent(SettingActivity.this, EngineDialogActivity.class);
					startActivity(i);
				}
			}
		});

		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);

		title_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, RTSPClient.class);
				startActivity(i);
				// Finishing here keeps this screen from remaining beneath RTSPClient in the back
				// stack.
				SettingActivity.this.finish();
			}
		});

		// The keys "image" and "text" bind each row map to the icon and text views, in that order.
		adapter = new SimpleAdapter(this, filesList, R.layout.item_setting_list, new String[] { "image", "text" },
				new int[] { R.id.setting_icon, R.id.setting_text });

		for (int i = 0; i < gl_nameArr.length; i++) {
			// Each row gets its own map, because reusing one map would make every row show the
			// last entry.
			filesMap = new HashMap<String, Object>();
			filesMap.put("image", gl_icArr[i]);
			filesMap.put("text", getString(gl_nameArr[i]));
			filesList.add(filesMap);
		}

		setting_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The positions follow the array order: 0 is the memory card, 1 the device and 2
				// about.
				switch (position) {
				case 0: // memory card

					// The service stays null until the asynchronous binding completes.
					if (service == null) {
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (!service.isSocketAlive()) {
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					Intent intent_memory = new Intent(SettingActivity.this, MemoryActivity.class);
					startActivity(intent_memory);
					break;
				case 1: // device
					Intent intent_device = new Intent(SettingActivity.this, DeviceActivity.class);
					startActivity(intent_device);
					break;
				case 2: // about
					Intent intent_about = new Intent(SettingActivity.this, AboutActivity.class);
					startActivity(intent_about);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * These persist between title clicks and hold the last tap time and the current run of quick
	 * taps.
	 */
	long gl_engineer_time_start = 0;
	int gl_engineer_count = 0;
}
