/*
 * Keeps the phone connected over the A2DP audio profile to one target device, whose address is
 * held in mTargetBtAddr. Control enters through connect(String) or startDiscovery and then moves
 * through system broadcasts handled by the registered receiver: discovery finds the device,
 * bonding is started or awaited, and once the device is bonded the profile proxy's connect method
 * is called by reflection. A disconnect of the target schedules a reconnect. Bond and connection
 * events from other devices set isOtherDevConnect, which holds back both that reconnect and
 * pairing handling. The proxy arrives asynchronously, so a connect request made before it is bound
 * only records the address, and the request is replayed when the proxy connects or the adapter
 * turns on.
 */
package com.quamemex.screencap;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quamemex.screencap.Utils.Logger;

import java.lang.reflect.Method;

/**
 * One shared instance per process, built by getInstance. Its constructor registers the receiver
 * and enables the adapter. release unregisters the receiver, closes the proxy and clears the
 * instance, so the next getInstance builds a fresh one.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    /**
     * Null when the hardware has no Bluetooth adapter; in that case the constructor skips both
     * enabling the adapter and setting up the proxy.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until onServiceConnected delivers the A2DP proxy. connect(String),
     * connect(BluetoothDevice) and disconnect each check it and do nothing while it is null.
     */
    private BluetoothA2dp mBluetoothA2dp;
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BluetoothManager instance = null;
    /**
     * An empty value means there is no target, which the state and service callbacks test with
     * TextUtils.isEmpty. The callbacks match it against device addresses with case-sensitive
     * equals; connect(String) stores it upper-cased, and startDiscovery stores it exactly as
     * passed.
     */
    private String mTargetBtAddr = "";

    /**
     * Routes each Bluetooth broadcast to its on... handler; actions that have no case fall to the
     * empty default.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG + ",onReceive: " + "action = " + action);
            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND: {
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        onBluetoothDeviceFound(btDevice);
                        break;
                    }

                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                        // If the bond-state extra is missing, the default BOND_NONE makes
                        // onBondStateChanged start bonding again for the target.
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        onBondStateChanged(state, device);
                        break;
                    }

                    case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                        // The whole pairing branch is skipped while isOtherDevConnect shows
                        // another device bonding, bonded or connected.
                        if (!isOtherDevConnect) {
                            // If the variant extra is missing, the default BluetoothDevice.ERROR
                            // is not PIN, so the request takes the else branch.
                            int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                            Logger.e(TAG + ",onReceive: " + "" + pairingVariant(type));
                            if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // Another device's PIN request goes on to the system's dialog.
                                if (device.getAddress().equals(mTargetBtAddr)) {
                                    // abortBroadcast stops lower-priority receivers from getting
                                    // this ordered broadcast; register sets priority 1000 so this
                                    // receiver runs ahead of them.
                                    abortBroadcast();
                                }
                                onPairing(device);
                            } else {
                                // Every non-PIN variant, from any device, is stopped here and
                                // replaced by an activity launch that carries the same device with
                                // the variant set to passkey confirmation. FLAG_ACTIVITY_NEW_TASK
                                // is required because a receiver's context is not an activity.
                                abortBroadcast();
                                Intent mIntent = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
                                mIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, (Parcelable) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                                mIntent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mIntent);
                            }
                        }
                        break;
                    }

                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        onBluetoothStateChanged(state);
                        break;
                    }

                    case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: {
                        // The -1 default matches no profile state, so onConnectionStateChanged
                        // handles it like any state other than a disconnect.
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        onConnectionStateChanged(state, mDevice);
                        break;
                    }

                    case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        onPlayingStateChanged(state);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    };

    /**
     * True while the latest bond or connection event from a device other than the target reported
     * anything but BOND_NONE or STATE_DISCONNECTED. Both callbacks write it, so whichever event
     * came last decides its value.
     */
    private boolean isOtherDevConnect = false;

    /**
     * Only the target's PIN request is answered, with a fixed PIN passed through setPinCode. The
     * device's runtime class is passed in so getDeclaredMethod searches it. Requests from other
     * devices are only logged.
     */
    private void onPairing(final BluetoothDevice device) {
        Logger.e(TAG + ",onPairing: " + device.getName() + " " + device.getAddress());
        if (device.getAddress().equals(mTargetBtAddr)) {
            boolean ret = setPinCode(device.getClass(), device, "0000".getBytes());
            Logger.d(TAG + ",onPairing: "+ "ret = " +ret);
        }
    }

    /**
     * When the adapter reaches STATE_ON, for example after the constructor's enable call, a
     * pending target is connected again; every other state is only logged.
     */
    private void onBluetoothStateChanged(int state) {
        Logger.d(TAG + ",onBluetoothStateChanged: " +"state = " + state);
        if (state == BluetoothAdapter.STATE_ON && !TextUtils.isEmpty(mTargetBtAddr)) {
            connect(mTargetBtAddr);
        }
    }

    /**
     * For the target, BOND_BONDED leads straight to the profile connect, BOND_NONE (a bond removed
     * or failed) starts bonding again, and BOND_BONDING is only logged. For any other device,
     * every state except BOND_NONE marks another device as active.
     */
    private void onBondStateChanged(final int state, final BluetoothDevice device) {
        Logger.d(TAG + ",onBondStateChanged: " + device.getName() + " " + device.getAddress() + ", state=" + getBluetoothBondState(state));
        if (device.getAddress().equals(mTargetBtAddr)) {
            if (state == BluetoothDevice.BOND_BONDED) {
                connect(device);
            } else if (state == BluetoothDevice.BOND_NONE) {
                device.createBond();
            }
        } else {
            if (state == BluetoothDevice.BOND_NONE) {
                isOtherDevConnect = false;
            } else {
                isOtherDevConnect = true;
            }
        }
    }

    /**
     * Discovery is cancelled as soon as the target is seen. An already bonded target is connected
     * at once; otherwise bonding starts, and the connect follows when onBondStateChanged receives
     * BOND_BONDED.
     */
    private void onBluetoothDeviceFound(final BluetoothDevice device) {
        Logger.d(TAG + ",onBluetoothDeviceFound: " + device.getName() + " " + device.getAddress() + " " + getBluetoothType(device.getType()) + " " + device.getBondState());
        if (mTargetBtAddr.equals(device.getAddress())) {
            mBluetoothAdapter.cancelDiscovery();
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                connect(device);
            } else {
                device.createBond();
            }
        }
    }

    /**
     * For the target, a disconnect schedules a retry after 3000 ms and any other state clears
     * isOtherDevConnect. For other devices, a disconnect clears the flag and any other state sets
     * it.
     */
    private void onConnectionStateChanged(int state, final BluetoothDevice device) {
        Logger.d(TAG + ",onConnectionStateChanged: " + getConnectionState(state) + " " + device.getName() + " " + device.getAddress());
        if (device.getAddress().equals(mTargetBtAddr)) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // reconnect after a delay unless another device has taken over
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The flag is read when the delay ends rather than when the disconnect
                        // arrives, so another device that connects during the 3000 ms cancels the
                        // retry.
                        if (!isOtherDevConnect) {
                            connect(device);
                        }
                    }
                }, 3000);
            } else {
                isOtherDevConnect = false;
            }
        } else {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                isOtherDevConnect = false;
            } else {
                isOtherDevConnect = true;
            }
        }
    }

    private void onPlayingStateChanged(int state) {
        if (state == BluetoothA2dp.STATE_PLAYING) {
            Logger.d(TAG + ",onPlayingStateChanged: " +"STATE_PLAYING");
        } else if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
            Logger.d(TAG + ",onPlayingStateChanged: " + "STATE_NOT_PLAYING");
        }
    }

    /**
     * enable() returns before the adapter is on, and the later STATE_ON broadcast reaches the
     * receiver registered first. getProfileProxy also answers later, through the listener.
     */
    private BluetoothManager(Context context){
        register(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener(){
                public void onServiceDisconnected(int profile){
                }

                // Profiles other than A2DP are ignored. Any target set before the proxy was bound
                // is connected here. onServiceDisconnected leaves mBluetoothA2dp unchanged.
                public void onServiceConnected(int profile, BluetoothProfile proxy ){
                    if ( profile == BluetoothProfile.A2DP ){
                        mBluetoothA2dp = (BluetoothA2dp) proxy;
                        Logger.d(TAG + ",onServiceConnected: " + "mBluetoothA2dp = " +mBluetoothA2dp);
                        if (!TextUtils.isEmpty(mTargetBtAddr)) {
                            connect(mTargetBtAddr);
                        }
                    }
                }
            } , BluetoothProfile.A2DP);
        }
    }

    /**
     * The outer check avoids the lock once the instance exists, and the inner check stops two
     * racing threads from both constructing it. Only the first caller's context is used, to
     * register the receiver and bind the proxy; later contexts are ignored.
     */
    public static BluetoothManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BluetoothManager.class) {
                if (instance == null) {
                    instance = new BluetoothManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Results arrive as ACTION_FOUND broadcasts in onBluetoothDeviceFound. If a scan is already
     * running it continues and reports the new target too.
     */
    public void startDiscovery(String targetBtAddr) {
        mTargetBtAddr = targetBtAddr;
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * unregisterReceiver throws if the receiver was not registered with the given context, so this
     * must get the same context that was passed to the first getInstance.
     */
    public void release(Context context) {
        unregister(context);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
        instance = null;
    }

    /**
     * setPriority applies to the whole filter whatever the call order; 1000 places this receiver
     * ahead of lower-priority receivers of ordered broadcasts such as the pairing request.
     */
    private void register(Context context) {
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.setPriority(1000);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        context.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregister(Context context) {
        context.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * getDeclaredMethod finds only methods declared on btClass itself. Any lookup or call failure
     * is logged and returns false, and onPairing only logs the result.
     */
    private boolean setPinCode(Class btClass, BluetoothDevice btDevice, byte[] pinCode) {
        boolean result = false;
        try {
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            result = (boolean) setPinMethod.invoke(btDevice, pinCode);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG + "setPinCode: " + "\n" + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Reflective call with no result; any failure is printed and then ignored.
     */
    public void setPairingConfirmation(Class<?> cl, BluetoothDevice device, boolean isConfirm) {
        try {
            Method setPairingConfirmation = cl.getDeclaredMethod("setPairingConfirmation", boolean.class);
            setPairingConfirmation.invoke(device, isConfirm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included; returns false on any failure.
     */
    public boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) {
        boolean result = false;
        try {
            Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
            result = (boolean) cancelPairingUserInputMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The upper-cased address becomes the target even when the proxy is not bound yet.
     * getRemoteDevice throws IllegalArgumentException for an invalid address.
     */
    public void connect(String mac) {
        mac = mac.toUpperCase();
        Logger.d(TAG + ",connect: " +mac + " "  + mBluetoothA2dp);
        mTargetBtAddr = mac;
        if (mBluetoothA2dp != null) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            Logger.d(TAG + ",connect: " + device);
            if (device != null) {
                int state = device.getBondState();
                Logger.d(TAG + ",connect: " + getBluetoothBondState(state));
                if (state == BluetoothDevice.BOND_BONDED) {
                    connect(device);
                } else {
                    // The return value of createBond is ignored; the connect comes later, from
                    // onBondStateChanged on BOND_BONDED.
                    device.createBond();
                }
            }
        }
    }

    /**
     * Looks up connect on the proxy's runtime class and makes it accessible. Any exception is
     * logged and swallowed, so a refused call changes no state here.
     */
    private void connect(BluetoothDevice device) {
        if (mBluetoothA2dp != null) {
            try {
                Method connect = mBluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                connect.setAccessible(true);
                connect.invoke(mBluetoothA2dp, device);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG + "connect: " + "\n" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Same reflective pattern as connect(BluetoothDevice), but it calls disconnect.
     */
    private void disconnect(BluetoothDevice device) {
        if (mBluetoothA2dp != null) {
            try {
                Method disconnect = mBluetoothA2dp.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                disconnect.setAccessible(true);
                disconnect.invoke(mBluetoothA2dp, device);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG + "disconnect: " + "\n" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Log label; an unknown value is shown as its raw number after the label.
     */
    private String getBluetoothBondState(int state){
        switch(state){
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            default:
                return "BOND_UNKNOWN:" + state;
        }
    }

    /**
     * Log label; an unmatched type code is shown with its raw number.
     */
    private String getBluetoothType(int type){
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            return "DEVICE_TYPE_CLASSIC";
        } else if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            return "DEVICE_TYPE_LE";
        } else if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            return "DEVICE_TYPE_DUAL";
        } else {
            return "DEVICE_TYPE_UNKNOWN:" + type;
        }
    }

    /**
     * Log label; an unmatched state is shown with its raw number.
     */
    private String getConnectionState(int state){
        switch(state){
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_UNKNOWN:" + state;
        }
    }

    /**
     * Codes with no case return "UNKNOWN: " followed by the number.
     */
    private String pairingVariant(int variant) {
        switch (variant) {
            case 1:
                return "PAIRING_VARIANT_PASSKEY";
            case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                return "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
            case 3:
                return "PAIRING_VARIANT_CONSENT";
            case 4:
                return "PAIRING_VARIANT_DISPLAY_PASSKEY";
            case BluetoothDevice.PAIRING_VARIANT_PIN:
                return "PAIRING_VARIANT_PIN";
            case 5:
                return "PAIRING_VARIANT_DISPLAY_PIN";
            case 6:
                return "PAIRING_VARIANT_OOB_CONSENT";
            case 7:
                return "PAIRING_VARIANT_PIN_16_DIGITS";
            default:
                return "UNKNOWN: " + variant;
        }
    }
}
