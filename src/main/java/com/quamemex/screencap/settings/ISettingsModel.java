/*
 * Bluetooth state and toggling, plus an asynchronous log upload that reports its result to a view.
 */
package com.quamemex.screencap.settings;

public interface ISettingsModel {
    boolean getBluetoothState();
    void switchBluetooth(boolean bOpen);
    void uploadLogFile(ISettingsView view);
}
