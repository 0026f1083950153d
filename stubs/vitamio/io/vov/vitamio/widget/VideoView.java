/*
 * Stand-in for the Vitamio player library (see io/vov/vitamio/Vitamio.java): Android's VideoView
 * with Vitamio's layout and listener calls.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {

	public static final int VIDEO_LAYOUT_ORIGIN = 0;
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
	}

	/** STRETCH fills the parent; the other layouts keep the video's own size. */
	public void setVideoLayout(int layout, float aspectRatio) {
		ViewGroup.LayoutParams params = getLayoutParams();
		int size = layout == VIDEO_LAYOUT_STRETCH ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = size;
		params.height = size;
		setLayoutParams(params);
	}

	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			public void onPrepared(android.media.MediaPlayer mp) {
				listener.onPrepared(new MediaPlayer(mp));
			}
		});
	}
}
