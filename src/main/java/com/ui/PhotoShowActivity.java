/*
 * Displays one image file: the path comes from the intent's "filename" extra, its last path
 * segment becomes the title, and the file is decoded into the ImageView once in onCreate. A wake
 * lock keeps the screen on from onStart to onStop, and the back icon finishes the activity.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordenia.wifiavhd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PhotoShowActivity extends Activity {
    ImageView img_pic;
    private ImageView title_icon;
    TextView title_text;

    private String gl_img_file_path;
    private String gl_title_text;
	private PowerManager.WakeLock mWakeLock;


    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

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

        //无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_show);
        title_icon = (ImageView) findViewById(R.id.title_icon);
        title_icon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getVarFromIntent();
        initUI();
    }

	/**
	 * A missing extra makes split throw, and the catch sets both path and title to empty so initUI
	 * skips loading. For example, "/sdcard/DCIM/a.jpg" gives the title "a.jpg".
	 */
	private void getVarFromIntent() {
        try{
            gl_img_file_path = getIntent().getStringExtra("filename");
            String tmp[] = gl_img_file_path.split("/");
            gl_title_text = tmp[tmp.length-1];

        }catch (Exception e){
            gl_title_text = "";
            gl_img_file_path = "";
        }
	}

	private void initUI() {
        img_pic = (ImageView) findViewById(R.id.img_pic);

        title_text = (TextView)findViewById(R.id.title_text);
        title_text.setText(gl_title_text);
        if(gl_img_file_path != null && !gl_img_file_path.equals("")){
            try{
                img_pic.setImageBitmap(getBitmapFromFile(gl_img_file_path));
            }catch (Exception e){
                Toast.makeText(this, getString(R.string.file_crash), Toast.LENGTH_SHORT).show();
            }
        }
	}

	/**
	 * Returns null when the file is absent, cannot be opened or read, or cannot be decoded by
	 * decodeStream.
	 */
	private Bitmap getBitmapFromFile(String path) {
        File cameraFile;
        Bitmap cameraBitmap = null;
        cameraFile = new File(path);
        if (cameraFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inPurgeable asks the decoder for pixel memory the system may reclaim.
            options.inPurgeable = true;
            // try-with-resources closes the stream after decoding, even when reading fails.
            try (FileInputStream in = new FileInputStream(cameraFile.getAbsolutePath())) {
				cameraBitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return cameraBitmap;
	}
}
