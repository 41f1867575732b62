package com.quamemex.screencap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quamemex.screencap.Utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理未捕获的异常：打开日志保存，记录异常堆栈，关闭所有Activity，再交给系统默认的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private final List<Activity> mActivities = new ArrayList<>();

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs this handler as the default one and restores the log switch that SettingsActivity
	 * saves under "OpenLog".
	 */
	public void init(Context context) {
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		Logger.bSaveLog = UserConfig.getUserConfig(context, "OpenLog", false);
	}

	public void addActivity(Activity activity) {
		synchronized (mActivities) {
			mActivities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (mActivities) {
			mActivities.remove(activity);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.startSaveLogs();
		Logger.e(TAG, "uncaughtException in " + thread + "\n" + Log.getStackTraceString(ex));
		synchronized (mActivities) {
			for (Activity activity : new ArrayList<>(mActivities)) {
				activity.finish();
			}
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
