package com.quamemex.screencap.base;

import android.app.Activity;
import android.os.Bundle;

import com.quamemex.screencap.CrashHandler;

/**
 * Registers the activity with CrashHandler for its lifetime, so a crash finishes it.
 */
public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CrashHandler.getInstance().removeActivity(this);
    }
}
