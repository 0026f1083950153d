package com.bravador;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.android.VideoCodec.AacDecode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RTSPClient2's player. Its sync thread queues the frames (time stamps in microseconds) when they are
 * due; MediaCodec decodes them onto each surface (state 4: 1280x720, otherwise 1920x1080). The sound
 * in audio_data_Queue plays through an AudioTrack once the picture has reached its time. Broadcasts
 * BROADCAST_RENEW_SEEKBAR for each second of media played and BROADCAST_VIDEO_QUEUE_EMPTY each time the
 * video queue runs dry.
 */
public class PlayerUtil {

	private static final String TAG = "PlayerUtil";

	public BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
	private final BlockingQueue<FrameObject> videoQueue = new ArrayBlockingQueue<FrameObject>(10000);
	private final Activity activity;
	private final List<MediaCodec> codecs = new ArrayList<MediaCodec>();
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private AudioTrack track;
	private volatile boolean running;
	/** The time stamp of the picture last decoded, -1 before the first. */
	private volatile long shown = -1;
	/** The media played since the last BROADCAST_RENEW_SEEKBAR, in microseconds. */
	private long played;
	private int frames;

	public PlayerUtil(Activity activity) {
		this.activity = activity;
	}

	public synchronized void videoConfiguration(int framerate, int state, Surface surface, Surface surface2) {
		int width = state == 4 ? 1280 : 1920;
		for (Surface s : new Surface[] { surface, surface2 }) {
			if (s != null) {
				try {
					MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
					codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, width * 9 / 16), s, null, 0);
					codec.start();
					codecs.add(codec);
				} catch (IOException e) {
					Log.d(TAG, "no decoder: " + e);
				}
			}
		}
		int rate = 11025;
		track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
		track.play();
	}

	public void VideoStart(boolean start) {
		running = start;
	}

	/** Starts the threads that play the queues. */
	public void videoRun() {
		new Thread("PlayerUtil-video") {
			public void run() {
				while (running) {
					try {
						FrameObject frame = videoQueue.poll(20, TimeUnit.MILLISECONDS);
						if (frame != null) {
							decode(frame);
						}
					} catch (InterruptedException e) {
						Log.d(TAG, "interrupted");
					}
				}
			}
		}.start();
		new Thread("PlayerUtil-audio") {
			public void run() {
				while (running) {
					FrameObject sound = audio_data_Queue.peek();
					if (sound != null && sound.getTimeStamp() <= shown) {
						byte[] data = audio_data_Queue.poll().getData();
						byte[] pcm = new byte[data.length * 2];
						// the 2-byte end marker "SN" is no sound
						int length = data.length == 2 ? -1 : AacDecode.audioDecode(data, data.length, pcm);
						if (length > 0) {
							track.write(pcm, 0, length);
						}
					} else if (sound != null && shown >= 0 && sound.getTimeStamp() > shown + 1000000) {
						// from before a seek: the time stamps have started again
						audio_data_Queue.poll();
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.d(TAG, "interrupted");
						}
					}
				}
			}
		}.start();
	}

	private synchronized void decode(FrameObject frame) {
		byte[] data = frame.getData();
		for (MediaCodec codec : codecs) {
			int in = codec.dequeueInputBuffer(10000);
			if (in >= 0) {
				ByteBuffer buffer = codec.getInputBuffer(in);
				buffer.clear();
				buffer.put(data);
				codec.queueInputBuffer(in, 0, data.length, frame.getTimeStamp(), 0);
			}
			for (int out; (out = codec.dequeueOutputBuffer(info, 0)) >= 0;) {
				codec.releaseOutputBuffer(out, true);
			}
		}
		frames++;
		// a step of a second or more, or back, is a seek: no media played
		long step = frame.getTimeStamp() - shown;
		shown = frame.getTimeStamp();
		if (step > 0 && step < 1000000) {
			played += step;
		}
		if (played >= 1000000) {
			played -= 1000000;
			activity.sendBroadcast(new Intent("BROADCAST_RENEW_SEEKBAR"));
		}
		if (videoQueue.isEmpty()) {
			activity.sendBroadcast(new Intent("BROADCAST_VIDEO_QUEUE_EMPTY"));
		}
	}

	public void videoStop() {
		running = false;
	}

	public synchronized void videoRelease() {
		running = false;
		for (MediaCodec codec : codecs) {
			codec.stop();
			codec.release();
		}
		codecs.clear();
		if (track != null) {
			track.release();
		}
	}

	/** Drops what the decoders hold, before the first picture after a seek. */
	public synchronized void videoDecoderFlush() {
		for (MediaCodec codec : codecs) {
			codec.flush();
		}
		played = 0;
	}

	public void clearVideoQueue(int index) {
		videoQueue.clear();
	}

	public void putVideoQueue(FrameObject frame) {
		videoQueue.offer(frame);
	}

	/** The sync thread's clock; the player counts the media it plays frame by frame and needs none. */
	public void setTimeBase(long time) {
	}

	/** The pictures decoded since the last call. */
	public synchronized int getFps() {
		int n = frames;
		frames = 0;
		return n;
	}
}
