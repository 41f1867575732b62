/*
 * Stand-in for the phone's USB service (a device, not rebuilt): opening the attached accessory
 * gives the head unit stand-in's link, and a permission request is answered as the system does
 * once the user allows it, with the granted broadcast through the app's PendingIntent.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class AccessoryUsbManager extends ShadowUsbManager {
    static ParcelFileDescriptor link;
    public static int permissionRequests;

    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        return link;
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        permissionRequests++;
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
