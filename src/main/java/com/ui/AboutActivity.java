/*
 * Shows the app's version together with the connected device's firmware version. onCreate binds to
 * MessageService and registers a receiver for the parameter broadcast. Once the service connects,
 * a background thread sends a GetDeviceParameter command. The reply comes back as a broadcast
 * whose firmware string is appended to the app version in txt_version. A screen wake lock is held
 * from onStart to onStop, and onDestroy undoes the binding and the receiver registration made in
 * onCreate.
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
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.service.MessageService;
import com.tordenia.wifiavhd.R;

public class AboutActivity extends Activity{
	TextView txt_version;
	/**
	 * Starts empty, so until a reply arrives getVersion yields the app version followed by a
	 * single space.
	 */
	String gl_fwversion = "";
	DeviceCommand cmd = new DeviceCommand();
	private boolean isBinded = false;
	ProgressDialog pDialog;
	/**
	 * Runs on the UI thread, so it can touch txt_version directly. A failed resp_status only adds
	 * a message; the fwversion extra is still read and shown.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("BROADCAST_GET_DEVICE_PARAMETER")){
				int resp_status = intent.getIntExtra("resp_status", 0);
				if (!MessageToast.isCommandSuccess(resp_status)) {
					MessageToast.show2(AboutActivity.this, resp_status);
				}
				
				gl_fwversion = intent.getStringExtra("fwversion");
				// Guards the case where the field has not been assigned yet.
				if (txt_version != null)
					txt_version.setText(getVersion());
			}
		}
	};
	
	private ServiceConnection conn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			
			// The command goes out on its own thread, and the failure toast is posted back with
			// runOnUiThread because Toast must be shown from the UI thread.
			Thread t = new Thread(){
				@Override
				public void run(){
					boolean ret = service.send(cmd.GetDeviceParameter().toString());
					if(!ret){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(AboutActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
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
	private MessageService service;
	
	private PowerManager.WakeLock mWakeLock;       
    /**
     * A lock is created and acquired only when none is stored, so repeated onStart calls don't
     * stack locks. FULL_WAKE_LOCK keeps the screen fully on, and the tag is the class name.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());      
            mWakeLock.acquire();
        }
    }

    /**
     * Clearing the field after release lets the next onStart acquire a fresh lock.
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
	protected void onDestroy(){
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Binding and registration happen before the layout, and both are undone in onDestroy.
		doBind();
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_DEVICE_PARAMETER"));	
				
        setContentView(R.layout.activity_about);
        
        findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
                
        txt_version = (TextView) findViewById(R.id.txt_version);
        txt_version.setText(getVersion());
        
        TextView txt_aboutversion = (TextView) findViewById(R.id.title_text);
        txt_aboutversion.setText(R.string.about);
    }
	
	private String getVersion() {

    	PackageManager m = getPackageManager();
        String app_ver = "";
        try {
            app_ver = m.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this lookup is not expected to fail.
            throw new AssertionError();
        }
        // For example, versionName "1.2" and fwversion "V3" give "1.2 V3".
        return app_ver + " " + gl_fwversion;
    }
	
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbind() {
		// The binding made in onCreate is undone whether or not its connection arrived.
		unbindService(conn);
		isBinded = false;
	}
	private void openProgressDialog(String title,String message)
	{
		pDialog=new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
	private void closeProgressDialog(){
		if(pDialog!=null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
	}
}
