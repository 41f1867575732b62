/*
 * Passes every settings call unchanged to a SettingsModelImpl that it creates itself, and adds no
 * logic of its own.
 */
package com.quamemex.screencap.settings;

public class SettingPresenterImpl implements ISettingsPresenter{
    /**
     * Created in the constructor and never replaced.
     */
    private ISettingsModel mSettingsModel;

    public SettingPresenterImpl() {
        mSettingsModel = new SettingsModelImpl();
    }

    @Override
    public boolean getBluetoothState() {
        return mSettingsModel.getBluetoothState();
    }

    @Override
    public void switchBluetooth(boolean bOpen) {
        mSettingsModel.switchBluetooth(bOpen);
    }

    @Override
    public void uploadLogFile(ISettingsView view) {
        mSettingsModel.uploadLogFile(view);
    }
}
