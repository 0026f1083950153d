/*
 * Connects the real MessageService to a CameraStandIn process over local TCP and checks what the
 * app makes of it: connect broadcasts, the stored camera version, the About texts and typed reply
 * broadcasts, plus a pure check of how MessageToast reads status values. Tests that need the
 * camera start it first, so the device.* properties exist before the service is created, and
 * @After stops it. Replies arrive on the app's own threads, so results are awaited with
 * AppHost.runUntil instead of being read at once.
 */
package com.tordenia.wifiavhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import com.bravador.RTSPClient;
import com.dash.Const;
import com.device.DeviceCommand;
import com.service.MessageService;
import com.ui.AboutActivity;
import com.ui.MessageToast;
import com.ui.SettingActivity;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {

    /**
     * Stays null in tests that never start a camera, which the check in stopCamera allows.
     */
    private Camera camera;

    @After
    public void stopCamera() throws Exception {
        if (camera != null) {
            camera.close();
        }
    }


    /**
     * The service binder is registered before the live screen is built and the service is created
     * afterwards, the order in which the system would bind and then start it.
     */
    @Test
    public void appConnectsAtStartAndAgainAfterReconnect() throws Exception {
        camera = Camera.start();
        // Reset so that the later check of 1 shows that the version came from this connection.
        Const.Current_version = -1;
        // Registered before anything connects, so the first connect broadcast is not missed.
        List<Intent> connects = AppHost.received("broadcast_socket_connect");
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        ServiceController<MessageService> started = AppHost.prepareMessageService();
        ActivityController<RTSPClient> live = Robolectric.buildActivity(RTSPClient.class).setup();
        MessageService service = started.create().get();

        // the live view asks the new connection for the camera's version and remembers it per SSID
        assertTrue(AppHost.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(live.get())
                .getString("DEVICE_VERSION_LIST", "").contains("\"" + AppHost.CAMERA_SSID + "\":1"), 5000));
        // The version is also kept in the static field, not only in the preferences.
        assertEquals(1, Const.Current_version);
        assertEquals(1, connects.size());

        // A reconnect must give a second connect broadcast and a live socket again.
        service.reconnect(0);
        assertTrue(AppHost.runUntil(() -> connects.size() == 2 && service.isSocketAlive(), 5000));
        live.pause().stop().destroy();
    }

    @Test
    public void aboutShowsTheAppVersionAndTheCameraFirmware() throws Exception {
        camera = Camera.start();
        MessageService service = AppHost.bindMessageService();
        assertTrue(AppHost.runUntil(service::isSocketAlive, 5000));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.setting_list);
        // Row 2 of the settings list starts AboutActivity, which follow then builds.
        list.performItemClick(null, 2, 2);
        ActivityController<AboutActivity> about = AppHost.follow(settings);

        TextView version = about.get().findViewById(R.id.txt_version);
        // The version text is filled in only after the camera replies, so it is polled.
        assertTrue(AppHost.runUntil(() -> version.getText().toString().equals("1.0 V2.1.7"), 5000));
    }

    /**
     * No camera is started here.
     */
    @Test
    public void aCommandWhileTheCameraIsDownFailsAndTheScreenSaysSo() {
        MessageService service = AppHost.bindMessageService();
        // 300 ms for the service's connect attempt to run.
        AppHost.run(300);
        assertFalse(service.isSocketAlive());
        // send reports false when the socket is not up.
        assertFalse(service.send(new DeviceCommand().GetDeviceParameter().toString()));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Opening About with no connection must end in the get_data_fail toast.
        assertTrue(AppHost.runUntil(() -> about.getString(R.string.get_data_fail).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void repliesBecomeBroadcastsWithTypedExtras() throws Exception {
        camera = Camera.start();
        // Counted in order: the unasked video status, then the file list, then the download.
        List<Intent> replies = AppHost.received("BROADCAST_GET_VIDEO_STATUS", "BROADCAST_GET_FILE_LIST", "BROADCAST_DOWNLOAD_FILE");
        MessageService service = AppHost.bindMessageService();
        // the camera tells a new connection its video status unasked
        assertTrue(AppHost.runUntil(() -> replies.size() == 1, 5000));
        DeviceCommand cmd = new DeviceCommand();
        service.send(cmd.GetFileList(4).toString());
        // Prepares the service to store the downloaded bytes, which the last check finds under
        // PIC_THUMBNAILPICTURE_TEMP.
        service.setDownloadFile("PIC_0001.jpg", false);
        service.setDownloadFileType(3);
        service.send(cmd.DownloadFile("PIC_0001.jpg", 0, 2, 1).toString());
        assertTrue(AppHost.runUntil(() -> replies.size() == 3, 5000));

        // Each extra is read with its own type: bitrate as long, fps as int, files as String[],
        // tag as int.
        assertEquals(2000000L, replies.get(0).getLongExtra("bitrate", 0));
        assertEquals(30, replies.get(0).getIntExtra("fps", 0));
        assertArrayEquals(new String[] {"REC_0001_60.mp4", "REC_0002_125.mp4"}, replies.get(1).getStringArrayExtra("files"));
        assertEquals(1, replies.get(2).getIntExtra("tag", 0));
        assertTrue(new java.io.File(MessageService.PIC_THUMBNAILPICTURE_TEMP, "PIC_0001.jpg").length() > 0);
    }

    /**
     * Checks how MessageToast reads a status value, in which the command id is shifted left by 8
     * as these tests build it, and which toast show2 shows for each.
     */
    @Test
    public void statusRules() {
        Context ctx = AppHost.app();
        // The command id shifted left by 8 with a low byte of 0, which counts as success; the same
        // value with 1 in the low byte does not.
        int takePicture = DeviceCommand.TAKE_PICTURE << 8;
        assertTrue(MessageToast.isCommandSuccess(takePicture));
        assertFalse(MessageToast.isCommandSuccess(takePicture | 1));
        assertFalse("no reply at all is no success", MessageToast.isCommandSuccess(0));
        assertEquals(2, MessageToast.getCommandStatus(0x10f02));
        assertTrue(MessageToast.isCommandSuccess(66816));
        assertTrue(MessageToast.isCommandSuccess(70144));
        assertFalse(MessageToast.isCommandSuccess(70148));

        // Each row pairs a status value with the string that show2 must toast for it.
        int[][] shown = {
            {takePicture, R.string.take_picture_success},
            {66816, R.string.SD_format_success},
            {DeviceCommand.SET_WDR << 8, R.string.setting_command_success},
            {(DeviceCommand.GET_FORMAT_STATUS << 8) | 210, R.string.SD_is_formatting},
            {(DeviceCommand.GET_SD_TEST << 8) | 212, R.string.sd_card_performance_is_tesing},
            {0x10f02, R.string.download_fail_file_not_exist},
            {takePicture | 3, R.string.SD_not_exist},
            {takePicture | 1, R.string.setting_command_fail},
            {0, R.string.connect_fail},
        };
        // The latest toast is read after each call, so each row must show a new toast.
        for (int[] row : shown) {
            MessageToast.show2(ctx, row[0]);
            assertEquals(ctx.getString(row[1]), ShadowToast.getTextOfLatestToast());
        }
    }
}
