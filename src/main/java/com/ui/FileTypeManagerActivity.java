package com.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bravador.RTSPClient;
import com.dash.Const;
import com.tordenia.wifiavhd.R;

/**
 * The phone's file types: its recordings and photos, the folders RTSPClient's phone recording and
 * snapshot write to. Each opens FileManagerActivity on its folder; back returns to the live view.
 */
public class FileTypeManagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_type);

		findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		openOnClick(R.id.btn_phone_record, "record", Const.PHONE_RECORD_PATH);
		openOnClick(R.id.btn_phone_pic, "picture", Const.PHONE_SNAPSHOT_PATH);
	}

	private void openOnClick(int button, final String type, final String filePath) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				i.putExtra("type", type);
				i.putExtra("filePath", filePath);
				startActivity(i);
			}
		});
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, RTSPClient.class));
		finish();
	}
}
