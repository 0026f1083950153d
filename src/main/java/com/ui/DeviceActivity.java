/*
 * Shows a three-row list built from parallel arrays of icons, names and target screens, binding
 * each row's "image" and "text" keys to the item layout through a SimpleAdapter. A tapped row's
 * position indexes the screen array to choose the activity to start, and the title icon closes the
 * screen.
 */
package com.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tordenia.wifiavhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SettingActivity's "Device" row: a list in the same style whose Image, Record and Application rows
 * open ImageActivity, RecordActivity and AppSettingActivity.
 */
public class DeviceActivity extends Activity {

	/**
	 * Parallel arrays: index i in each describes the same row; the loop counts gl_nameArr, so the
	 * other two arrays must be at least as long and in the same order.
	 */
	int[] gl_icArr = { R.drawable.setting_video, R.drawable.setting_record, R.drawable.setting_icon };
	int[] gl_nameArr = { R.string.image, R.string.record, R.string.application };
	Class<?>[] gl_screenArr = { ImageActivity.class, RecordActivity.class, AppSettingActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device);

		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.device));
		findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title icon acts as a back button.
				finish();
			}
		});

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < gl_nameArr.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			// An Integer value makes SimpleAdapter set it as the ImageView's image resource.
			row.put("image", gl_icArr[i]);
			row.put("text", getString(gl_nameArr[i]));
			rows.add(row);
		}
		ListView list = (ListView) findViewById(R.id.setting_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.item_setting_list, new String[] { "image", "text" },
				new int[] { R.id.setting_icon, R.id.setting_text }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are added in array order with no header, so the list position equals the
				// array index.
				startActivity(new Intent(DeviceActivity.this, gl_screenArr[position]));
			}
		});
	}
}
