/*
 * Stand-in for the phone's Bluetooth A2DP profile service (part of the system, not rebuilt): the
 * proxy that getProfileProxy hands the app, which remembers the devices it was asked to connect.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothA2dp.class)
public class A2dpHeadset extends ShadowBluetoothA2dp {
    public final List<BluetoothDevice> connected = new ArrayList<>();

    /** Makes the adapter hand out an A2DP proxy, and returns its stand-in. */
    public static A2dpHeadset offer(Context context, BluetoothAdapter adapter) {
        BluetoothA2dp proxy = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
        return Shadow.extract(proxy);
    }

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        connected.add(device);
        return true;
    }
}
