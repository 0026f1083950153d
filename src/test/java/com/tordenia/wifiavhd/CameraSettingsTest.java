/*
 * Drives the app's settings screens under Robolectric against a Camera started for the test. It
 * walks from the Settings list into the memory, image, record and engineering screens and checks
 * the texts, toasts and dialogs that the camera's replies produce. Screens are opened through row
 * or keep, which record their controllers in opened so close can tear them down before closing the
 * camera. until and toast poll through AppHost.runUntil and then assert, so a slow reply fails
 * with a readable message. Three tests start no camera: two feed MemoryActivity broadcasts
 * directly, and one checks PreviewModeParse's tables with no screen.
 */
package com.tordenia.wifiavhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.bravador.RTSPClient;
import com.dash.Const;
import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.service.MessageService;
import com.ui.AppSettingActivity;
import com.ui.MemoryActivity;
import com.ui.SettingActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * Set only by settings; null in the tests that never call it, so close skips it.
     */
    private Camera camera;
    private MessageService service;
    /**
     * Every controller from keep, in opening order; reopen removes the last one so close does not
     * destroy it a second time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        if (camera != null) {
            camera.close();
        }
    }

    /** The Settings screen with the camera (started with options) connected. */
    private SettingActivity settings(String... options) throws Exception {
        camera = Camera.start(options);
        service = AppHost.bindMessageService();
        // Fails the test if the service's socket is not alive within five seconds, before any
        // screen is opened.
        assertTrue(AppHost.runUntil(service::isSocketAlive, 5000));
        // setup runs create, start and resume; keep registers the controller for close.
        return keep(Robolectric.buildActivity(SettingActivity.class).setup());
    }

    private <T extends Activity> T keep(ActivityController<T> c) {
        opened.add(c);
        return c.get();
    }

    /** Closes the last screen opened, as Back does, and opens it again from row of from. */
    private <T extends Activity> T reopen(Activity from, int row) {
        // Assumes the screen to close is the last one kept. The parent screen stays open, so row
        // can click it again.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        return row(from, row);
    }

    /** Clicks row of the screen's list and opens the screen it starts. */
    private <T extends Activity> T row(Activity from, int row) {
        ((ListView) from.findViewById(R.id.setting_list)).performItemClick(null, row, row);
        // AppHost.follow gives the controller of the activity the click started; keep puts it
        // under this test's teardown.
        return keep(AppHost.follow(from));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void until(Activity a, int id, String expected) {
        // The wait's result is ignored: the assertion after it reports expected and actual text
        // once eight seconds have run out.
        AppHost.runUntil(() -> text(a, id).equals(expected), 8000);
        assertEquals(expected, text(a, id));
    }

    private static void toast(Activity a, int string) {
        // Only the latest toast is compared, so a later toast with another text makes this fail.
        AppHost.runUntil(() -> a.getString(string).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(a.getString(string), ShadowToast.getTextOfLatestToast());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * setSelection without animation; callers then wait with until or toast for the result of the
     * selection.
     */
    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position, false);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private Activity formatCard(int version) throws Exception {
        // The app's version and the camera's --version option are given the same value.
        Const.Current_version = version;
        Activity memory = row(settings("--version", String.valueOf(version)), 0);
        until(memory, R.id.total_storage, "32 GB");
        // Before formatting, 24.0 GB of 32 GB is free, which is 75%.
        until(memory, R.id.available_storage_space, "24.0 GB(75%)");
        click(memory, R.id.format_sd_scard_layout);
        assertEquals(memory.getString(R.string.format_device_sd_scard_message), dialogText(R.id.message));
        // The dialog's positive button confirms the format.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        // After the format the whole card is free: 32.0 GB(100%).
        until(memory, R.id.available_storage_space, "32.0 GB(100%)");
        return memory;
    }

    @Test
    public void formatOnAVersion1CameraPollsUntilTheCardIsDone() throws Exception {
        formatCard(1);
        // On version 1 the format ends with the generic command-success toast.
        assertEquals(AppHost.app().getString(R.string.setting_command_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatOnAVersion0CameraTakesTheFinalReplyThenAsksForTheSpace() throws Exception {
        Activity memory = formatCard(0);
        // showedToast looks through every toast shown, so a later toast does not hide this one.
        assertTrue(ShadowToast.showedToast(memory.getString(R.string.SD_format_success)));
        // On version 0 the SD test row ends up hidden.
        assertEquals(View.GONE, memory.findViewById(R.id.sd_scard_test_layout).getVisibility());
    }

    @Test
    public void sdTestPollsThenShowsTheSpeeds() throws Exception {
        Const.Current_version = 1;
        Activity memory = row(settings(), 0);
        until(memory, R.id.total_storage, "32 GB");
        click(memory, R.id.sd_scard_test_layout);
        // The expected message: both speeds in MB/s with the screen's labels, on two lines.
        String speeds = memory.getString(R.string.write_speed) + "=18.4MB/s\n" + memory.getString(R.string.read_speed) + "=42.7MB/s";
        // At first there may be no dialog or one holding another message, so the poll checks for
        // the message view before comparing, for up to ten seconds.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && speeds.equals(dialogText(R.id.message)), 10000);
        assertEquals(speeds, dialogText(R.id.message));
    }

    @Test
    public void pollingGivesUpAfter500Replies() {
        Const.Current_version = 1;
        // No camera here; the service is bound and the screen is fed broadcasts directly.
        AppHost.bindMessageService();
        MemoryActivity memory = keep(Robolectric.buildActivity(MemoryActivity.class).setup());
        AppHost.run(200);
        // With the SD test counter at 499, the single reply below is expected to reach the
        // 500-reply limit and end in the failure toast.
        ReflectionHelpers.setField(memory, "mSdTestWaitCount", 499);
        // The status extra is 0x107 shifted left eight bits OR 212, i.e. 67540, sent to the screen
        // as a reply would be.
        memory.sendBroadcast(new Intent("BROADCAST_GET_SD_TEST").putExtra("status", (0x107 << 8) | 212));
        toast(memory, R.string.sd_card_tesing_failed);
        // The same for format polling: counter at 499, one more reply, then the format error
        // toast.
        ReflectionHelpers.setField(memory, "mFormatWaitCount", 499);
        memory.sendBroadcast(new Intent("BROADCAST_GET_FORMAT_STATUS").putExtra("status", (0x104 << 8) | 210));
        toast(memory, R.string.SD_format_error);
    }

    @Test
    public void formatAndSdTestUnsentBeforeTheServiceConnectsSaySo() {
        // Binding MessageService now fails, so the screen never gets a service to send through.
        shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), MessageService.class));
        MemoryActivity memory = keep(Robolectric.buildActivity(MemoryActivity.class).setup());
        click(memory, R.id.format_sd_scard_layout);
        // Confirming the format with no service must toast the send failure and close the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        toast(memory, R.string.send_command_fail);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cleared so the second check cannot be met by the first toast.
        ShadowToast.reset();
        click(memory, R.id.sd_scard_test_layout);
        toast(memory, R.string.send_command_fail);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imageTurnsWdrMirrorFlipAndChangesTheVideoMode() throws Exception {
        // Settings row 1 opens the device screen; its row 0 opens the image screen.
        Activity device = row(settings(), 1);
        Activity image = row(device, 0);
        until(image, R.id.record_mode, "HD@30fps");
        assertEquals("On", text(image, R.id.wdr_status));
        AppHost.run(300);
        // Each pair is a switch and its status label; each click must flip the label from whatever
        // it was.
        for (int[] s : new int[][] {{R.id.wdr_switch, R.id.wdr_status}, {R.id.mirror_switch, R.id.mirror_status},
                {R.id.flip_switch, R.id.flip_status}}) {
            String before = text(image, s[1]);
            click(image, s[0]);
            until(image, s[1], before.equals("On") ? "Off" : "On");
        }
        // Position 2 must set the mode to VGA@30fps and toast success.
        select(image, R.id.mode_set_spinner, 2);
        until(image, R.id.record_mode, "VGA@30fps");
        toast(image, R.string.setting_command_success);

        // Reopening reads the values back: after one flip each, WDR, which started On, reads Off,
        // and mirror and flip read On.
        Activity again = reopen(device, 0);
        until(again, R.id.record_mode, "VGA@30fps");
        assertEquals("Off On On", text(again, R.id.wdr_status) + " " + text(again, R.id.mirror_status) + " "
                + text(again, R.id.flip_status));

        ((ListView) device.findViewById(R.id.setting_list)).performItemClick(null, 2, 2);
        // Row 2 of the device screen starts AppSettingActivity. It is checked only through the
        // started intent, not opened, so it never enters opened.
        assertEquals(AppSettingActivity.class.getName(), shadowOf(device).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoModeTheRecordingCameraRefusesIsNotShown() throws Exception {
        Activity device = row(settings(), 1);
        Activity record = row(device, 1);
        until(record, R.id.record_status, "Off");
        AppHost.run(500);
        // Recording is switched on before the image screen is reopened, so the mode change is
        // tried while recording.
        click(record, R.id.record_switch);
        until(record, R.id.record_status, "On");
        Activity image = reopen(device, 0);
        until(image, R.id.record_mode, "HD@30fps");
        AppHost.run(300);
        select(image, R.id.mode_set_spinner, 2);
        // The camera refuses, so the failure toast shows and the label keeps HD@30fps.
        toast(image, R.string.setting_command_fail);
        assertEquals("HD@30fps", text(image, R.id.record_mode));
    }

    @Test
    public void aModeTheListsLackLeavesTheUsersFirstChoiceToSend() throws Exception {
        Activity device = row(settings(), 1);
        // Commands sent straight through the service set both video and record parameters to
        // 1800000, 25 and 1, so both screens open on HD@25fps.
        service.send(new DeviceCommand().SetVideoParameters(1800000, 25, 1).toString());
        service.send(new DeviceCommand().SetRecordParameters(1800000, 25, 1).toString());
        Activity image = row(device, 0);
        until(image, R.id.record_mode, "HD@25fps");
        AppHost.run(300);
        // With the current mode at 25 fps, a selection must still be sent: position 2 here,
        // position 3 on the record screen below.
        select(image, R.id.mode_set_spinner, 2);
        until(image, R.id.record_mode, "VGA@30fps");

        Activity record = reopen(device, 1);
        until(record, R.id.record_mode, "HD@25fps");
        AppHost.run(300);
        select(record, R.id.mode_set_spinner, 3);
        until(record, R.id.record_mode, "HD@60fps HIGH");
    }

    @Test
    public void recordSetsRecordingLoopLengthVolumeModeAndTakesAPicture() throws Exception {
        Activity device = row(settings(), 1);
        Activity record = row(device, 1);
        until(record, R.id.record_mode, "FHD@30fps High");
        AppHost.run(500);
        click(record, R.id.record_switch);
        until(record, R.id.record_status, "On");
        click(record, R.id.record_switch);
        until(record, R.id.record_status, "Off");
        click(record, R.id.loop_record_switch);
        until(record, R.id.loop_record_status, "Off");
        click(record, R.id.loop_record_switch);
        until(record, R.id.loop_record_status, "On");
        // Position 4 shows MAX followed by the minute label, but the reopened screen shows 9999 in
        // the same field.
        select(record, R.id.minute_set_spinner, 4);
        until(record, R.id.record_minute, "MAX" + record.getString(R.string.minute));
        select(record, R.id.mode_set_spinner, 3);
        until(record, R.id.record_mode, "HD@60fps HIGH");
        SeekBar volume = record.findViewById(R.id.sb_volume);
        volume.setProgress(80);
        // setProgress alone does not call onStopTrackingTouch, so the stop-tracking callback is
        // called by hand to deliver the change.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // The toast is the volume label followed by 80.
        AppHost.runUntil(() -> ShadowToast.showedToast(record.getString(R.string.current_volumn) + 80), 5000);
        assertTrue(ShadowToast.showedToast(record.getString(R.string.current_volumn) + 80));
        click(record, R.id.take_picture_layout);
        toast(record, R.string.take_picture_success);

        // The reopened record screen reads mode, minutes and volume back from the camera.
        Activity again = reopen(device, 1);
        until(again, R.id.record_mode, "HD@60fps HIGH");
        assertEquals("9999", text(again, R.id.record_minute));
        assertEquals(80, ((SeekBar) again.findViewById(R.id.sb_volume)).getProgress());
    }

    @Test
    public void aCommandTheCameraRefusesShowsTheRefusalAndChangesNothing() throws Exception {
        // --no-sd starts the camera without a card; the two row calls go from Settings to device
        // to record.
        Activity record = row(row(settings("--no-sd"), 1), 1);
        until(record, R.id.record_status, "Off");
        AppHost.run(500);
        click(record, R.id.record_switch);
        toast(record, R.string.SD_not_exist);
        // The refused record command leaves the status Off.
        assertEquals("Off", text(record, R.id.record_status));
        // Cleared so the picture check needs a toast of its own.
        ShadowToast.reset();
        click(record, R.id.take_picture_layout);
        toast(record, R.string.SD_not_exist);
    }

    /** Six quick taps on the Settings title open the engineering switches. */
    private Activity engineering(SettingActivity settings) {
        // Six clicks on the title with no time between them; follow then returns the engineering
        // screen they start.
        for (int i = 0; i < 6; i++) {
            click(settings, R.id.title_text);
        }
        return keep(AppHost.follow(settings));
    }

    @Test
    public void debugMessagesSwitchMakesTheLiveViewShowItsSteps() throws Exception {
        Activity engine = engineering(settings("--version", "0"));
        click(engine, R.id.iv_debug_switch);
        click(engine, R.id.iv_forceswitch);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(engine);
        // Each default is the opposite of the expected value, so a missing key fails the check: 1
        // after the first force click, 0 after the second.
        assertEquals(1, prefs.getInt("SP_DEBUG_MODE", 0));
        assertEquals(1, prefs.getInt("SP_FORCE_I", 0));
        click(engine, R.id.iv_forceswitch);
        assertEquals(0, prefs.getInt("SP_FORCE_I", 1));

        // The live view is built before the service's create runs; with debug on it toasts its
        // steps, StreamVideo among them.
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        var started = AppHost.prepareMessageService();
        keep(Robolectric.buildActivity(RTSPClient.class).setup());
        started.create();
        AppHost.runUntil(() -> ShadowToast.showedToast("StreamVideo"), 5000);
        assertTrue(ShadowToast.showedToast("StreamVideo"));
    }

    @Test
    public void wifiAutoConnectSwitchMakesTheLiveViewScan() throws Exception {
        Activity engine = engineering(settings());
        click(engine, R.id.iv_wifiswitch);

        // Wi-Fi enabled but connected to nothing, with auto-connect on, so the live view opens its
        // scan dialog.
        AppHost.wifi(false, null);
        ((WifiManager) engine.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        keep(Robolectric.buildActivity(RTSPClient.class).setup());
        AppHost.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(engine.getString(R.string.scan_wifi), shadowOf((AlertDialog) dialog).getTitle());
    }

    @Test
    public void modeTablesFollowTheCapabilityBits() {
        PreviewModeParse modes = new PreviewModeParse();
        // All nine low bits with kind 1 give nine entries, in the order shown.
        modes.parseCapability(0x1FF, 1);
        assertArrayEquals(new String[] {"FHD@30fps High", "FHD@30fps MID", "FHD@30fps LOW", "HD@60fps HIGH",
                "HD@60fps MID", "HD@60fps LOW", "HD@30fps HIGH", "HD@30fps MID", "HD@30fps LOW"}, modes.getShowArray());
        // For both kinds with every bit set, each entry's resolution, fps and bitrate must map
        // back to its own position.
        for (int kind = 0; kind < 2; kind++) {
            modes.parseCapability(0xFFFF, kind);
            for (int i = 0; i < modes.getShowArray().length; i++) {
                assertEquals("each mode found again", i,
                        modes.getShowArrayPosition(modes.getResolution(i), modes.getFPS(i), (int) modes.getBitrate(i)));
            }
        }
        // Bits 0 and 2 give two entries; the second, VGA@30fps, has resolution 0 and is found by
        // 30 fps and 1000000.
        modes.parseCapability(0b101, 0);
        assertArrayEquals(new String[] {"HD@30fps", "VGA@30fps"}, modes.getShowArray());
        assertEquals(0, modes.getResolution(1));
        assertEquals(1, modes.getShowArrayPosition(0, 30, 1000000));
        // A mode the table lacks, or a bitrate of 999 that matches no entry, gives -1.
        assertEquals("a mode the camera lacks", -1, modes.getShowArrayPosition(1, 20, 1500000));
        assertEquals(-1, modes.getShowArrayPosition(0, 30, 999));
    }
}
