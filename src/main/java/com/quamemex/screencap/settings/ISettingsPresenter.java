/*
 * The same operations as the model, as the settings screen calls them.
 */
package com.quamemex.screencap.settings;

public interface ISettingsPresenter {
    boolean getBluetoothState();
    void switchBluetooth(boolean bOpen);
    void uploadLogFile(ISettingsView view);
}
