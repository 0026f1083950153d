package com.tordenia.wifiavhd;

import android.app.Activity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, which plays the phone (README:  mvn -q test-compile exec:exec@launch).
 * The phone is on the camera's Wi-Fi; device.host and device.port point MessageService at this
 * machine. Each screen's visible texts are printed and its picture is written to target/screens/.
 * Ends with System.exit: Robolectric leaves non-daemon threads behind.
 */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) {
        System.setProperty("device.host", System.getProperty("device.host", "127.0.0.1"));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part for one start of the app. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void start() throws Exception {
            AppHost.wifi(true, AppHost.CAMERA_SSID);
            AppHost.bindMessageService();
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            Activity current = splash.get();
            show(current, 1);
            AppHost.run(700);
            int screen = 2;
            for (ActivityController<Activity> next = AppHost.follow(current); next != null; next = AppHost.follow(current)) {
                current = next.get();
                AppHost.run(5000);
                show(current, screen++);
            }
        }

        private static void show(Activity activity, int index) throws Exception {
            String name = index + "-" + activity.getClass().getSimpleName();
            List<String> texts = AppHost.visibleTexts(activity);
            System.out.println("screen " + name + ": " + texts);
            System.out.println("  picture " + AppHost.screenshot(activity, name));
        }
    }
}
