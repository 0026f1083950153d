/*
 * Drives the settings screen, the device list it opens and the SQLiteCMD device table through
 * Robolectric, checking what each one stores in the default SharedPreferences, in the shadowed
 * WifiManager and in the table. Wi-Fi state and saved preferences are set through AppHost and
 * prefs() before a screen is built, because the screens read them during setup. Dialogs are
 * answered through the latest dialog that Robolectric saw, and the main looper is idled after
 * clicks so that posted work such as toasts has run before a check.
 */
package com.tordenia.wifiavhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.database.SQLiteCMD;
import com.ui.AppSettingActivity;
import com.ui.DeviceListActivity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /**
     * The app's default preferences; the screens read and write keys such as "DEVICE_SSID",
     * "dropflag" and "SP_APP_RECORD_TYPE" here.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    /**
     * The shadow of this manager holds the scan results the device list reads, and the networks
     * the app adds and enables.
     */
    private static WifiManager wifiManager() {
        return (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Text of the view with this id; the cast throws if that id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's field and presses OK. */
    private static void answer(int field, String value) {
        // This is whatever dialog opened last, so every call must come right after the click that
        // shows the wanted dialog, or it types into an older one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        // Idling afterwards runs what the OK handler posted, so a toast it shows can be read by
        // the next assertion.
        dialog.findViewById(R.id.positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only SSID and capabilities are set; as the device-list test checks, "[WPA2-PSK-CCMP][ESS]"
     * ends up as auth type 3 and "[ESS]" as 1.
     */
    private static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Sets each control once, then rebuilds the screen to check that both the views and the stored
     * preferences kept every value.
     */
    @Test
    public void everyControlStoresItsValueAndShowsItAgainWhenReopened() {
        AppHost.wifi(true, "HomeNet");
        ActivityController<AppSettingActivity> screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
        AppSettingActivity a = screen.get();
        // The first prefix dialog accepts "CAM_"; the second gets an empty value, which must be
        // refused with setting_fail and leave "CAM_" stored.
        a.findViewById(R.id.prefix_ssid_layout).performClick();
        answer(R.id.edit_ssid_prefix, "CAM_");
        a.findViewById(R.id.prefix_ssid_layout).performClick();
        answer(R.id.edit_ssid_prefix, "");
        assertEquals(a.getString(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
        ((Spinner) a.findViewById(R.id.record_format_spinner)).setSelection(1);
        ((Spinner) a.findViewById(R.id.countinus_pic_count_spinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.record_length_spinner)).setSelection(3);
        // Lets any posted spinner selection callbacks run, so their values are stored before the
        // screen is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        // A single click flips the drop switch; the reopened screen must then show it off, with
        // dropflag 0.
        a.findViewById(R.id.iv_dropswitch).performClick();
        screen.pause().stop().destroy();

        // A new instance, so every value checked below must come from what the first one
        // persisted.
        screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
        a = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CAM_", text(a, R.id.tv_prefix_ssid_show));
        // Spinner positions map to stored values: format position 1 shows "avi", picture count
        // position 2 shows "3", record length position 3 shows "10".
        assertEquals("avi", text(a, R.id.record_format));
        assertEquals("3", text(a, R.id.contiuns_pic_count));
        assertEquals("10", text(a, R.id.record_length));
        assertEquals(1, ((Spinner) a.findViewById(R.id.record_format_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) a.findViewById(R.id.countinus_pic_count_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) a.findViewById(R.id.record_length_spinner)).getSelectedItemPosition());
        ImageView drop = a.findViewById(R.id.iv_dropswitch);
        // getCreatedFromResId tells which drawable resource the switch image was loaded from.
        assertEquals(R.drawable.off, shadowOf(drop.getDrawable()).getCreatedFromResId());
        // The default passed is 1, the opposite of the expected 0, so a missing key fails instead
        // of passing.
        assertEquals(0, prefs().getInt("dropflag", 1));
        assertEquals("avi", prefs().getString("SP_APP_RECORD_TYPE", ""));
        assertEquals(3, prefs().getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 0));
        assertEquals(10, prefs().getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 0));
        // A second click switches back to on and writes 1 at once, with no reopen needed.
        drop.performClick();
        assertEquals(R.drawable.on, shadowOf(drop.getDrawable()).getCreatedFromResId());
        assertEquals(1, prefs().getInt("dropflag", 0));
        screen.pause().stop().destroy();
    }

    /**
     * Three cases: joined to the camera shows its SSID; joined elsewhere with a saved DEVICE_SSID
     * shows the saved one; joined elsewhere with nothing saved hides the row.
     */
    @Test
    public void connectedDeviceRowShowsTheCurrentCameraOrTheSavedOne() {
        String[] shown = new String[3];
        String[][] cases = { { AppHost.CAMERA_SSID, "WIFIAV-HD_0042" }, { "HomeNet", "WIFIAV-HD_0042" }, { "HomeNet", "" } };
        for (int i = 0; i < cases.length; i++) {
            AppHost.wifi(true, cases[i][0]);
            // commit writes synchronously, so the value is there when the screen reads it in
            // setup.
            prefs().edit().putString("DEVICE_SSID", cases[i][1]).commit();
            ActivityController<AppSettingActivity> screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
            View row = screen.get().findViewById(R.id.connect_device);
            // null records a row that is not VISIBLE, whether gone or invisible.
            shown[i] = row.getVisibility() == View.VISIBLE ? ((TextView) row).getText().toString() : null;
            screen.pause().stop().destroy();
        }
        assertArrayEquals(new String[] { AppHost.CAMERA_SSID, "WIFIAV-HD_0042", null }, shown);
    }

    /** Opens the device list from the settings screen's connect-device row and picks the named row. */
    private static ActivityController<DeviceListActivity> pick(String ssid) {
        // The settings screen is only needed to start the list; it is torn down once
        // AppHost.follow has built the DeviceListActivity it started.
        ActivityController<AppSettingActivity> screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
        screen.get().findViewById(R.id.connect_device_layout).performClick();
        ActivityController<DeviceListActivity> list = AppHost.follow(screen.get());
        screen.pause().stop().destroy();
        ListView view = list.get().findViewById(R.id.device_list);
        // Ends as the position of the last row equal to ssid, or -1 when no row matches.
        int position = -1;
        for (int i = 0; i < view.getCount(); i++) {
            position = ssid.equals(view.getItemAtPosition(i)) ? i : position;
        }
        // A null view is passed; only the position and id reach the list's item listener.
        view.performItemClick(null, position, position);
        return list;
    }

    /**
     * The configuration of the network the app enabled last, found by the network id the
     * WifiManager shadow recorded.
     */
    private static WifiConfiguration joined() {
        return shadowOf(wifiManager()).getWifiConfiguration(shadowOf(wifiManager()).getLastEnabledNetwork().first);
    }

    /**
     * First pick asks for a password, refuses an empty one, then saves SSID, password and auth
     * type and joins; a later pick of the saved camera, and of an open one, joins without showing
     * a dialog.
     */
    @Test
    public void deviceListSavesTheDeviceAndItsPasswordAndReconnectsWithoutAsking() {
        AppHost.wifi(true, "HomeNet");
        shadowOf(wifiManager()).setScanResults(Arrays.asList(
                scan(AppHost.CAMERA_SSID, "[WPA2-PSK-CCMP][ESS]"), scan("HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        DeviceListActivity list = pick(AppHost.CAMERA_SSID).get();
        // Two scan results but one row, so the home network is left out of the list.
        assertEquals(1, ((ListView) list.findViewById(R.id.device_list)).getCount());
        // An empty password gives the toast_pwd_empty toast and keeps the list open.
        answer(R.id.edit_password, "");
        assertEquals(list.getString(R.string.toast_pwd_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        ((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        answer(R.id.edit_password, "secret12");
        assertTrue(list.isFinishing());
        assertEquals(AppHost.CAMERA_SSID, prefs().getString("DEVICE_SSID", ""));
        assertEquals("secret12", prefs().getString("DEVICE_PWD", ""));
        assertEquals(3, prefs().getInt("DEVICE_AUTHTYPE", 0));
        // Configured SSIDs carry surrounding quotes, as the Wi-Fi API expects for a plain name.
        assertEquals("\"" + AppHost.CAMERA_SSID + "\"", joined().SSID);

        // Later: the camera is out of the scan, an open camera is in it; the saved one is still listed.
        shadowOf(wifiManager()).setScanResults(Arrays.asList(scan("WIFIAV-HD_0002", "[ESS]")));
        // With the preferences cleared, the password and auth type checked below cannot come from
        // DEVICE_PWD left over from the first pick.
        prefs().edit().clear().commit();
        // Kept so that the checks below can prove that no new dialog opened.
        Dialog asked = ShadowDialog.getLatestDialog();
        list = pick(AppHost.CAMERA_SSID).get();
        // Two rows: the saved camera, though it is absent from the scan, and the open camera that
        // is in it.
        assertEquals(2, ((ListView) list.findViewById(R.id.device_list)).getCount());
        assertTrue(list.isFinishing());
        assertEquals(asked, ShadowDialog.getLatestDialog());
        assertEquals("secret12", prefs().getString("DEVICE_PWD", ""));
        assertEquals(3, prefs().getInt("DEVICE_AUTHTYPE", 0));
        // The key reaches the configuration quoted, as the SSID does.
        assertEquals("\"secret12\"", joined().preSharedKey);

        // The open camera is joined without a password dialog and stored with auth type 1.
        assertTrue(pick("WIFIAV-HD_0002").get().isFinishing());
        assertEquals(asked, ShadowDialog.getLatestDialog());
        assertEquals(1, prefs().getInt("DEVICE_AUTHTYPE", 0));
        assertEquals("\"WIFIAV-HD_0002\"", joined().SSID);
    }

    /**
     * Rows are matched by SSID for password updates, searches and deletes, and by password for
     * SSID updates; a missing row reads as "" and a second delete of one name returns false.
     */
    @Test
    public void sqliteCmdUpdatesSearchesAndDeletesByName() {
        SQLiteCMD db = new SQLiteCMD(AppHost.app());
        db.savaDevice("WIFIAV-HD_0001", "pwd1", 3);
        db.savaDevice("WIFIAV-HD_0002", "pwd2", 2);
        db.updatePwd("WIFIAV-HD_0001", "pwd9");
        // Finds the row by its password "pwd2" and renames it from _0002 to _0003.
        db.updateSsid("pwd2", "WIFIAV-HD_0003");
        assertEquals("pwd9", db.mSearch("DeviceSSID", "WIFIAV-HD_0001", "DevicePwd"));
        // Numeric columns come back as strings.
        assertEquals("2", db.mSearch("DeviceSSID", "WIFIAV-HD_0003", "DeviceAuthType"));
        // An SSID no longer in the table gives an empty string, not null.
        assertEquals("", db.mSearch("DeviceSSID", "WIFIAV-HD_0002", "DevicePwd"));
        // Index 1 is the second row saved, read as SSID then password.
        assertArrayEquals(new String[] { "WIFIAV-HD_0003", "pwd2" }, db.getAllRowsInIndex(1));
        assertTrue(db.deleteRowInDeviceName("WIFIAV-HD_0001"));
        assertFalse(db.deleteRowInDeviceName("WIFIAV-HD_0001"));
        // After the delete one row is left, and column 1 of it is its SSID.
        assertArrayEquals(new String[] { "WIFIAV-HD_0003" }, db.getAllColumnInIndex(1));
    }
}
