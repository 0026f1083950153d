/*
 * Robolectric tests of recording the camera stream to the phone from the live view. open() sets
 * the free space, the record format and the file length, starts the camera and the message
 * service, and waits until the fps text shows a two-digit number. record() and save() press the
 * record button to start and to stop. The tests then split the saved MP4 or AVI into its
 * start-code-separated units and check, through assertCameraFrames, that they are the camera's
 * frames in an unbroken sequence, and that a 1280 by 720 thumbnail exists. Other tests cover a
 * recording split at the set length, too little free space and a folder that cannot be written.
 */
package com.tordenia.wifiavhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.bravador.RTSPClient;
import com.dash.Const;
import com.service.MessageService;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneRecordTest {

    private static final File FOLDER = new File(Const.PHONE_RECORD_PATH);
    private Camera camera;
    private ActivityController<RTSPClient> live;

    @Before
    public void emptyFolder() throws IOException {
        deleteAll(FOLDER);
    }

    @After
    public void stop() throws Exception {
        if (live != null) {
            live.pause().stop().destroy();
        }
        camera.close();
        deleteAll(FOLDER);
    }

    /**
     * Deletes depth first, because a folder must be empty before it can be deleted; a plain file
     * or a missing path lists as null and is handled as having no children.
     */
    private static void deleteAll(File f) throws IOException {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteAll(child);
        }
        Files.deleteIfExists(f.toPath());
    }

    /** The live view streaming, with this much free space (MB) on the phone. */
    private RTSPClient open(int freeMb, String type, int minutes) throws Exception {
        // 1<<20 is the total block count, and free and available are both freeMb*256 blocks, which
        // is freeMb MB with the shadow's 4096-byte blocks; for example, 199 gives 50944 blocks.
        ShadowStatFs.registerStats(Const.download_path, 1 << 20, freeMb * 256, freeMb * 256);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("SP_APP_RECORD_TYPE", type)
                .putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", minutes).commit();
        camera = Camera.start();
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        ServiceController<MessageService> service = AppHost.prepareMessageService();
        live = Robolectric.buildActivity(RTSPClient.class).setup();
        service.create();
        RTSPClient a = live.get();
        // Waits up to 10 s until the fps text holds a number of 10 or more, meaning frames are
        // arriving before anything is recorded.
        assertTrue(AppHost.runUntil(() -> ((TextView) a.findViewById(R.id.fps_text)).getText().toString().matches(".*[1-9]\\d.*"), 10000));
        return a;
    }

    /** Phone record, and again after ms. */
    private static void record(RTSPClient a, long ms) {
        a.findViewById(R.id.phone_record).performClick();
        AppHost.run(ms);
        save(a);
    }

    /** Phone record again: the button keeps the recording 3 s at least and saves it behind its dialog. */
    private static void save(RTSPClient a) {
        a.findViewById(R.id.phone_record).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 4000));
    }

    private static List<File> files(String ext) {
        // Files sort by path, so timestamp names come out oldest first.
        List<File> files = new ArrayList<>(Arrays.asList(FOLDER.listFiles((dir, name) -> name.endsWith(ext))));
        files.sort(null);
        return files;
    }

    /** The recording is the camera's frames, with start codes, from a key frame on and none left out. */
    private static int assertCameraFrames(byte[] stream) {
        List<byte[]> nals = new ArrayList<>();
        // The stream is cut at each 00 00 00 01 start code, and reaching the end closes the last
        // unit; bytes before the first start code are dropped because start is still -1.
        for (int i = 0, start = -1; i <= stream.length; i++) {
            if (i == stream.length || (i + 4 <= stream.length && stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1)) {
                if (start >= 0) {
                    nals.add(Arrays.copyOfRange(stream, start, i));
                }
                start = i + 4;
            }
        }
        assertEquals(0x67, nals.get(0)[0]);
        int pictures = 0, sincePps = 0;
        for (int i = 0; i < nals.size(); i++) {
            byte[] nal = nals.get(i);
            // A 0x67 unit must be followed by 0x68, and apart from the first it may only come
            // after exactly 30 pictures; i++ skips the 0x68 unit.
            if (nal[0] == 0x67) {
                assertEquals(0x68, nals.get(i + 1)[0]);
                assertTrue(i == 0 || sincePps == 30);
                sincePps = 0;
                i++;
                continue;
            }
            // The first picture after each 0x67/0x68 pair must be a 4000-byte 0x65 unit and every
            // other picture an 800-byte 0x41 unit, filled with 0x55 except its first byte and the
            // byte five from the end, which is 30 in a 0x65 unit and 0 otherwise. A full group is
            // therefore 0x67, 0x68, one 0x65 and then 29 units of 0x41.
            byte[] expected = new byte[nal[0] == 0x65 ? 4000 : 800];
            Arrays.fill(expected, (byte) 0x55);
            expected[0] = nal[0];
            expected[expected.length - 5] = (byte) (nal[0] == 0x65 ? 30 : 0);
            assertArrayEquals(expected, nal);
            assertEquals(sincePps == 0 ? 0x65 : 0x41, nal[0]);
            sincePps++;
            pictures++;
        }
        return pictures;
    }

    private static void assertThumbnail(File video) throws IOException {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // replaceAll turns the video's extension into jpg, and only the image bounds are decoded.
        byte[] jpeg = Files.readAllBytes(new File(Const.PHONE_RECORD_THUMBNAIL_PATH, video.getName().replaceAll("mp4|avi", "jpg")).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(1280, size.outWidth);
        assertEquals(720, size.outHeight);
    }

    @Test
    public void phoneRecordTwiceLeavesAnMp4OfTheFramesThatArrivedAndItsThumbnail() throws Exception {
        RTSPClient a = open(1000, "mp4", 30);
        record(a, 2000);
        List<File> mp4 = files(".mp4");
        assertEquals(1, mp4.size());
        // The name is four digits followed by five groups of a dash and two digits.
        assertTrue(mp4.get(0).getName().matches("\\d{4}(-\\d\\d){5}\\.mp4"));
        // the frames from the first key frame after the click until the dialog's save, 3 s later
        int pictures = assertCameraFrames(Files.readAllBytes(mp4.get(0).toPath()));
        assertTrue(String.valueOf(pictures), pictures >= 30);
        assertThumbnail(mp4.get(0));
    }

    @Test
    public void theAviFormatLeavesAnAviWhoseHeaderAndIndexMatchItsFrames() throws Exception {
        RTSPClient a = open(1000, "avi", 30);
        record(a, 500);
        assertEquals(0, files(".mp4").size());
        File avi = files(".avi").get(0);
        assertThumbnail(avi);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        String ids = "";
        // Each offset holds a RIFF FOURCC, from RIFF at 0 to movi at 220; the fixed layout means
        // the stream list, avih, strh and strf never move.
        for (int at : new int[] {0, 8, 12, 20, 24, 88, 96, 100, 108, 112, 164, 188, 212, 220}) {
            ids += new String(b.array(), at, 4);
        }
        assertEquals("RIFFAVI LISThdrlavihLISTstrlstrhvidsH264strfH264LISTmovi", ids);
        assertEquals(b.capacity() - 8, b.getInt(4));
        // These read avih fields: the frame time in microseconds, the flags, the total frames, the
        // stream count and the width and height. Further on, strh's rate and length are at 132 and
        // 140, and strf's width is at 176.
        assertEquals(1000000 / 30, b.getInt(32));
        assertEquals(0x10, b.getInt(44)); // has an index
        int frames = b.getInt(48);
        assertEquals(1, b.getInt(56));
        assertEquals(1280, b.getInt(64));
        assertEquals(720, b.getInt(68));
        assertEquals(30, b.getInt(132));
        assertEquals(frames, b.getInt(140));
        assertEquals(1280, b.getInt(176));

        // idx1 after movi: one entry a chunk, in order, key frames flagged
        int idx1 = 220 + b.getInt(216);
        assertEquals("idx1", new String(b.array(), idx1, 4));
        assertEquals(16 * frames, b.getInt(idx1 + 4));
        assertEquals(b.capacity(), idx1 + 8 + 16 * frames);
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        // Each idx1 entry is a tag, flags, an offset from 220 and a size; chunks are padded to
        // even lengths, so a 4023-byte chunk at 224 puts the next one at 224+8+4023+1=4256. A
        // chunk whose first unit is 0x67 must carry the 0x10 key flag.
        for (int i = 0, chunk = 224; i < frames; i++) {
            int entry = idx1 + 8 + 16 * i, size = b.getInt(entry + 12);
            assertEquals("00dc", new String(b.array(), entry, 4));
            assertEquals(chunk, 220 + b.getInt(entry + 8));
            assertEquals("00dc", new String(b.array(), chunk, 4));
            assertEquals(size, b.getInt(chunk + 4));
            assertEquals(b.get(chunk + 12) == 0x67 ? 0x10 : 0, b.getInt(entry + 4));
            stream.write(b.array(), chunk + 8, size);
            chunk += 8 + size + size % 2;
        }
        // Joined in index order, the chunk payloads have to pass as the camera's frames, with one
        // picture per chunk.
        assertEquals(frames, assertCameraFrames(stream.toByteArray()));
        assertTrue(frames >= 30);
    }

    @Test
    public void aRecordingLongerThanTheSetLengthContinuesInASecondFile() throws Exception {
        RTSPClient a = open(1000, "mp4", 1);
        a.findViewById(R.id.phone_record).performClick();
        AppHost.run(2500);
        // The looper clock moves on a whole minute, which passes the one-minute length, so the
        // recording goes on in a second file; each file must start at a key frame and have its own
        // thumbnail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppHost.run(1500);
        save(a);
        List<File> mp4 = files(".mp4");
        assertEquals(2, mp4.size());
        for (File f : mp4) {
            assertCameraFrames(Files.readAllBytes(f.toPath()));
            assertThumbnail(f);
        }
    }

    @Test
    public void withTooLittleSpaceTheButtonShowsItsToastAndRecordsNothing() throws Exception {
        // 199 MB is too little for recording to start, so only the toast appears and the folder
        // stays empty.
        RTSPClient a = open(199, "mp4", 30);
        a.findViewById(R.id.phone_record).performClick();
        assertEquals(a.getString(R.string.storage_space_less), ShadowToast.getTextOfLatestToast());
        AppHost.run(1500);
        assertEquals(0, FOLDER.list().length);
    }

    @Test
    public void spaceRunningOutStopsTheRecordingAndAFileThatCannotBeWrittenIsReported() throws Exception {
        RTSPClient a = open(300, "mp4", 30);
        a.findViewById(R.id.phone_record).performClick();
        assertTrue(AppHost.runUntil(() -> files(".mp4").size() == 1, 3000));
        // Free space drops to 99 MB during recording; the file must stop growing and still parse
        // as complete frames.
        ShadowStatFs.registerStats(Const.download_path, 1 << 20, 99 * 256, 99 * 256);
        assertTrue(AppHost.runUntil(() -> ShadowToast.showedToast(a.getString(R.string.storage_space_less)), 3000));
        long size = files(".mp4").get(0).length();
        AppHost.run(1500);
        assertEquals(size, files(".mp4").get(0).length());
        assertCameraFrames(Files.readAllBytes(files(".mp4").get(0).toPath()));

        // the record folder is a file
        deleteAll(FOLDER);
        // A plain file now sits where the record folder belongs, so a new recording cannot create
        // its file and reports the error with a toast.
        assertTrue(FOLDER.createNewFile());
        ShadowStatFs.registerStats(Const.download_path, 1 << 20, 300 * 256, 300 * 256);
        a.findViewById(R.id.phone_record).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowToast.showedToast(a.getString(R.string.Record_file_error)), 3000));
    }
}
