/*
 * Stand-in for the Vitamio player library, which no Maven registry serves: just the members
 * VideoViewDemo calls, handing the work on to Android's own VideoView and MediaPlayer.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	/** Android's player needs no decoders unpacked, so it is always ready. */
	public static boolean isInitialized(Context context) {
		return true;
	}
}
