/*
 * Runs once at process start. It logs device info, initialises CrashHandler, then copies the
 * default display's width, height and density into Config and picks the video size from them.
 * Memory-trim callbacks are only logged, with the level and, for some levels, the available
 * memory.
 */
package com.quamemex.screencap;

import android.app.Application;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.quamemex.screencap.Utils.Logger;
import com.quamemex.screencap.Utils.Util;

/**
 * 处理错误日志保存，并根据屏幕尺寸设置视频分辨率
 */
public class MyApplication extends Application {   
	private final static String TAG = "MyApplication";

	@Override  
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG + "," + "onCreate !!!" + " PID: " + android.os.Process.myPid());
        
        Util.printDeviceInfos(getApplicationContext());//打印手机机型信息
        
        CrashHandler.getInstance().init(getApplicationContext());
        
        init();
    }

	private void init() {
		WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
		Config.iScreenWidth = displayMetrics.widthPixels;
		Config.iScreenHeight = displayMetrics.heightPixels;
		Config.iScreenDensity = displayMetrics.densityDpi;

		// Both sides at least 1000, or both at least 700, give 1280x720; anything smaller gives
		// 800x480. Example: a 720x1280 display passes the 700 test and gets 1280x720, while a
		// 480x800 display gets 800x480.
		if (Config.iScreenWidth >= 1000 && Config.iScreenHeight >= 1000) {
			Config.iVideoWidth = 1280;
			Config.iVideoHeight = 720;
		} else if (Config.iScreenWidth >= 700 && Config.iScreenHeight >= 700) {
			Config.iVideoWidth = 1280;
			Config.iVideoHeight = 720;
		} else {
			Config.iVideoWidth = 800;
			Config.iVideoHeight = 480;
		}
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d(TAG + "," + "onLowMemory !!!");

    }
    
    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);
        Logger.d(TAG + "," + "onTrimMemory: level = " + level + " " + Util.getAvailMemory(getApplicationContext()));
        // Every branch only logs; no level frees any memory here.
        switch(level){
        case TRIM_MEMORY_UI_HIDDEN:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_UI_HIDDEN");
            break;
        case TRIM_MEMORY_RUNNING_MODERATE:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_RUNNING_MODERATE");
            break;
        case TRIM_MEMORY_RUNNING_LOW:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_RUNNING_LOW");
            break;
        case TRIM_MEMORY_RUNNING_CRITICAL:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_RUNNING_CRITICAL" + ": " + Util.getAvailMemory(getApplicationContext()));
            break;
        case TRIM_MEMORY_BACKGROUND:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_BACKGROUND");
            break;
        case TRIM_MEMORY_MODERATE:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_MODERATE");
            break;
        case TRIM_MEMORY_COMPLETE:
        	Logger.i(TAG, "onTrimMemory() level=TRIM_MEMORY_COMPLETE" + ": " + Util.getAvailMemory(getApplicationContext()));
            break;
        }
    }
    
    
}
