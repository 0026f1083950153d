/*
 * Shows a loading layout for a fixed delay and then moves on. When the "from" extra is "Player",
 * it starts PlayerActivity after 700 ms, passing along the "playFile" extra. Otherwise it just
 * closes itself after 900 ms. The screen wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.android.player.PlayerActivity;
import com.tordenia.wifiavhd.R;

public class LoadingActivity extends Activity {
	/**
	 * Created in onCreate on both branches, so onDestroy can always use it.
	 */
	Handler h;

	private PowerManager.WakeLock mWakeLock;

	/* 
	 * Make screen always on
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, this.getClass()
							.getCanonicalName());
			mWakeLock.acquire();
			Log.d("Morgan", "Lock acquireWakeLock 0000");
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			Log.d("Morgan", "Lock releaseWakeLock 111");
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}

	/** The step still pending when the screen is left does not run. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		h.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Calling equals on the literal avoids a failure when the extra is absent; an absent extra
		// takes the else branch.
		if("Player".equals(getIntent().getStringExtra("from"))) {
			
			setContentView(R.layout.activity_loading_player);
			
			h = new Handler();
			h.postDelayed(new Runnable(){
				@Override
				public void run() {
					Intent i = new Intent(LoadingActivity.this, PlayerActivity.class);

					// The file extra is passed on unchanged. finish() keeps this loading screen
					// out of the back stack.
					i.putExtra("playFile", getIntent().getStringExtra("playFile"));
					startActivity(i);
					finish();
				}
				
			}, 700);

		}
		else {
			setContentView(R.layout.activity_loading);
			
			h = new Handler();
			h.postDelayed(new Runnable(){
				@Override
				public void run() {
					finish();
				}
			}, 900);
		}
		
	}
}
