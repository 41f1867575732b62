/*
 * Receives the upload result code: 0 for success, anything else for an error.
 */
package com.quamemex.screencap.settings;

public interface ISettingsView {
    void onUploadLogFileFinish(int result);
}
