package com.tordenia.wifiavhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.bravador.RTSPClient;
import com.component.DualTextureView;
import com.dash.Const;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.FileTypeActivity;
import com.ui.FileTypeManagerActivity;
import com.ui.SettingActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    /**
     * Null when open ran with --none, or when a test closed the camera itself.
     */
    private Camera camera;
    /**
     * Nulled by a test that destroys the screen itself, so stop skips it.
     */
    private ActivityController<RTSPClient> live;

    @After
    public void stop() throws Exception {
        if (live != null) {
            live.pause().stop().destroy();
        }
        if (camera != null) {
            camera.close();
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    /** The live view as the app opens it, the phone on the camera's Wi-Fi; the camera stand-in with options, or none. */
    private RTSPClient open(String... options) throws Exception {
        // --none must come first to skip the camera; any other options go to Camera.start.
        if (options.length == 0 || !options[0].equals("--none")) {
            camera = Camera.start(options);
        }
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        // The service is prepared before the activity but created after setup, so the live view is
        // already running when the service starts.
        ServiceController<MessageService> service = AppHost.prepareMessageService();
        live = Robolectric.buildActivity(RTSPClient.class).setup();
        service.create();
        return live.get();
    }

    private static int fps(Activity a) {
        // Keeps only digits and appends a 0 before dividing by ten, so a label with no digits
        // reads 0 instead of throwing: "25 fps" becomes 250, then 25.
        return Integer.parseInt(((TextView) a.findViewById(R.id.fps_text)).getText().toString().replaceAll("\\D", "") + "0") / 10;
    }

    private static boolean streaming(Activity a) {
        // Ten frames per second within ten seconds counts as streaming.
        return AppHost.runUntil(() -> fps(a) >= 10, 10000);
    }

    private static boolean shows(View view, int drawable) {
        // ImageViews are checked by their drawable, other views by their background, compared by
        // constant state with the resource loaded afresh.
        android.graphics.drawable.Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return d.getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    /** The two pictures (RTSPClient gives the view an id of its own). */
    private static DualTextureView dual(Activity a) {
        // The first child of the preview layout, found by position instead of id.
        return (DualTextureView) ((android.view.ViewGroup) a.findViewById(R.id.Llayout_preview)).getChildAt(0);
    }


    @Test
    public void aVersion0CameraOfUnknownVersionIsAskedRememberedAndStreamsAfterStreamVideo() throws Exception {
        // -1 leaves the version unknown, so the app has to ask the camera.
        Const.Current_version = -1;
        // Records the replies in arrival order: the version reply first, then the stream start.
        List<Intent> replies = AppHost.received("BROADCAST_GET_IQ_VERSION", "BROADCAST_STREAM_VIDEO");
        RTSPClient a = open("--version", "0");
        assertTrue(streaming(a));
        assertEquals("BROADCAST_GET_IQ_VERSION", replies.get(0).getAction());
        assertEquals("BROADCAST_STREAM_VIDEO", replies.get(1).getAction());
        // The answer is stored in DEVICE_VERSION_LIST as a JSON-style entry mapping the SSID to 0.
        assertTrue(prefs().getString("DEVICE_VERSION_LIST", "").contains("\"" + AppHost.CAMERA_SSID + "\":0"));
    }

    @Test
    public void aKnownVersion1CameraStreamsAtOnceAndTheLabelsShowItsFramesAndSize() throws Exception {
        // With the SSID already mapped to 1, no version request is expected.
        prefs().edit().putString("DEVICE_VERSION_LIST", "{\"" + AppHost.CAMERA_SSID + "\":1}").commit();
        List<Intent> asked = AppHost.received("BROADCAST_GET_IQ_VERSION");
        RTSPClient a = open();
        assertTrue(streaming(a));
        assertTrue(asked.isEmpty());
        assertEquals(a.getString(R.string.resolution) + " 1280 x 720",
                ((TextView) a.findViewById(R.id.resolution_text)).getText().toString());

        // Closing the camera mid-stream must bring the FPS label to 0 within three seconds.
        camera.close();
        camera = null;
        assertTrue(AppHost.runUntil(() -> fps(a) == 0, 3000));
    }

    @Test
    public void onAListedPhoneTheHdStreamIsDecodedByMediaCodec() throws Exception {
        // The decoder is registered before open so the live view finds it.
        int[] frames = decodeOnAListedPhone();
        RTSPClient a = open();
        // the FPS label counts the pictures drawn, so the camera's SPS equals Decoder.SPS_HD (else the view restarts)
        assertTrue(streaming(a));
        assertTrue(frames[0] > 10);
        assertTrue(frames[1] > 0);
    }

    @Test
    public void forcedIFramesMakeTheNextStartsStreamIFramesOnly() throws Exception {
        // With SP_FORCE_I at 1 before start, the decoder must see frames but no P frames.
        prefs().edit().putInt("SP_FORCE_I", 1).commit();
        int[] frames = decodeOnAListedPhone();
        RTSPClient a = open();
        assertTrue(streaming(a));
        assertTrue(frames[0] > 10);
        assertEquals(0, frames[1]);
    }

    /** The phone's H.264 decoder, with input buffers of a 720p frame's size: counts its frames and P frames. */
    private static int[] decodeOnAListedPhone() {
        // SHARED_PREFERENCE_SPECIAL_PREVIEW at 1 makes the live view decode through MediaCodec.
        prefs().edit().putInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", 1).commit();
        int[] frames = new int[2];
        // Input and output buffers of 1 << 20 bytes, 1 MiB each; the callback copies each input to
        // the output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            frames[0]++;
            // Four bytes past the position, just after a four-byte start code; 0x41 there is
            // counted as a P frame.
            if (in.get(in.position() + 4) == 0x41) {
                frames[1]++;
            }
            out.put(in);
        }));
        return frames;
    }

    @Test
    public void deviceSnapshotTakesTheCountFromTheAppSettings() throws Exception {
        // The burst length in the app settings, 3, must reach the take-picture broadcast as its
        // count extra.
        prefs().edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 3).commit();
        RTSPClient a = open();
        assertTrue(streaming(a));
        List<Intent> taken = AppHost.received("BROADCAST_TAKE_PICTURE");
        a.findViewById(R.id.device_snapshot).performClick();
        assertTrue(AppHost.runUntil(() -> taken.size() == 1, 3000));
        assertEquals(3, taken.get(0).getIntExtra("count", 0));
        assertEquals(a.getString(R.string.take_picture_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceRecordTogglesAndTheIconFollowsTheCamerasStatusBits() throws Exception {
        RTSPClient a = open();
        assertTrue(streaming(a));
        View icon = a.findViewById(R.id.record_status);
        assertTrue(shows(icon, R.drawable.ic_record_off));
        a.findViewById(R.id.device_record).performClick();
        assertTrue(AppHost.runUntil(() -> shows(icon, R.drawable.ic_record_on), 3000));
        a.findViewById(R.id.device_record).performClick();
        assertTrue(AppHost.runUntil(() -> shows(icon, R.drawable.ic_record_off), 3000));
    }

    @Test
    public void aMissingCardShowsItsIconAndRecordingIsRefused() throws Exception {
        RTSPClient a = open("--no-sd");
        assertTrue(streaming(a));
        assertTrue(shows(a.findViewById(R.id.record_status), R.drawable.ic_no_sd_card));
        a.findViewById(R.id.device_record).performClick();
        AppHost.run(100);
        assertEquals(a.getString(R.string.NoSdCard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullWronglyFormattedCardWarnsAndTheDialogsOkFormatsIt() throws Exception {
        // Both flags at once: the live view must show both warnings, and its dialog's OK must send
        // one format command.
        RTSPClient a = open("--card-full", "--card-wrong-format");
        assertTrue(streaming(a));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.sd_remaining_size_is_too_small)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.sd_card_type_error)));
        List<Intent> formatted = AppHost.received("BROADCAST_SET_SD_FORMAT");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertTrue(AppHost.runUntil(() -> formatted.size() == 1, 3000));
        AppHost.run(100);
        assertEquals(a.getString(R.string.SD_format_success), ShadowToast.getTextOfLatestToast());

        // the formatted card warns no more
        live.pause().stop().destroy();
        // Toasts and dialogs are reset so only those of the new live view on the formatted card
        // are counted.
        ShadowToast.reset();
        ShadowDialog.reset();
        live = Robolectric.buildActivity(RTSPClient.class).setup();
        assertTrue(streaming(live.get()));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
    }

    @Test
    public void phoneSnapshotWritesAJpegOfTheViewOrSaysItCouldNot() throws Exception {
        RTSPClient a = open();
        assertTrue(streaming(a));
        a.findViewById(R.id.phone_snapshot).performClick();
        AppHost.run(100);
        // Exactly one JPEG; decoding bounds only reads its size, which must be the 1280 x 720
        // picture.
        File[] jpegs = new File(Const.PHONE_SNAPSHOT_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, jpegs.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] jpeg = java.nio.file.Files.readAllBytes(jpegs[0].toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(1280, size.outWidth);
        assertEquals(720, size.outHeight);

        // a file where the folder should be: no picture can be written
        assertTrue(jpegs[0].delete() && new File(Const.PHONE_SNAPSHOT_PATH).delete());
        assertTrue(new File(Const.PHONE_SNAPSHOT_PATH).createNewFile());
        a.findViewById(R.id.phone_snapshot).performClick();
        AppHost.run(100);
        assertEquals(a.getString(R.string.take_picture_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheLiveViewEndsItsTimers() throws Exception {
        // Threads alive before open; after destroy, no new thread named like java.util.Timer's
        // Timer-N may remain after two seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RTSPClient a = open();
        assertTrue(streaming(a));
        live.pause().stop().destroy();
        live = null;
        assertTrue(AppHost.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")), 2000));
    }

    @Test
    public void withoutACameraPhoneSnapshotAndTheCamerasFilesRefuse() throws Exception {
        // With no camera, both buttons must refuse with a toast and the live view must stay open.
        RTSPClient a = open("--none");
        AppHost.run(300);
        a.findViewById(R.id.phone_snapshot).performClick();
        assertEquals(a.getString(R.string.no_connect_device), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.device_record_file).performClick();
        assertEquals(a.getString(R.string.connect_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void dualPauseAndTheBarToggle() throws Exception {
        List<byte[]> pcm = new ArrayList<>();
        // Every AudioTrack write is collected; the listener is removed at the end of the test.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        RTSPClient a = open();
        DualTextureView dual = dual(a);
        View bar = a.findViewById(R.id.bot_layout);
        // One tap hides the bottom bar by the end of the 800 ms run; a second tap shows it again.
        dual.performClick();
        AppHost.run(800);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        dual.performClick();
        AppHost.run(100);
        assertEquals(View.VISIBLE, bar.getVisibility());

        assertTrue(streaming(a));
        View dualButton = a.findViewById(R.id.btn_dual);
        // Dual mode gives the two pictures equal widths and shows the seek bar; pressing again
        // gives the right view width 0.
        dualButton.performClick();
        AppHost.run(100);
        assertTrue(dual.getDualView());
        assertEquals(dual.getViewLeft().getWidth(), dual.getViewRight().getWidth());
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekBar).getVisibility());
        assertTrue(shows(dualButton, R.drawable.ic_single));
        dualButton.performClick();
        AppHost.run(100);
        assertEquals(0, dual.getViewRight().getWidth());
        assertTrue(shows(dualButton, R.drawable.ic_dual));

        // the camera's sound plays as 16-bit PCM until paused
        assertTrue(pcm.size() > 10);
        // Each write is 11025 / 30 = 367 samples of two bytes, 734 bytes.
        assertEquals(2 * (11025 / 30), pcm.get(0).length);
        View pause = a.findViewById(R.id.btn_pause);
        pause.performClick();
        assertTrue(shows(pause, R.drawable.ic_pause_h));
        AppHost.run(100);
        // Counted after a 100 ms run while paused; 500 ms more must add no writes.
        int heard = pcm.size();
        AppHost.run(500);
        assertEquals(heard, pcm.size());
        pause.performClick();
        assertTrue(shows(pause, R.drawable.ic_pause_l));
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void theButtonsOpenTheirScreens() throws Exception {
        RTSPClient a = open();
        assertTrue(streaming(a));
        // Buttons and the screens they start pair by index; getNextStartedActivity takes each
        // intent off the queue, so each pass reads its own.
        int[] buttons = {R.id.Btn_Fresh, R.id.camera_settings, R.id.phone_record_file, R.id.device_record_file};
        Class<?>[] screens = {SplashActivity.class, SettingActivity.class, FileTypeManagerActivity.class, FileTypeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // After these starts the live view is finishing.
        assertTrue(a.isFinishing());
    }
}
