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
import org.robolectric.android.controller.ServiceController;
import com.service.MessageService;

/**
 * Starts the app under Robolectric, which plays the phone (README:  mvn -q test-compile exec:exec@launch).
 * It starts the camera stand-in (its options are the launcher's arguments) and points the app at
 * it; the phone is on the camera's Wi-Fi. Each screen's visible texts are printed and its picture is written to target/screens/.
 * Ends with System.exit: Robolectric leaves non-daemon threads behind.
 */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Result result;
        try (Camera camera = Camera.start(args)) {
            result = new JUnitCore().run(Session.class);
        }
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
            ServiceController<MessageService> service = AppHost.prepareMessageService();
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            Activity current = splash.get();
            show(current, 1);
            AppHost.run(700);
            int screen = 2;
            for (ActivityController<Activity> next = AppHost.follow(current); next != null; next = AppHost.follow(current)) {
                current = next.get();
                if (screen == 2) {
                    service.create(); // the live view started it
                }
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
