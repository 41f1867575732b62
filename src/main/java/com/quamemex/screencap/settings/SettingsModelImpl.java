/*
 * Backs the settings screen with the device's default Bluetooth adapter and an HTTP log upload.
 * The upload sends the saved log file with device details as a multipart form through OkHttp,
 * asynchronously. Each path ends in one onUploadLogFileFinish call on the given view: the server's
 * error code from the JSON reply, 404 when the file is missing, or 255 for transport, body or
 * parse failures. The 404 is reported on the caller's thread; the other results come from OkHttp's
 * callback thread.
 */
package com.quamemex.screencap.settings;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Log;

import com.quamemex.screencap.Utils.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.annotations.EverythingIsNonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsModelImpl implements ISettingsModel {
    private static final String TAG = "SettingsModelImpl";
    /**
     * Null when the device has no Bluetooth adapter; the methods then report Bluetooth as off and
     * switch nothing.
     */
    private BluetoothAdapter mBluetooth = null;

    public SettingsModelImpl() {
        mBluetooth = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean getBluetoothState() {
        boolean ret = false;
        // With no adapter, Bluetooth reads as off.
        if (mBluetooth == null) {
            Logger.d(TAG + ", getBluetoothState: mBluetooth == null");
        } else if (mBluetooth.isEnabled()) {
            Logger.d(TAG + ", getBluetoothState: true");
            ret = true;
        } else {
            Logger.d(TAG + ", getBluetoothState: false");
        }

        return ret;
    }

    @Override
    public void switchBluetooth(boolean bOpen) {
        if (mBluetooth != null) {
            if (!bOpen) {
                // disable and enable only start the change; the final state is announced by the
                // ACTION_STATE_CHANGED broadcast.
                mBluetooth.disable();
            } else {
                mBluetooth.enable();
            }
        }
    }

    @Override
    public void uploadLogFile(final ISettingsView view) {
        String url = "https://upload.example/autoplaybox/upload_log.php";

        final File file = new File("/sdcard/Drongscreen.log");
        // A missing log is reported as 404 at once and no request is sent.
        if (!file.exists()) {
            view.onUploadLogFileFinish(404);
            return;
        }

        // OkHttp reads the file contents when the request body is written, not at this point.
        final RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), file);
        // The form fields describe the device and the app build, and the log travels as a file
        // part.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("manufacturer", Build.MANUFACTURER)
                .addFormDataPart("platform", Build.PRODUCT)
                .addFormDataPart("model", Build.MODEL)
                .addFormDataPart("appVersion", "2020.07.17.0951")
                .addFormDataPart("android", Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")")
                .addFormDataPart("log_file", "DrongScreen.log", body)
                .build();

        Request request = new Request.Builder()
                .header("Authorization", "Client-ID ...")
                .url(url)
                .post(requestBody)
                .build();
        // A new client is made for each upload. enqueue returns at once, and the callback runs on
        // an OkHttp background thread.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG+",onFailure: \n" + Log.getStackTraceString(e));
                        // A connection or I/O failure before any response is reported as 255.
                        view.onUploadLogFileFinish(255);
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(Call call, Response response) {
                        try {
                            // The body is parsed for any HTTP status, so the view receives the
                            // server's error code even on a non-2xx reply.
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                // The local log is deleted only once the server has taken it.
                                if (responseParse(view, responseBody.string()) == 0 && response.isSuccessful())
                                    file.delete();
                            } else {
                                // A response without a body counts as failure 255.
                                view.onUploadLogFileFinish(255);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            view.onUploadLogFileFinish(255);
                        }
                    }
                });
    }

    /**
     * Returns the same error value it reports to the view. If the reply contains a dollar sign,
     * only the text between the first and second one is parsed: abc${"error":3} parses
     * {"error":3}, then reports and returns 3.
     */
    private int responseParse(ISettingsView view, String response) {
        String jsonData = response;
        String[] res = response.split("\\$");
        if (res.length >= 2) {
            jsonData = res[1];
        }

        try {
            JSONObject jObject = new JSONObject(jsonData);
            int iError = jObject.getInt("error");
            view.onUploadLogFileFinish(iError);
            return iError;
        } catch (JSONException e) {
            e.printStackTrace();
            view.onUploadLogFileFinish(255);
            return 255;
        }
    }
}
