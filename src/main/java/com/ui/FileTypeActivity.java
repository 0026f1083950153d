/*
 * Shows one file type of the camera at a time: a button sets the type, clears the grid and sends
 * the list request over the bound MessageService on a worker thread. The reply arrives as a
 * broadcast; its names fill the grid and each is queued in DownloadFileUtil1 with its row index,
 * and every later broadcast redraws the grid. Each row is drawn from the thumbnail file if it
 * exists in the type's temp folder, or a default image if not. The receiver and the service
 * binding are set up in onCreate and released in onDestroy.
 */
package com.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravador.RTSPClient;
import com.bravador.RTSPClient2;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.tordenia.wifiavhd.DownloadFileUtil1;
import com.tordenia.wifiavhd.DownloadObject;
import com.tordenia.wifiavhd.R;

/**
 * The camera's files: its recordings, protected recordings and photos (DownloadFileUtil1's types 4, 5
 * and 2). A type's button asks the camera for its list and shows the names in a grid; each row's
 * thumbnail is fetched through DownloadFileUtil1 and shown once it lies in MessageService's temp folder
 * of the type. A recording plays in RTSPClient2, a photo shows in PhotoShowActivity; back returns to
 * the live view.
 */
public class FileTypeActivity extends Activity {

	private final DeviceCommand cmd = new DeviceCommand();
	private MessageService service;
	private DownloadFileUtil1 download;
	/**
	 * The chosen type, which every broadcast is checked against; no list is requested until a
	 * button is tapped.
	 */
	private int type = DownloadFileUtil1.RECORD_THUMBNAIL;
	/**
	 * Starts empty and is replaced whole, never edited in place.
	 */
	private String[] files = {};
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file);
		((TextView) findViewById(R.id.title_text)).setText(R.string.device_file_type);
		findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		listOnClick(R.id.btn_record, DownloadFileUtil1.RECORD_THUMBNAIL);
		listOnClick(R.id.btn_protect, DownloadFileUtil1.PROTECT_THUMBNAIL);
		listOnClick(R.id.btn_pic, DownloadFileUtil1.PIC_THUMBNAIL);

		adapter = new BaseAdapter() {
			public int getCount() {
				return files.length;
			}

			public Object getItem(int position) {
				return files[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.grid_view_item, parent, false);
				}
				((TextView) view.findViewById(R.id.tv_filename)).setText(files[position]);
				// The thumbnail is decoded from disk on every draw; createFromPath returns null
				// while the file is missing, which selects the default image below.
				Drawable thumbnail = Drawable.createFromPath(folder(type) + "/" + files[position]);
				ImageView image = (ImageView) view.findViewById(R.id.imgFile);
				if (thumbnail != null) {
					image.setImageDrawable(thumbnail);
				} else {
					image.setImageResource(type == DownloadFileUtil1.PIC_THUMBNAIL ? R.drawable.def_photo_img : R.drawable.def_video_img);
				}
				return view;
			}
		};
		GridView grid = (GridView) findViewById(R.id.gridView);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i;
				if (type == DownloadFileUtil1.PIC_THUMBNAIL) {
					i = new Intent(FileTypeActivity.this, PhotoShowActivity.class);
					// A photo passes the full path of its file in the thumbnail temp folder.
					i.putExtra("filename", folder(type) + "/" + files[position]);
				} else {
					i = new Intent(FileTypeActivity.this, RTSPClient2.class);
					// A recording passes only its name and type, not a path.
					i.putExtra("isPlayback", true);
					i.putExtra("playbackFile", files[position]);
					i.putExtra("type", type);
				}
				startActivity(i);
			}
		});

		// One receiver handles both the list reply and the thumbnail-finished broadcast.
		IntentFilter filter = new IntentFilter("BROADCAST_GET_FILE_LIST");
		filter.addAction(DownloadFileUtil1.BROADCAST_RENEW_LIST);
		registerReceiver(receiver, filter);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(new Intent(this, MessageService.class), conn, Context.BIND_AUTO_CREATE);
	}

	private void listOnClick(int button, final int fileType) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = fileType;
				// Cleared at once so the previous type's names do not show under the new type
				// while its list is pending.
				files = new String[0];
				adapter.notifyDataSetChanged();
				// Taps made before the service connects change the type but send nothing.
				if (service != null) {
					// The send is kept off the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							service.send(cmd.GetFileList(fileType).toString());
						}
					}).start();
				}
			}
		});
	}

	/** MessageService's temp folder of a type's thumbnails. */
	private static String folder(int type) {
		if (type == DownloadFileUtil1.RECORD_THUMBNAIL) {
			return MessageService.RECORD_THUMBNAILPICTURE_TEMP;
		} else if (type == DownloadFileUtil1.PROTECT_THUMBNAIL) {
			return MessageService.PROTECT_THUMBNAILPICTURE_TEMP;
		}
		return MessageService.PIC_THUMBNAILPICTURE_TEMP;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("BROADCAST_GET_FILE_LIST".equals(intent.getAction())) {
				if (intent.getIntExtra("type", -1) != type) {
					return; // the list of a type no longer chosen
				}
				// The reply replaces the whole list; rows keep the order the camera sent.
				files = intent.getStringArrayExtra("files");
				// The download type is set before any file of that type is queued.
				download.setDownloadThumbnailType(type);
				for (int i = 0; i < files.length; i++) {
					// Each file is queued with its position, so a finished thumbnail can be
					// matched to its row.
					download.putNodeFile(new DownloadObject(files[i], type, i), type);
				}
			}
			// a thumbnail has come (BROADCAST_RENEW_LIST names its row)
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((MessageService.ServiceBinder) binder).getService();
			// The download helper exists only once the service is bound, and is built again on
			// each connection.
			download = new DownloadFileUtil1(service, FileTypeActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the service reference is cleared; the download helper stays.
			service = null;
		}
	};

	@Override
	public void onBackPressed() {
		// Back starts the live view afresh instead of returning to the previous screen, and finish
		// removes this one.
		startActivity(new Intent(this, RTSPClient.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released in the reverse order of onCreate; the download helper's receiver exists only if
		// the service ever connected.
		unregisterReceiver(receiver);
		if (download != null) {
			download.unRegisterReceiver();
		}
		unbindService(conn);
	}
}
