/*
 * Tests the camera's file browser, player and photo screens end to end against CameraStandIn, and
 * drives DownloadFileUtil1 directly with a MessageService subclass that only records commands.
 * files() takes the app's own path: start the camera, join its Wi-Fi, create the service, open the
 * live view, press its file button and follow to FileTypeActivity. Each screen reached through
 * follow or open goes into opened and is torn down newest first in @After before the camera
 * process stops. The thumbnail directories are emptied before each test, so fetches and stored
 * files start from nothing.
 */
package com.tordenia.wifiavhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bravador.RTSPClient;
import com.bravador.RTSPClient2;
import com.dash.Const;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.FileTypeActivity;
import com.ui.PhotoShowActivity;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {

    /**
     * The thumbnail directories the service writes to, one for each file type.
     */
    private static final String[] TEMP = {MessageService.RECORD_THUMBNAILPICTURE_TEMP,
            MessageService.PROTECT_THUMBNAILPICTURE_TEMP, MessageService.PIC_THUMBNAILPICTURE_TEMP};
    private Camera camera;
    private MessageService service;
    /**
     * Controllers to destroy after the test; follow adds to it, and tests that destroy a screen
     * themselves remove it first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void noThumbnailsYet() {
        // listFiles returns null for a missing directory, which the loop condition allows.
        for (String dir : TEMP) {
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    @After
    public void close() throws Exception {
        // Newest first, so a screen is destroyed before the one that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        if (camera != null) {
            camera.close();
        }
    }

    /**
     * Every screen reached here is recorded for teardown.
     */
    private <T extends Activity> ActivityController<T> follow(Activity from) {
        ActivityController<T> next = AppHost.follow(from);
        opened.add(next);
        return next;
    }

    /** The camera's files as the live view's button opens them, the camera stand-in started with options. */
    private FileTypeActivity files(String... options) throws Exception {
        // Options go straight to the camera program, for example "--version", "0".
        camera = Camera.start(options);
        // -1 so the wait below passes only once this connection has reported a version.
        Const.Current_version = -1;
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        ServiceController<MessageService> s = AppHost.prepareMessageService();
        ActivityController<RTSPClient> live = Robolectric.buildActivity(RTSPClient.class).setup();
        service = s.create().get();
        // The file button is pressed only after the socket is up and the version is known.
        assertTrue(AppHost.runUntil(() -> service.isSocketAlive() && Const.Current_version >= 0, 5000));
        live.get().findViewById(R.id.device_record_file).performClick();
        // The live view finishes itself when it opens the file screen.
        assertTrue(live.get().isFinishing());
        live.pause().stop().destroy();
        // The start intent is still recorded on the live activity after its destruction, so follow
        // can build the file screen from it.
        return this.<FileTypeActivity>follow(live.get()).get();
    }

    /** The grid's rows: each file's name, with " +" where its thumbnail (the camera's 160-pixel picture) shows. */
    private static List<String> rows(Activity a) {
        GridView grid = a.findViewById(R.id.gridView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.imgFile)).getDrawable();
            // Only a bitmap 160 pixels wide counts as a thumbnail; any other drawable gives no "
            // +".
            boolean thumbnail = d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
            rows.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_filename)).getText() + (thumbnail ? " +" : ""));
        }
        return rows;
    }

    private static boolean lists(Activity a, String... rows) {
        // Polls up to 8 s because thumbnails arrive one after another.
        return AppHost.runUntil(() -> rows(a).equals(List.of(rows)), 8000);
    }

    /** Clicks a row of the grid; the screen it opens. */
    private <T extends Activity> ActivityController<T> open(FileTypeActivity files, int row) {
        GridView grid = files.findViewById(R.id.gridView);
        // The row's own view is passed, so the grid's click listener gets the real child.
        grid.performItemClick(grid.getChildAt(row), row, row);
        return follow(files);
    }

    private static List<String> fetched() {
        // Collects the filename extra of every BROADCAST_DOWNLOAD_FILE from now on, across all
        // file types.
        List<String> names = Collections.synchronizedList(new ArrayList<>());
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                names.add(intent.getStringExtra("filename"));
            }
        }, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        return names;
    }

    /**
     * Each file type lists the camera's files with thumbnails, showing a type a second time
     * fetches nothing again, and leaving the screen unregisters the download receivers.
     */
    @Test
    public void eachTypeListsTheCamerasFilesWithTheirThumbnailsFetchedOnce() throws Exception {
        List<String> fetched = fetched();
        FileTypeActivity files = files();
        files.findViewById(R.id.btn_record).performClick();
        assertTrue(lists(files, "REC_0001_60.mp4 +", "REC_0002_125.mp4 +"));
        // Lets thumbnail fetches finish before the type is switched.
        AppHost.run(300);
        // the damaged file's thumbnail cannot be read: the camera lacks it
        files.findViewById(R.id.btn_protect).performClick();
        // PRO_0002_20.mp4 has no " +": its fetch is still attempted and reported, as the fetched
        // list shows, but no thumbnail comes.
        assertTrue(lists(files, "PRO_0001_30.mp4 +", "PRO_0002_20.mp4"));
        AppHost.run(300);
        files.findViewById(R.id.btn_pic).performClick();
        assertTrue(lists(files, "PIC_0001.jpg +", "PIC_0002.jpg +"));
        files.findViewById(R.id.btn_record).performClick();
        assertTrue(lists(files, "REC_0001_60.mp4 +", "REC_0002_125.mp4 +"));
        AppHost.run(1000);
        // Sorted because the order across types is not checked; six names, each once, though the
        // record list was shown twice.
        Collections.sort(fetched);
        assertEquals(List.of("PIC_0001.jpg", "PIC_0002.jpg", "PRO_0001_30.mp4", "PRO_0002_20.mp4",
                "REC_0001_60.mp4", "REC_0002_125.mp4"), fetched);

        files.findViewById(R.id.title_icon).performClick();
        // The title icon starts the live view again and finishes the file screen.
        assertEquals(RTSPClient.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
        assertTrue(files.isFinishing());
        // Index 0 is the file screen; after it is destroyed no receiver of a class declared inside
        // DownloadFileUtil1 may remain registered.
        opened.remove(0).pause().stop().destroy();
        assertTrue(shadowOf(AppHost.app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == DownloadFileUtil1.class));
    }

    /**
     * Switching from record to protect at once must leave the protect files on screen, and the
     * protect directory must hold only the one thumbnail the camera can give.
     */
    @Test
    public void aListOfATypeNoLongerChosenIsIgnored() throws Exception {
        FileTypeActivity files = files();
        files.findViewById(R.id.btn_record).performClick();
        files.findViewById(R.id.btn_protect).performClick();
        assertTrue(lists(files, "PRO_0001_30.mp4 +", "PRO_0002_20.mp4"));
        AppHost.run(1000);
        assertEquals(List.of("PRO_0001_30.mp4"), List.of(new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP).list()));
    }

    /** The camera's recordings listed, the phone with a decoder to play them. */
    private FileTypeActivity recordings() throws Exception {
        // An AVC decoder that copies its input to its output with 1 << 20 byte buffers, so the
        // player can decode under Robolectric.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        FileTypeActivity files = files();
        files.findViewById(R.id.btn_record).performClick();
        assertTrue(lists(files, "REC_0001_60.mp4 +", "REC_0002_125.mp4 +"));
        return files;
    }

    @Test
    public void aRecordingPlaysFromItsStartSeeksAndEndsAtItsFullLength() throws Exception {
        FileTypeActivity files = recordings();
        RTSPClient2 player = this.<RTSPClient2>open(files, 0).get();
        TextView now = player.findViewById(R.id.now_time);
        SeekBar bar = player.findViewById(R.id.seekBar);
        assertEquals("REC_0001_60.mp4", ((TextView) player.findViewById(R.id.title_text)).getText().toString());
        assertEquals("00:01:00", ((TextView) player.findViewById(R.id.total_time)).getText().toString());

        // Up to 12 s of real playing for 2 s of progress.
        assertTrue(AppHost.runUntil(() -> bar.getProgress() >= 2, 12000));
        assertEquals(60, bar.getMax());
        // The elapsed label is the progress in seconds followed by "/", for example 2 gives
        // "00:00:02/".
        assertEquals(String.format("00:00:%02d/", bar.getProgress()), now.getText().toString());

        // a drag to 57 s: the camera plays from there, to the end
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(57);
        drag.onStopTrackingTouch(bar);
        // The label jumps to 57 at once, before any more data plays.
        assertTrue(AppHost.runUntil(() -> now.getText().toString().equals("00:00:57/"), 1000));
        // Three more seconds of playing, from 57 to 60.
        assertTrue(AppHost.runUntil(() -> bar.getProgress() == 60, 12000));
        // After a further second the player still shows the end and its bar is disabled.
        AppHost.run(1000);
        assertEquals(60, bar.getProgress());
        assertEquals("00:01:00/", now.getText().toString());
        assertFalse(bar.isEnabled());
    }

    /**
     * The stream port points at nothing for the first 2 s, then at the camera again; only the
     * player's watchdog can bring playback to its first second.
     */
    @Test
    public void aPlaybackThatGetsNoDataIsRestartedByItsWatchdog() throws Exception {
        FileTypeActivity files = recordings();
        // the stream cannot be reached at first
        String port = System.getProperty("device.rtsp.port");
        // A free port taken and released at once, so nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("device.rtsp.port", String.valueOf(closed.getLocalPort()));
        }
        SeekBar bar = this.<RTSPClient2>open(files, 0).get().findViewById(R.id.seekBar);
        AppHost.run(2000);
        // The real port is restored, so the next restart by the watchdog reaches the camera.
        System.setProperty("device.rtsp.port", port);
        // No progress while the stream was unreachable.
        assertEquals(0, bar.getProgress());
        // Up to 30 s for the watchdog to restart and for playback to begin.
        assertTrue(AppHost.runUntil(() -> bar.getProgress() >= 1, 30000));
    }

    /**
     * The player is opened with no intent of its own, so no file name gives it a length, and its
     * total time shows "00:00:00".
     */
    @Test
    public void thePlayerOpensWithoutAFileLengthInItsName() throws Exception {
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        // Only the binder is registered, so the player's bindService succeeds; the service is
        // never created.
        AppHost.prepareMessageService();
        ActivityController<RTSPClient2> player = Robolectric.buildActivity(RTSPClient2.class).setup();
        opened.add(player);
        assertEquals("00:00:00", ((TextView) player.get().findViewById(R.id.total_time)).getText().toString());
    }

    /**
     * With the camera started with "--version", "0", the file without a thumbnail gives
     * file_damage, and a camera told to record gives device_error; OK closes the player in both.
     */
    @Test
    public void aDamagedFileAndADeviceErrorShowTheirDialogsWhoseOkClosesThePlayer() throws Exception {
        FileTypeActivity files = files("--version", "0");
        files.findViewById(R.id.btn_protect).performClick();
        assertTrue(lists(files, "PRO_0001_30.mp4 +", "PRO_0002_20.mp4"));
        failsWith(files, 1, R.string.file_damage);
        // a recording camera refuses to play
        service.send(new DeviceCommand().SetRecordStatus(1).toString());
        failsWith(files, 0, R.string.device_error);
    }

    private void failsWith(FileTypeActivity files, int row, int message) {
        ActivityController<RTSPClient2> player = open(files, row);
        // Waits for a showing CamAlertDialog, since another dialog could be the latest one.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(files.getString(message), ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        // OK must finish the player.
        dialog.findViewById(R.id.positive_btn).performClick();
        assertTrue(player.get().isFinishing());
        // Removed from opened because it is destroyed here, so @After does not destroy it again.
        opened.remove(player);
        player.pause().stop().destroy();
    }

    @Test
    public void aPhotoOpensWithItsPicture() throws Exception {
        FileTypeActivity files = files();
        files.findViewById(R.id.btn_pic).performClick();
        assertTrue(lists(files, "PIC_0001.jpg +", "PIC_0002.jpg +"));
        // Row 1 of the photo list is PIC_0002.jpg.
        PhotoShowActivity photo = this.<PhotoShowActivity>open(files, 1).get();
        assertEquals("PIC_0002.jpg", ((TextView) photo.findViewById(R.id.title_text)).getText().toString());
        Drawable picture = ((ImageView) photo.findViewById(R.id.img_pic)).getDrawable();
        // The picture shown is 160 pixels wide.
        assertEquals(160, ((BitmapDrawable) picture).getBitmap().getWidth());
    }

    /** DownloadFileUtil1 with a service that only records the commands; the test answers them. */
    @Test
    public void downloadsGoOneAtATimeSkipWhatIsThereAndRetryAMissingFileUpToThreeTimes() throws Exception {
        // add always returns true, so every send looks successful to DownloadFileUtil1.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        MessageService recorder = new MessageService() {
            @Override
            public boolean send(String command) {
                return sent.add(command);
            }
        };
        // HAVE_1.mp4 is already on disk, so it must be skipped without any command.
        File temp = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP);
        temp.mkdirs();
        new File(temp, "HAVE_1.mp4").createNewFile();
        DownloadFileUtil1 download = new DownloadFileUtil1(recorder, AppHost.app());
        download.setDownloadThumbnailType(DownloadFileUtil1.RECORD_THUMBNAIL);
        // GOOD_1 appears on disk after its download and LOST_1 never does, so only LOST_1 is
        // retried.
        for (String name : new String[] {"HAVE_1.mp4", "GOOD_1.mp4", "LOST_1.mp4"}) {
            download.putNodeFile(new DownloadObject(name, DownloadFileUtil1.RECORD_THUMBNAIL), DownloadFileUtil1.RECORD_THUMBNAIL);
        }
        Map<String, Integer> asked = new TreeMap<>();
        // Five rounds: GOOD_1 once, plus LOST_1's first try and three retries.
        for (int i = 0; i < 5; i++) {
            String name = next(sent, DeviceCommand.DOWNLOAD_FILE);
            asked.merge(name, 1, Integer::sum);
            if (name.startsWith("GOOD")) {
                new File(temp, name).createNewFile();
            }
            // These broadcasts with tag 1 stand for the service's reply to the download and to its
            // finish; the next command goes out only after both.
            AppHost.app().sendBroadcast(new Intent("BROADCAST_DOWNLOAD_FILE").putExtra("tag", 1));
            assertEquals(name, next(sent, DeviceCommand.DOWNLOAD_FILE_FINISH));
            AppHost.app().sendBroadcast(new Intent("BROADCAST_DOWNLOAD_FILE_FINISH").putExtra("tag", 1));
        }
        AppHost.run(500);
        // Nothing more is sent after the fifth round, so LOST_1 has been given up.
        assertEquals(List.of(), sent);
        // Four requests for LOST_1: one try and three retries.
        assertEquals(Map.of("GOOD_1.mp4", 1, "LOST_1.mp4", 4), asked);
        // The toast on giving up names the file.
        assertEquals("LOST_1.mp4 " + AppHost.app().getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        // This instance belongs to no screen, so its receivers are unregistered here.
        download.unRegisterReceiver();
    }

    /** A run switched off while a file is in flight, or ended by a command that could not be sent, lets the next file start. */
    @Test
    public void aDownloadSwitchedOffInFlightOrNotSentLetsTheNextFileStart() throws Exception {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // Counts every send call, including the one made to fail.
        int[] sends = {0};
        MessageService recorder = new MessageService() {
            @Override
            public boolean send(String command) {
                // The count rises before add, so the third call fails and records nothing.
                return ++sends[0] != 3 && sent.add(command); // the third, B_1.mp4's download, fails
            }
        };
        File temp = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP);
        temp.mkdirs();
        DownloadFileUtil1 download = new DownloadFileUtil1(recorder, AppHost.app());
        download.setDownloadThumbnailType(DownloadFileUtil1.RECORD_THUMBNAIL);
        download.putNodeFile(new DownloadObject("A_1.mp4", DownloadFileUtil1.RECORD_THUMBNAIL), DownloadFileUtil1.RECORD_THUMBNAIL);
        assertEquals("A_1.mp4", next(sent, DeviceCommand.DOWNLOAD_FILE));
        // Switched off while A_1.mp4 is in flight; its finish command must still follow.
        download.setDownloadState(false);
        new File(temp, "A_1.mp4").createNewFile();
        AppHost.app().sendBroadcast(new Intent("BROADCAST_DOWNLOAD_FILE").putExtra("tag", 1));
        assertEquals("A_1.mp4", next(sent, DeviceCommand.DOWNLOAD_FILE_FINISH));
        AppHost.app().sendBroadcast(new Intent("BROADCAST_DOWNLOAD_FILE_FINISH").putExtra("tag", 1));
        // Lets the run end before B_1.mp4 is queued.
        AppHost.run(300);

        // B_1.mp4's download is the third send, which fails.
        download.putNodeFile(new DownloadObject("B_1.mp4", DownloadFileUtil1.RECORD_THUMBNAIL), DownloadFileUtil1.RECORD_THUMBNAIL);
        // Waits until the failing send has happened before queuing the next file.
        assertTrue(AppHost.runUntil(() -> sends[0] == 3, 3000));
        download.putNodeFile(new DownloadObject("C_1.mp4", DownloadFileUtil1.RECORD_THUMBNAIL), DownloadFileUtil1.RECORD_THUMBNAIL);
        // C_1.mp4 still starts after B_1.mp4's command could not be sent.
        assertEquals("C_1.mp4", next(sent, DeviceCommand.DOWNLOAD_FILE));
        download.unRegisterReceiver();
    }

    /** The name in the one command sent next, none other being sent meanwhile. */
    private static String next(List<String> sent, int cmd) throws Exception {
        // Waits for a first command, then 300 ms more to catch any extra one; exactly one must be
        // there.
        assertTrue(AppHost.runUntil(() -> !sent.isEmpty(), 3000));
        AppHost.run(300);
        assertEquals(1, sent.size());
        // Each command is a JSON object with "cmd" and "filename"; it is removed so the next call
        // sees only later commands.
        JSONObject command = new JSONObject(sent.remove(0));
        assertEquals(cmd, command.getInt("cmd"));
        return command.getString("filename");
    }
}
