/*
 * Runs as a started, unbound service that keeps the app in the foreground. MainActivity starts it
 * from onCreate. Each onStartCommand builds an ongoing notification and passes it to
 * startForeground, and onDestroy removes it. On Android 8.0 and later the notification needs a
 * channel, so one is created before the builder runs; older releases use the support-library
 * builder instead.
 */
package com.quamemex.screencap;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quamemex.screencap.Utils.Logger;

public class ForegroundService extends Service {   
	private static final String TAG = "ForegroundService";
	/**
	 * The id is the same on every start, so repeated start commands update one notification
	 * instead of adding more.
	 */
	private static final int NOTIFICATION_ID = 0x1234;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers can only start the service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private Notification initNotification() {
		Notification notification;
		// Android 8.0+ 要求app自定义Notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one given to the builder below. Recreating an existing
			// channel with the same id is allowed, so this can run on every start.
			String channelId = "default";
			String channelName = "default";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			createNotificationChannel(channelId, channelName, importance);

			Notification.Builder builder = new Notification.Builder(this, channelId)
					.setContentTitle(getResources().getText(R.string.ntf_title))
					.setContentText(getResources().getText(R.string.ntf_content))
					.setSmallIcon(R.drawable.ntf)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					.setOngoing(true);
			notification = builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(getResources().getText(R.string.ntf_title))
					.setContentText(getResources().getText(R.string.ntf_content))
					.setSmallIcon(R.drawable.ic_launcher)
					.setOngoing(true);
			notification = builder.build();
		}
		return notification;
	}

	/**
	 * 创建通知渠道
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId, String channelName, int importance) {
		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		channel.setShowBadge(true);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d("ForegroundService,onStartCommand: ########");
		// 将service设置为前台服务
		startForeground(NOTIFICATION_ID, initNotification());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// true also removes the notification that startForeground posted.
		stopForeground(true);
	}
	
}
