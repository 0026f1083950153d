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

	/** Only the speed is set; Android keeps the player's other playback values. */
	public void setPlaybackSpeed(float speed) {
		player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
	}
}
