package com.quamemex.screencap.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Switch;

import com.quamemex.screencap.R;
import com.quamemex.screencap.UserConfig;
import com.quamemex.screencap.Utils.Logger;
import com.quamemex.screencap.customview.CustomToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.HeadUnit;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final File LOG = new File("/sdcard/Drongscreen.log");
    private SettingsActivity activity;

    @Before
    public void setUp() {
        BluetoothAdapter.getDefaultAdapter().enable();
        activity = open();
    }

    @After
    public void tearDown() {
        Logger.bSaveLog = false;
        LOG.delete();
    }

    /** A new SettingsActivity as after a restart of the app: UserConfig's memory is gone, its preferences stay. */
    private static SettingsActivity open() {
        ReflectionHelpers.setStaticField(UserConfig.class, "iResolution", 1);
        ReflectionHelpers.setStaticField(UserConfig.class, "iFrameRate", 1);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private Button choice(int layout, int index) {
        return (Button) ((GridLayout) activity.findViewById(layout)).getChildAt(index);
    }

    private String label(int checkBox) {
        return ((CheckBox) activity.findViewById(checkBox)).getText().toString();
    }

    @Test
    public void bluetoothSwitchFollowsAndSetsTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Switch bluetooth = activity.findViewById(R.id.switchBluetooth);
        assertTrue(bluetooth.isChecked());

        bluetooth.setChecked(false);
        assertFalse(adapter.isEnabled());

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bluetooth.isChecked());
    }

    @Test
    public void choicesAreSavedUnderTheirOwnKeysAndShownAgain() throws Exception {
        choice(R.id.resolution_select_layout, 0).performClick();
        choice(R.id.frame_rate_select_layout, 2).performClick();
        assertEquals(Color.WHITE, choice(R.id.resolution_select_layout, 0).getCurrentTextColor());
        assertEquals(Color.parseColor("#737373"), choice(R.id.resolution_select_layout, 1).getCurrentTextColor());
        assertEquals("800x480", label(R.id.cbResolution));
        assertNull(ShadowDialog.getLatestDialog());

        activity = open();
        assertEquals("800x480", label(R.id.cbResolution));
        assertEquals("60fps", label(R.id.cbFrameRate));
        assertEquals(Color.WHITE, choice(R.id.frame_rate_select_layout, 2).getCurrentTextColor());

        // While linked, a choice shows the tip.
        HeadUnit headUnit = new HeadUnit(4242, false);
        headUnit.attach(HeadUnit.MODEL);
        activity = open();
        choice(R.id.resolution_select_layout, 1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomToast);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        headUnit.detach();
    }

    @Test
    public void titleLongPressesTurnLoggingOnAndATapTurnsItOff() {
        View title = activity.findViewById(R.id.tvTitle);
        View upload = activity.findViewById(R.id.btnUploadLog);
        for (int i = 0; i < 4; i++) {
            title.performLongClick();
        }
        assertEquals(View.GONE, upload.getVisibility());
        title.performLongClick();
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertTrue(UserConfig.getUserConfig(activity, "OpenLog", false));

        title.performClick();
        assertEquals(View.GONE, upload.getVisibility());
        assertFalse(UserConfig.getUserConfig(activity, "OpenLog", true));
    }

    /** Clicks upload and waits for the toast that the answer gives. */
    private String upload() throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(R.id.btnUploadLog).performClick();
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logUploadToastsTheServersAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String failed = context.getString(R.string.upload_failed);
        LOG.delete();
        assertEquals(failed + "(404)", upload());

        new File("/sdcard").mkdirs();
        byte[] log = "a line of log\n".getBytes();
        Files.write(LOG.toPath(), log);
        UploadServer server = new UploadServer(443, 1000);
        try {
            assertEquals(context.getString(R.string.upload_success), upload());
            assertArrayEquals(log, server.log);
            assertFalse(LOG.exists());

            // A log that the server refuses is kept.
            Files.write(LOG.toPath(), new byte[2000]);
            assertEquals(failed + "(1)", upload());
            assertTrue(LOG.exists());
        } finally {
            server.stop();
        }

        assertEquals(failed + "(255)", upload());
    }
}
