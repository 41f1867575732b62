package com.quamemex.screencap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.quamemex.screencap.Utils.Logger;
import com.quamemex.screencap.customview.CustomToast;
import com.quamemex.screencap.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.A2dpHeadset;
import standin.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final File LOG = new File("/sdcard/Drongscreen.log");

    @After
    public void logsOff() {
        Logger.bSaveLog = false;
        LOG.delete();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void largeDisplayGives1280x720() {
        assertEquals(1280, com.quamemex.screencap.Config.iVideoWidth);
        assertEquals(720, com.quamemex.screencap.Config.iVideoHeight);
    }

    @Test
    public void smallDisplayGives800x480() {
        assertEquals(800, com.quamemex.screencap.Config.iVideoWidth);
        assertEquals(480, com.quamemex.screencap.Config.iVideoHeight);
    }

    @Test
    public void mainActivityIsHiddenAndKeptInTheForeground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(1, window.width);
        assertEquals(1, window.height);

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.ntf_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void customToastClosesItselfAfterItsDelay() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CustomToast.makeText(activity, R.string.set_resolution_tips, 5);
        Dialog toast = ShadowDialog.getLatestDialog();
        assertTrue(toast.isShowing());
        assertEquals(activity.getString(R.string.set_resolution_tips),
                ((TextView) toast.findViewById(R.id.custom_toast_text)).getText().toString());
        HeadUnit.idleFor(4900);
        assertTrue(toast.isShowing());
        HeadUnit.idleFor(200);
        assertFalse(toast.isShowing());
    }

    @Test
    public void uncaughtExceptionTurnsLogSavingOnAndFinishesActivities() throws Exception {
        new File("/sdcard").mkdirs();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash for the test"));
        assertTrue(Logger.bSaveLog);
        assertTrue(new String(Files.readAllBytes(LOG.toPath())).contains("IllegalStateException: crash for the test"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothConnectBondsANewDeviceAndConnectsABondedOne() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        A2dpHeadset headset = A2dpHeadset.offer(app, adapter);
        BluetoothManager manager = BluetoothManager.getInstance(app);

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setBondState(BluetoothDevice.BOND_NONE);
        shadow.setCreatedBond(true);
        manager.connect("00:11:22:33:44:55");
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(headset.connected.isEmpty());

        manager.connect("00:11:22:33:44:55");
        assertEquals(1, headset.connected.size());

        // Another device's PIN request goes on to the system's pairing dialog.
        List<Intent> dialog = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialog.add(intent);
            }
        }, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB"))
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dialog.size());

        // After release, a new manager hears the adapter again.
        manager.release(app);
        headset = A2dpHeadset.offer(app, adapter);
        BluetoothManager.getInstance(app).startDiscovery("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, headset.connected.size());
    }
}
