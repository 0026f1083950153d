/*
 * Builds the list of devices from two sources into parallel name and type lists: scan results
 * first, then saved SSIDs not already listed. choose() picks the connect path: a saved device uses
 * its stored password and auth type, an open network connects at once, and any other asks for a
 * password through CamAlertDialog. connect() stores the choice in preferences, adds the network
 * and closes the screen. Types are 3 for WPA, 2 for WEP, 1 for open and 0 for a row that comes
 * only from the database.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.database.SQLiteCMD;
import com.network.WifiAdmin;
import com.tordenia.wifiavhd.R;

import java.util.ArrayList;

/**
 * The cameras to connect to: the networks in the Wi-Fi scan whose SSID holds the SSID prefix, then the
 * saved devices. A saved device connects with its own password and auth type; a new one asks for its
 * password (an open network needs none) and is saved.
 */
public class DeviceListActivity extends Activity {
	SharedPreferences prefs;
	SQLiteCMD sqlCmd;
	WifiAdmin wifiAdmin;
	/**
	 * Parallel lists: the same index is the same row, and the adapter shows names in this order.
	 */
	final ArrayList<String> names = new ArrayList<String>();
	final ArrayList<Integer> types = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicelist);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sqlCmd = new SQLiteCMD(this);
		wifiAdmin = new WifiAdmin(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.choose_device);
		findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// This default is used when no prefix has been stored.
		String prefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "WIFIAV-HD_");
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		for (ScanResult result : wifiManager.getScanResults()) {
			// A substring match, not a prefix match; an SSID seen from several access points
			// appears once, keeping the first result's security type.
			if (result.SSID.contains(prefix) && !names.contains(result.SSID)) {
				names.add(result.SSID);
				// WPA is tested first, so "[WPA2-PSK-CCMP][ESS]" gives 3 and "[ESS]" gives 1.
				types.add(result.capabilities.contains("WPA") ? 3 : result.capabilities.contains("WEP") ? 2 : 1);
			}
		}
		// Saved SSIDs come after the scanned ones; one already listed from the scan keeps its scan
		// type.
		for (String ssid : sqlCmd.getAllColumnInIndex(1)) {
			if (!names.contains(ssid)) {
				names.add(ssid);
				types.add(0);
			}
		}
		ListView list = (ListView) findViewById(R.id.device_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.device_list_item, R.id.device_name, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(names.get(position), types.get(position));
			}
		});
	}

	void choose(final String ssid, final int type) {
		// A non-empty lookup result is taken to mean a saved row exists, and that row's values
		// override the list type.
		if (!sqlCmd.mSearch("DeviceSSID", ssid, "DeviceSSID").equals("")) {
			connect(ssid, sqlCmd.mSearch("DeviceSSID", ssid, "DevicePwd"),
					Integer.parseInt(sqlCmd.mSearch("DeviceSSID", ssid, "DeviceAuthType")));
			return;
		}
		// An open network is saved with an empty password and connects without a prompt.
		if (type == 1) {
			sqlCmd.savaDevice(ssid, "", type);
			connect(ssid, "", type);
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.layout_dialog_set_pwd, null);
		final EditText edit_password = (EditText) view.findViewById(R.id.edit_password);
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.input_pwd);
		builder.setView(view);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pwd = edit_password.getText().toString();
				// The dialog still closes after this return, so the user has to tap the row again.
				if (pwd.equals("")) {
					Toast.makeText(DeviceListActivity.this, R.string.toast_pwd_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Saved before connecting, so the next choose() for this SSID takes the
				// saved-device branch.
				sqlCmd.savaDevice(ssid, pwd, type);
				connect(ssid, pwd, type);
			}
		});
		builder.show();
	}

	void connect(String ssid, String pwd, int type) {
		// commit() writes synchronously, so the values are stored before the network is added and
		// the screen closes.
		prefs.edit().putString("DEVICE_SSID", ssid).putString("DEVICE_PWD", pwd).putInt("DEVICE_AUTHTYPE", type).commit();
		wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssid, pwd, type));
		finish();
	}
}
