/*
 * StartRecord clears the queue and starts a writer thread. putDataInQueue adds frames only while
 * recording is set, and stopRecord ends the writer with the END marker and waits for it. The
 * writer takes frames in order, opens a new file at a key frame when none is open or the set
 * length has passed, and drops frames that come before any file is open. Each new file is
 * announced as RECORD_THUMBNAIL; the end is broadcast only when space runs low or writing fails.
 * setRecordParameter and setRecordLength belong before StartRecord, since open and writeFrames
 * read their fields.
 */
package com.android.VideoCodec;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.StatFs;
import android.os.SystemClock;

import com.dash.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The phone recorder: RTSPClient queues the live stream's frames (with start codes, each key frame
 * after its SPS and PPS); a thread of its own writes them into Const.PHONE_RECORD_PATH, one file per
 * set length, mp4 through MediaMuxer (type 2) or avi written here (type 1).
 */
public class RecordUtil {

	/** Free MB below which a running recording stops. */
	private static final int MIN_FREE_MB = 100;
	/**
	 * Queued by stopRecord; writeFrames compares by identity, so it ends the loop whatever its
	 * fields hold.
	 */
	private static final RecordFrameObj END = new RecordFrameObj(null, 0, false);

	/**
	 * Unbounded, so offer never refuses a frame; a writer that falls behind lets the queue grow.
	 */
	private final LinkedBlockingQueue<RecordFrameObj> queue = new LinkedBlockingQueue<RecordFrameObj>();
	/**
	 * Read by the stream's thread in putDataInQueue, and cleared by stopRecord and by the writer
	 * when it ends.
	 */
	private volatile boolean recording;
	private Thread writer;
	private Activity activity;
	private long lengthMs;
	private int width, height, fps, type;
	private byte[] spsPps;

	// the open file: a muxer, or an avi with its index; its frames, its first time stamp
	private MediaMuxer muxer;
	private int track;
	private RandomAccessFile avi;
	private ByteArrayOutputStream index;
	/**
	 * maxFrame is the largest avi chunk so far, for the header; firstTime is the opening key
	 * frame's time stamp, subtracted so each mp4 file starts at zero.
	 */
	private int frames, maxFrame, firstTime;

	public RecordUtil(Activity activity) {
		this.activity = activity;
	}

	/** Free space where recordings go, in MB. */
	public long getSDCardFreeSize() {
		File dir = new File(Const.PHONE_RECORD_PATH);
		dir.mkdirs();
		// mkdirs first so StatFs has a path; >> 20 turns bytes into MB, e.g. 157286400 bytes gives
		// 150.
		return new StatFs(dir.getPath()).getAvailableBytes() >> 20;
	}

	public void setRecordLength(int minutes) {
		// For example 5 minutes gives 300000 ms; left at 0, each key frame starts a new file.
		lengthMs = minutes * 60000L;
	}

	public void setRecordParameter(int width, int height, int fps, byte[] spsPps, int type) {
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.spsPps = spsPps;
		this.type = type;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setResolution(int width) {
		// the size comes with setRecordParameter
	}

	public synchronized void StartRecord() {
		// Drops frames left from an earlier recording before the new writer starts.
		queue.clear();
		recording = true;
		writer = new Thread(new Runnable() {
			public void run() {
				write();
			}
		}, "RecordUtil");
		writer.start();
	}

	public void putDataInQueue(RecordFrameObj frame) {
		if (recording) {
			queue.offer(frame);
		}
	}

	/** Writes what was queued, closes the file and waits for the writer. */
	public synchronized void stopRecord() {
		// Nothing runs unless StartRecord did; a second call returns here.
		if (writer == null) {
			return;
		}
		// Cleared first so putDataInQueue stops adding frames behind END.
		recording = false;
		queue.offer(END);
		try {
			// Returns only after the writer has closed its file, so the file is complete when
			// stopRecord returns.
			writer.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		writer = null;
	}

	/** The writer thread: files until stopRecord, or until space or the file fails (then the broadcast saying so). */
	private void write() {
		String end;
		try {
			end = writeFrames();
		} catch (IOException | RuntimeException | InterruptedException e) {
			// Any failure while writing ends the recording with the failure broadcast; close still
			// runs below.
			end = "RECORD_FILE_FAIL";
		}
		try {
			close();
		} catch (IOException | RuntimeException e) {
			end = "RECORD_FILE_FAIL";
		}
		// Stops further queuing after an early end when stopRecord has not run.
		recording = false;
		// end is null only when END was taken, so a normal stop broadcasts nothing.
		if (end != null) {
			broadcast(end, null);
		}
	}

	private String writeFrames() throws IOException, InterruptedException {
		long fileStart = 0;
		for (RecordFrameObj frame; (frame = queue.take()) != END;) {
			if (frame.isKeyFrame()) {
				// Space is checked only at key frames; below 100 MB the recording ends with this
				// broadcast.
				if (getSDCardFreeSize() < MIN_FREE_MB) {
					return "LOCAL_SPACE_IS_NOT_ENOUGHT";
				}
				// Files start only at a key frame, so each opens with SPS, PPS and an IDR frame;
				// with a 1-minute length, the first key frame after 60000 ms closes the file and
				// opens the next.
				if ((muxer == null && avi == null) || SystemClock.elapsedRealtime() - fileStart >= lengthMs) {
					close();
					fileStart = SystemClock.elapsedRealtime();
					firstTime = frame.getTimeStamp();
					open(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + (type == 1 ? ".avi" : ".mp4"));
				}
			}
			// Frames before the first key frame have no file and are dropped.
			if (muxer != null || avi != null) {
				writeFrame(frame);
			}
		}
		return null;
	}

	private void open(String name) throws IOException {
		new File(Const.PHONE_RECORD_PATH).mkdirs();
		String path = Const.PHONE_RECORD_PATH + "/" + name;
		if (type == 1) {
			avi = new RandomAccessFile(path, "rw");
			avi.setLength(0);
			avi.write(aviHeader(0, 4, 0));
			index = new ByteArrayOutputStream();
			maxFrame = 0;
		} else {
			int pps = 4;
			// Looks for the second start code, where the PPS begins, starting past the SPS's own;
			// without one the index runs off the array and the recording fails.
			while (!(spsPps[pps] == 0 && spsPps[pps + 1] == 0 && spsPps[pps + 2] == 0 && spsPps[pps + 3] == 1)) {
				pps++;
			}
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			// csd-0 gets the SPS and csd-1 the PPS, each with its start code.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOf(spsPps, pps)));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(Arrays.copyOfRange(spsPps, pps, spsPps.length)));
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			track = muxer.addTrack(format);
			muxer.start();
		}
		frames = 0;
		// The thumbnail path carries the file's name with its extension.
		broadcast("RECORD_THUMBNAIL", Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + name);
	}

	@SuppressWarnings("deprecation")
	private void writeFrame(RecordFrameObj frame) throws IOException {
		byte[] data = frame.getFrame();
		if (muxer != null) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Offset from the file's first key frame and multiplied by 1000 into the microseconds
			// BufferInfo takes; stamps 5000 then 5033 give 0 and 33000.
			info.set(0, data.length, (frame.getTimeStamp() - firstTime) * 1000L,
					frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
			muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
		} else {
			// idx1 entry: chunk id, key frame flag, offset from "movi", size
			index.write(le(16).put(fourcc("00dc")).putInt(frame.isKeyFrame() ? 0x10 : 0)
					.putInt((int) avi.length() - 220).putInt(data.length).array());
			// The index entry above was taken before this chunk is written, so avi.length() - 220
			// is the chunk's offset counted from "movi" at byte 220 of the 224-byte header; the
			// first frame gets 4.
			avi.write(le(8).put(fourcc("00dc")).putInt(data.length).array());
			avi.write(data);
			// Chunks are padded to an even length; the size fields keep the unpadded length.
			if (data.length % 2 == 1) {
				avi.write(0);
			}
			maxFrame = Math.max(maxFrame, data.length);
		}
		frames++;
	}

	private void close() throws IOException {
		if (muxer != null) {
			MediaMuxer m = muxer;
			// The field is cleared before stop, so a later close does not stop this muxer again
			// even if stop throws.
			muxer = null;
			m.stop();
			m.release();
		}
		if (avi != null) {
			RandomAccessFile f = avi;
			avi = null;
			try {
				// Where the movi data ends, before idx1 is appended.
				int moviEnd = (int) f.length();
				f.write(le(8).put(fourcc("idx1")).putInt(index.size()).array());
				f.write(index.toByteArray());
				f.seek(0);
				// The header is rewritten in place with the counts now known; a file of 1000000
				// bytes gives a RIFF size of 999992.
				f.write(aviHeader(frames, moviEnd - 220, (int) f.length() - 8));
			} finally {
				f.close();
			}
		}
	}

	/** RIFF AVI up to the movi list's data: hdrl (avih, strl with strh and strf), LIST movi. */
	private byte[] aviHeader(int count, int moviSize, int riffSize) {
		// 224 bytes in all: the LIST sizes 192 and 116 count from "hdrl" and "strl" to the end of
		// strf, and "movi" sits at byte 220, the base of the idx1 offsets.
		ByteBuffer b = le(224);
		b.put(fourcc("RIFF")).putInt(riffSize).put(fourcc("AVI ")).put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
		// Microseconds per frame from fps, e.g. 30 gives 33333.
		b.put(fourcc("avih")).putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(count)
				.putInt(0).putInt(1).putInt(maxFrame).putInt(width).putInt(height).putLong(0).putLong(0);
		b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("H264")).putInt(0).putInt(0).putInt(0)
				.putInt(1).putInt(fps).putInt(0).putInt(count).putInt(maxFrame).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		b.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 24).put(fourcc("H264")).putInt(width * height * 3).putLong(0).putLong(0);
		b.put(fourcc("LIST")).putInt(moviSize).put(fourcc("movi"));
		return b.array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String id) {
		return id.getBytes();
	}

	private void broadcast(String action, String thumbnailPath) {
		Intent intent = new Intent(action);
		if (thumbnailPath != null) {
			intent.putExtra("ThumbnailPath", thumbnailPath);
		}
		// Sent through the activity given at construction or by setActivity.
		activity.sendBroadcast(intent);
	}
}
