/*
 * Shows a splash screen and then opens RTSPClient. On first launch it checks the
 * manufacturer-model string against a fixed list and saves 1 for a match or 2 otherwise. After 600
 * ms it shows a toast if Wi-Fi is off, reads the current SSID and the saved auth type, then starts
 * RTSPClient and finishes. A receiver also opens RTSPClient when Wi-Fi reports the saved SSID
 * while isNeedConnect is set.
 */
package com.tordenia.wifiavhd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.network.WifiAdmin;
import com.bravador.RTSPClient;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;

public class SplashActivity extends Activity {
	ProgressDialog pDialog;
	Handler h = new Handler();
	WifiManager wifiManager;
	WifiAdmin wifiAdmin;
	String device_ssid = "";
	String device_pwd = "";
	/**
	 * This default of 3 matches the default used when DEVICE_AUTHTYPE is read.
	 */
	int device_authtype = 3;
	NetworkInfo gl_wifiInfo;
	SharedPreferences prefs;
	/**
	 * The receiver acts only while this is true and clears it once the SSID matches.
	 */
	boolean isNeedConnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(this);
		
		int performanceResult = 2;
		// A stored 0, the default, means no result yet, so the check runs once and later launches
		// keep the saved value.
		if(prefs.getInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", 0) == 0){
			String tmpSpec = Build.MANUFACTURER + "-" + Build.MODEL;
			
			String CompareArr[] = "LeMobile-Le X620,HUAWEI-HUAWEI MT,Xiaomi-HM 1S,Xiaomi-MI PAD,HUAWEI-HUAWEI G6-U00".split(",");
			for(int i = 0; i < CompareArr.length;i++){
				// This is a substring match, so a model string made of an entry plus more
				// characters still counts.
				if(tmpSpec.contains(CompareArr[i])){
					performanceResult = 1;
					break;
				}
			}
			Log.d("Allen", "performanceResult =" +performanceResult);
			// commit writes synchronously, so the value is stored before the delayed step runs.
			prefs.edit().putInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", performanceResult).commit();
		}
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		gl_wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				// The toast does not stop the flow; RTSPClient still opens below.
				if (!wifiManager.isWifiEnabled()) {
					//本地端wifi没有开启时，直接显示错误讯息
					MessageToast.show2(SplashActivity.this, 0);
				}
				// WifiManager wraps the SSID in double quotes when it is valid UTF-8, so the
				// quotes are stripped.
				device_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
				device_authtype = prefs.getInt("DEVICE_AUTHTYPE", 3);
				gl_wifiInfo.isConnected();
				String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "WIFIAV-HD_");
				device_ssid.contains(currentPrefix);
				Intent it = new Intent(SplashActivity.this, RTSPClient.class);
				startActivity(it);
				// Finishing takes the splash off the back stack.
				SplashActivity.this.finish();
			}
		}, 600);

		
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matches the connected SSID both as stored and wrapped in quotes, since getSSID can
			// return either form; either match closes the dialog and opens RTSPClient.
			if (isNeedConnect && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				WifiManager mWifiManager = (WifiManager) SplashActivity.this.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals(device_ssid) ) {
					closeProgressDialog();
					isNeedConnect = false;
					Intent it = new Intent(SplashActivity.this, RTSPClient.class);
					startActivity(it);
					SplashActivity.this.finish();
				}else if(mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals("\"" + device_ssid +"\"")){
					closeProgressDialog();
					isNeedConnect = false;
					Intent it = new Intent(SplashActivity.this, RTSPClient.class);
					startActivity(it);
					SplashActivity.this.finish();
				}
			}
		}
	};

	/**
	 * The OK button finishes the activity.
	 */
	private void showWifiErrorDialog(){
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.wifi_not_open));
		dialog.setMessage(getString(R.string.please_open_wifi));
		dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SplashActivity.this.finish();
			}
		});
		dialog.setIsError(true);
		dialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The live view is not opened for a splash that was left.
		h.removeCallbacksAndMessages(null);
	}
	
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
	
	private void closeProgressDialog(){
		// Does nothing when no dialog was opened or it is already closed.
		if(pDialog != null && pDialog.isShowing()){
			pDialog.dismiss();
		}
	}

}
