/*
 * Shows three on/off image switches, each tied to one preference key through initSwitch.
 * initSwitch shows the stored state and, on each tap, flips the value, stores it and updates the
 * icon.
 */
package com.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordenia.wifiavhd.R;

/**
 * The engineering switches (six quick taps on the Settings title): forced I frames, Wi-Fi
 * auto-connect and debug messages. Each stores 1 (on) or 0 (off) under the key RTSPClient reads
 * when it starts.
 */
public class EngineDialogActivity extends Activity {
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_engine_mode);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.engineering_mode));
		findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initSwitch(R.id.iv_forceswitch, "SP_FORCE_I");
		initSwitch(R.id.iv_wifiswitch, "SP_AUTO_WIFI_CONNECT");
		initSwitch(R.id.iv_debug_switch, "SP_DEBUG_MODE");
	}

	private void initSwitch(int id, final String key) {
		final ImageView view = (ImageView) findViewById(id);
		// A missing key reads as 0, so every switch starts off.
		view.setImageResource(prefs.getInt(key, 0) == 1 ? R.drawable.on : R.drawable.off);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored value is read again on each tap; any value other than 1 counts as off
				// and becomes 1.
				int flag = prefs.getInt(key, 0) == 1 ? 0 : 1;
				// Stored before the icon changes, so the icon never shows a value that was not
				// saved.
				prefs.edit().putInt(key, flag).commit();
				view.setImageResource(flag == 1 ? R.drawable.on : R.drawable.off);
			}
		});
	}
}
