/*
 * Shows and edits the app settings kept in default SharedPreferences: SSID prefix, record format,
 * phone record length, burst photo count and a drop on/off switch. initUi builds the spinners and
 * listeners. Each selection is committed to preferences at once and echoed into a matching
 * TextView. onResume reloads the stored values into the views and works out which device name to
 * show. The START_FROM intent extra decides whether the row that opens DeviceListActivity is
 * visible, and a screen wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordenia.wifiavhd.R;

public class AppSettingActivity extends Activity {
	SharedPreferences prefs;
	TextView tv_prefix_ssid_show,record_format,contiuns_pic_count,connect_device;
	Spinner countinus_pic_count_spinner,record_format_spinner;
	Spinner record_length_spinner;
	RelativeLayout prefix_ssid_layout,connect_device_layout;
	ImageView iv_dropswitch;
	LinearLayout ll_connect_device_line;
	/**
	 * Holds the inverse of the stored dropflag: dropflag 1 (on) means isdrop is false.
	 */
	boolean isdrop = false;
	private CamAlertDialog prefixSsidDialog;
	/**
	 * In each array, the item's index is the spinner position used by the listeners and onResume.
	 */
	private String[] coutinus_pic={"1","2","3","4","5"};
	private String[] record_length_set={"1", "3","5","10", "30"};
	private String[] record_format_set={"mp4","avi"};
	/**
	 * Intent key read into gl_From; a value of 1 hides the connect-device row.
	 */
	static final String START_FROM="START_FROM";
	int gl_From = 0;
	ImageView title_icon;
	TextView record_length,title_text;
	private PowerManager.WakeLock mWakeLock;       
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());      
            mWakeLock.acquire();
        }
    }
    private void getIntentExtra()
    {
    	Intent intent=getIntent();
    	gl_From=intent.getIntExtra(START_FROM, 0);
    }
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
	
    @Override
	protected void onStart() {
		// The wake lock is taken before super.onStart and released before super.onStop, the
		// reverse of the order in AboutActivity.
		acquireWakeLock();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		releaseWakeLock();
		super.onStop();
	}
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_app_setting);		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		getIntentExtra();
		initUi();
	}
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Reread on every resume, so a prefix saved through the dialog or elsewhere shows when
    	// returning to this screen.
    	String currentPrefix =prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "WIFIAV-HD_");
    	tv_prefix_ssid_show.setVisibility(View.VISIBLE);
    	tv_prefix_ssid_show.setText(currentPrefix);
    	int tmpLength = prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 30);
		int continusPicLength = prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);	
		String tmpRecordType=prefs.getString("SP_APP_RECORD_TYPE", "mp4");
		record_format.setText(tmpRecordType);
		if(tmpRecordType.equals("avi"))
		record_format_spinner.setSelection(1);
		else if(tmpRecordType.equals("mp4"))
		record_format_spinner.setSelection(0);
		contiuns_pic_count.setText(String.valueOf(continusPicLength));		
		// Spinner position is the count minus one, for example 3 photos gives position 2.
		countinus_pic_count_spinner.setSelection(continusPicLength-1);
		record_length.setText(String.valueOf(tmpLength));
		// Maps the stored minutes to an index in record_length_set. A stored value not in the set
		// keeps position 4, the "30" entry, which is also the default.
		int position=4;
		switch(tmpLength){
		case 1:
			position = 0;
			break;
		case 3:
			position = 1;
			break;
		case 5:
			position = 2;
			break;
		case 10:
			position = 3;
			break;
		case 30:
			position = 4;
			break;
		}
		record_length_spinner.setSelection(position, true);
		// Fall back to the saved device SSID when the current network isn't a device
		String device_name = getCurrentSsid();
		// The current network counts as a device only if its SSID contains the prefix, for example
		// "PREFIX_01" with prefix "PREFIX_". Otherwise the saved DEVICE_SSID is used.
		if (!device_name.contains(currentPrefix)) {
			device_name = prefs.getString("DEVICE_SSID", "");
		}

		// With neither a matching network nor a saved SSID, the device label is hidden and
		// cleared.
		if (!device_name.equals("")) {
			connect_device.setVisibility(View.VISIBLE);
			connect_device.setText(device_name);
		} else {
			connect_device.setVisibility(View.GONE);
			connect_device.setText("");
		}
	}
    private void openSetPrefixDialog()
    {
    	// Stops a second prefix dialog from opening while one is still showing.
    	if(prefixSsidDialog!=null && prefixSsidDialog.isShowing())
    		return;
    	CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);		
		builder.setTitle(R.string.setting_text);
		
		LayoutInflater factory = getLayoutInflater();
		View choose_view = factory.inflate(R.layout.layout_dialog_set_ssid_prefix, null);
		final EditText edit_ssid_prefix = (EditText)choose_view.findViewById(R.id.edit_ssid_prefix);
		String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "WIFIAV-HD_");
		edit_ssid_prefix.setText(currentPrefix);				
		builder.setView(choose_view);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry is rejected with a toast, and the stored prefix stays unchanged.
				if(edit_ssid_prefix.getText().toString().equals(""))
				{
					Toast.makeText(AppSettingActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// commit writes synchronously, so onResume and other screens read the new
					// prefix right away.
					prefs.edit().putString("SHARED_PREFERENCE_SSID_PREFIX_KEY", edit_ssid_prefix.getText().toString()).commit();
					tv_prefix_ssid_show.setText(edit_ssid_prefix.getText().toString());
				}
			}
			
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only Cancel drops the reference. After OK the old dialog is no longer showing,
				// so the guard above still lets a new one open.
				prefixSsidDialog=null;
			}
		});
		
		prefixSsidDialog = builder.show();
    }
    private String getCurrentSsid() {
		WifiManager mwifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// getSSID returns the name wrapped in double quotes. Stripping them lets the prefix
		// contains check in onResume compare plain names.
		return mwifiManager.getConnectionInfo().getSSID().replace("\"","");
	}	
	private void initUi(){
		record_format_spinner=(Spinner)findViewById(R.id.record_format_spinner);
		ArrayAdapter<String> RecordTypeAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, record_format_set);
		record_format_spinner.setAdapter(RecordTypeAdapter);
		record_format_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes record_format_set, so 0 stores "mp4" and 1 stores "avi",
				// matching the selection logic in onResume.
				String tmpType=record_format_set[position];
				prefs.edit().putString("SP_APP_RECORD_TYPE", tmpType).commit();
				record_format.setText(tmpType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
		record_format=(TextView)findViewById(R.id.record_format);
		String tmpRecordType=prefs.getString("SP_APP_RECORD_TYPE", "mp4");
		record_format.setText(tmpRecordType);
		ll_connect_device_line = (LinearLayout) findViewById(R.id.ll_connect_device_line);
		prefix_ssid_layout = (RelativeLayout)findViewById(R.id.prefix_ssid_layout);
		prefix_ssid_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openSetPrefixDialog();
			}});
		tv_prefix_ssid_show = (TextView)findViewById(R.id.tv_prefix_ssid_show);
		connect_device = (TextView)findViewById(R.id.connect_device);
		
		iv_dropswitch = (ImageView)findViewById(R.id.iv_dropswitch);
		// Defaults to 1, so with nothing saved the switch shows on.
		int tmpDrop = prefs.getInt("dropflag", 1);
		iv_dropswitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tap flips isdrop and stores the opposite flag: going from on to off stores
				// 0, and going back stores 1.
				isdrop = !isdrop;
					if(!isdrop)
					{
						iv_dropswitch.setImageResource(R.drawable.on);
						prefs.edit().putInt("dropflag", 1).commit();
					}
					else
					{
						iv_dropswitch.setImageResource(R.drawable.off);	
						prefs.edit().putInt("dropflag", 0).commit();
					}
			}});
		// Stored values other than 0 or 1 leave isdrop false and the image as the layout set it.
		if(tmpDrop==1)
		{
			isdrop = false;
			iv_dropswitch.setImageResource(R.drawable.on);
		}
		else if(tmpDrop==0)
		{
			isdrop = true;
			iv_dropswitch.setImageResource(R.drawable.off);	
		}
		countinus_pic_count_spinner=(Spinner)findViewById(R.id.countinus_pic_count_spinner);
		ArrayAdapter<String> continusPicAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,coutinus_pic);
		countinus_pic_count_spinner.setAdapter(continusPicAdapter);
		contiuns_pic_count=(TextView)findViewById(R.id.contiuns_pic_count);		
		countinus_pic_count_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen string is parsed back to an int, so "4" is stored as 4 and is later
				// read by getInt in onResume.
				prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", Integer.valueOf(coutinus_pic[position])).commit();
				contiuns_pic_count.setText(coutinus_pic[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}});
		
		record_length=(TextView)findViewById(R.id.record_length);
		record_length_spinner=(Spinner)findViewById(R.id.record_length_spinner);		
		ArrayAdapter<String> minList=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,record_length_set);
		record_length_spinner.setAdapter(minList);		
		record_length_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Stores minutes as an int, for example position 3 stores 10, which the switch in
				// onResume maps back to position 3.
				prefs.edit().putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", Integer.valueOf(record_length_set[position])).commit();
				record_length.setText(record_length_set[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		connect_device_layout = (RelativeLayout) findViewById(R.id.connect_device_layout);
		connect_device_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_device = new Intent(AppSettingActivity.this, DeviceListActivity.class);
				// Marks this screen as the caller so DeviceListActivity can tell where it was
				// opened from.
				intent_device.putExtra("from", "setting");
				startActivity(intent_device);
			}
		});
		// Any START_FROM value other than 1, including the default 0, shows the row.
		if(gl_From==1)
		{
			ll_connect_device_line.setVisibility(View.GONE);
			connect_device_layout.setVisibility(View.GONE);
		}
		else
		{
			ll_connect_device_line.setVisibility(View.VISIBLE);
			connect_device_layout.setVisibility(View.VISIBLE);
		}
		title_text=(TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.application));
		
		title_icon=(ImageView)findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
	}
}
