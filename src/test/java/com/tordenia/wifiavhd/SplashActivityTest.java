package com.tordenia.wifiavhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.bravador.RTSPClient;
import com.service.MessageService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchStoresPreviewModeAndOpensLiveViewWithTheSsid() {
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        AppHost.prepareMessageService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.run(600);

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(splash)
                .getInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", 0));
        assertTrue(splash.isFinishing());
        ActivityController<RTSPClient> live = AppHost.follow(splash);
        assertNotNull(live);
        AppHost.run(200);
        RTSPClient client = live.get();
        assertEquals(AppHost.CAMERA_SSID, ((TextView) client.findViewById(R.id.title_text)).getText().toString());
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(AppHost.app()).getBoundServiceConnections().size());
        live.pause().stop().destroy();
    }

    @Test
    public void listedPhoneModelStoresSpecialPreview() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "HUAWEI MT7-TL10");
        AppHost.wifi(true, AppHost.CAMERA_SSID);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(splash)
                .getInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", 0));
    }

    @Test
    public void wifiOffShowsTheMessageAndStillGoesOn() {
        AppHost.wifi(false, null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.run(600);

        assertEquals(splash.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(RTSPClient.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
