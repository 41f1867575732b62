package com.quamemex.screencap;

import static org.robolectric.Shadows.shadowOf;
import static standin.HeadUnit.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quamemex.screencap.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import standin.HeadUnit;
import standin.Screen;
import standin.UploadServer;

/**
 * Starts the app with Robolectric as its Android host: mvn -B -q test -Dtest=AppStart. The
 * launcher opens the settings screen, the head unit stand-in plugs in and runs the link with
 * screen capture for a few seconds, and the session's log goes to the upload server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("video size: " + com.quamemex.screencap.Config.iVideoWidth + "x" + com.quamemex.screencap.Config.iVideoHeight);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        TextView title = settings.findViewById(R.id.tvTitle);
        System.out.println("settings: " + title.getText() + ", "
                + ((TextView) settings.findViewById(R.id.tvVer)).getText());
        // The device's storage, for the log that the app saves once five long presses turn it on.
        new File("/sdcard").mkdirs();
        for (int i = 0; i < 5; i++) {
            title.performLongClick();
        }

        Screen.install("VBR,CBR");
        HeadUnit headUnit = new HeadUnit(4242, true);
        MainActivity main = headUnit.attach(MODEL);
        Intent started = shadowOf(app).getNextStartedService();
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        System.out.println("notification: "
                + shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));

        headUnit.send(START, SESSION_MAIN);
        headUnit.send(CONNECT, SESSION_SCREENCAP);
        headUnit.send(SET_PARAM, SESSION_SCREENCAP, 1280, 720);
        headUnit.send(CAPTURE_START, SESSION_SCREENCAP);
        headUnit.startPinging();
        Screen.allowCapture(main);
        Random random = new Random();
        for (int i = 1; i <= 3; i++) {
            byte[] frame = new byte[5000 * i * i];
            random.nextBytes(frame);
            Screen.show(frame);
            byte[] received = headUnit.frames.poll(5, TimeUnit.SECONDS);
            System.out.println("head unit: frame " + i + " reassembled, " + frame.length + " bytes, "
                    + (Arrays.equals(frame, received) ? "as shown" : "NOT as shown"));
            Thread.sleep(1000);
            HeadUnit.idleFor(1000);
        }
        headUnit.detach();
        System.out.println("detached: linked " + main.getAoaConnState() + ", MainActivity finishing " + main.isFinishing());

        UploadServer server = new UploadServer(443, 1 << 20);
        settings.findViewById(R.id.btnUploadLog).performClick();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        System.out.println("log upload: " + ShadowToast.getTextOfLatestToast()
                + (server.log != null ? ", the server holds " + server.log.length + " bytes of log" : ""));
    }
}
