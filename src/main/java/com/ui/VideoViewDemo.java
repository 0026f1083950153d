package com.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.tordenia.wifiavhd.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

/* Plays the media file URL/path passed in the "path" intent extra with the Vitamio VideoView. */
public class VideoViewDemo extends Activity {
  private String path = "";
  private VideoView mVideoView;
	boolean ifUpdate;
  @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Vitamio.isInitialized(this);

		setContentView(R.layout.videoview);
		 // Locks to landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		playfunction();

	}

  /**
   * Reads the "path" extra. A missing or empty value shows a toast and returns, leaving the view
   * with no source and no controller.
   */
  void playfunction(){
	  mVideoView = (VideoView) findViewById(R.id.surface_view);

	  path = getIntent().getStringExtra("path");
	  if (path == null || path.isEmpty()){
		// Tell the user to provide a media file URL.
		Toast.makeText(VideoViewDemo.this, "Please edit VideoViewDemo Activity, and set path variable to your media file URL/path", Toast.LENGTH_LONG).show();
		return;
	  }

	  // Play the given media file URL/path
	  mVideoView.setVideoPath(path);

	  //we can set a controll for the video
	  mVideoView.setMediaController(new MediaController(this));
	  mVideoView.requestFocus();

	  // scale the video to the view
	  mVideoView.setVideoLayout(2, 0);

	  // Playback speed is set back to normal once the media is prepared.
	  mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setPlaybackSpeed(1.0f);
			}
	  });
  }
 };
