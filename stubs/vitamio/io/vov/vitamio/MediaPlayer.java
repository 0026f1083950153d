/*
 * Stand-in for the Vitamio player library (see Vitamio.java): wraps Android's MediaPlayer.
 */
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mediaPlayer);
	}

	private final android.media.MediaPlayer player;

	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public void setPlaybackSpeed(float speed) {
		PlaybackParams params = player.getPlaybackParams();
		player.setPlaybackParams(params.setSpeed(speed));
	}
}
