/*
 * Drives an Android open-accessory link from a one-pixel window at the top-left corner. On each
 * resume or accessory attach it posts reqest_permission after 100 ms. That call asks for
 * permission for a single matching accessory. The granted broadcast opens the accessory's
 * descriptor and hands it to a new ScreencapManager. Detaching stops the manager, closes the
 * descriptor and finishes the activity. It also requests screen-capture consent on demand and
 * exposes the resulting MediaProjection through projectionObject, guarded by the activity's own
 * lock.
 */
package com.quamemex.screencap;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.quamemex.screencap.Utils.Define;
import com.quamemex.screencap.Utils.Logger;
import com.quamemex.screencap.Utils.Util;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private static final String TAG = "ScreenCap_MainActivity";
	
	/**
	 * An accessory is accepted only when its manufacturer, model and version equal these three
	 * strings exactly.
	 */
	private static final String MENUFACTURER = "Example Devices";
	private static final String MODEL = "screencap";
	private static final String VERSION = "1.0";
	/**
	 * Custom action for the permission answer; mPermissionIntent broadcasts it and usbReceiver
	 * handles it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.quamemex.screencap.USB_PERMISSION";

	/**
	 * Opened in start_ScreencapManager, then closed and set back to null in stop_ScreencapManager.
	 */
	private ParcelFileDescriptor fd = null;
	private UsbAccessory accessory = null;

	/**
	 * Non-null once a link has been started; getAoaConnState, reqest_permission and onDestroy all
	 * branch on it.
	 */
	private ScreencapManager scm = null;

	private UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;
	/**
	 * Stored permission-granted broadcast; its EXTRA_ACCESSORY names the accessory to open.
	 */
	private Intent usbintent;

	private MediaProjectionManager mMediaProjectionManager = null;//请求屏幕截屏管理者
	private MediaProjection mMediaProjection = null;//屏幕截屏授权管理者

	/**
	 * Set in onCreate; getActivity returns the most recently created instance.
	 */
	private static MainActivity inst;

	/**
	 * 获得当前MainActivity的实例
	 */
	public static MainActivity getActivity() {
		return inst;
	}

	/**
	 * 请求屏幕录制权限的Handler
	 */
	private Handler requestScreenCapturePermission_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This message is posted with a 100 ms delay by requestScreenCapPermission; the user's
			// answer comes back in onActivityResult under REQUEST_MEDIA_PROJECTION.
			if (msg.what == MSG_REQUEST_MEDIA_PROJECTION) {
				startActivityForResult(
						mMediaProjectionManager.createScreenCaptureIntent(),
						REQUEST_MEDIA_PROJECTION);
			}
		}
	};

	/**
	 * 请求USB权限的Runnable
	 */
	private Runnable requestUSBPermission_Runnable = null;

	/**
	 * 请求USB权限的Handler
	 */
	private Handler requestUSBPermission_Handler = new Handler();

	private static final int REQUEST_MEDIA_PROJECTION = 1;
	private static final int REQUEST_CODE_PERMISSIONS = 1000;//动态权限请求码
	private static final int MSG_REQUEST_MEDIA_PROJECTION = 20;

	/**
	 * Reset to DEFAULT on each request, then set to OK or CANCELED in onActivityResult; it is
	 * public so other classes can read the outcome.
	 */
	public int mRequestMediaProjResult = Define.REQUEST_STATE_DEFAULT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashHandler.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		Logger.e(TAG,"onCreate!!!");
		inst = this;

		/**
		 * 隐藏ScreenCap界面
		 */
		Window mWindow = getWindow();
		// set attributes
		mWindow.setGravity(Gravity.LEFT | Gravity.TOP);
		// A 1x1 window at the top-left keeps the activity running while it is practically
		// invisible.
		WindowManager.LayoutParams attrParams = mWindow.getAttributes();
		attrParams.x = 0;
		attrParams.y = 0;
		attrParams.height = 1;
		attrParams.width = 1;
		mWindow.setAttributes(attrParams);
		// set flag
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// NOT_TOUCH_MODAL passes touches outside the window to what lies beneath.
		// WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE, which onTouchEvent uses to send the
		// task to the back.
		mWindow.setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		// Zero dim, so nothing behind the window is darkened.
		mWindow.setDimAmount(0.0f);

		/**
		 * 广播接收---监听usb插入和拨出广播
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// Registered here and unregistered in onDestroy.
		registerReceiver(usbReceiver, filter);

		// The permission answer comes back as an ACTION_USB_PERMISSION broadcast to usbReceiver.
		mPermissionIntent = PendingIntent.getBroadcast(
				this, 
				0, 
				new Intent(ACTION_USB_PERMISSION), 
				0);

		this.mMediaProjectionManager = (MediaProjectionManager) this
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);//请求屏幕截屏的管理者

		/**
		 * App开启先开启Screencap
		 */
		start_Screencap();
		
		startService(new Intent(this, ForegroundService.class));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MEDIA_PROJECTION) {
			Logger.e(TAG,"onActivityResult!!! requestScreenCapture" + "Permission" + "," + "resultCode="
					+ resultCode + " data=" + data);
			// Both checks are needed because getMediaProjection takes the consent Intent along
			// with the result code.
			if (resultCode == RESULT_OK && data != null) {
				mRequestMediaProjResult = Define.REQUEST_STATE_OK;
				// Written under the same lock that projectionObject reads it with.
				synchronized (this) {
					mMediaProjection = this.mMediaProjectionManager.getMediaProjection(resultCode, data);//获取授权对象
				}
			} else {
				mRequestMediaProjResult = Define.REQUEST_STATE_CANCELED;
				if (resultCode == RESULT_CANCELED)
					Logger.e(TAG, "onActivityResult!!! resultCode=" + resultCode);
			}
		}
	}

	/**
	 * 请求屏幕录制权限
	 */
	public void requestScreenCapPermission() {
		// Clearing the projection and the state first means readers see DEFAULT and null until the
		// new answer arrives.
		mMediaProjection = null;
		mRequestMediaProjResult = Define.REQUEST_STATE_DEFAULT;
		if (this.requestScreenCapturePermission_Handler != null) {
			Logger.e(TAG + "," + "requestScreenCapPermission");
			// Removing any pending message first means several calls within 100 ms open only one
			// consent dialog.
			this.requestScreenCapturePermission_Handler
					.removeMessages(MSG_REQUEST_MEDIA_PROJECTION);
			this.requestScreenCapturePermission_Handler
					.sendEmptyMessageDelayed(MSG_REQUEST_MEDIA_PROJECTION, 100);
		}
	}

	/**
	 * Only acts on API 23 and later. If WRITE_EXTERNAL_STORAGE is already held, it logs device
	 * info and sets up the USB runnable. Otherwise it asks for the permission, and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void requestPermission(){
		//版本判断。当手机系统大于 23 时，才有必要去判断权限是否获取
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			//创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
			List<String> permissionList = new ArrayList<>();

			//逐个判断是否缺少权限
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}else {
				Util.printDeviceInfos(getApplicationContext());//打印手机机型信息
				start_Screencap();
			}

			//申请权限
			if(permissionList.size() > 0 ){
				//有权限没有通过，被拒绝或者第一次申请
				String[] permissions = permissionList.toArray(new String[permissionList.size()]);
				ActivityCompat.requestPermissions(
						this, 
						permissions, 
						REQUEST_CODE_PERMISSIONS);

			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == REQUEST_CODE_PERMISSIONS){
			// bRequest becomes true only when storage was denied but the rationale may still be
			// shown, and then the request is repeated. A grant or a permanent denial both lead to
			// starting screencap.
			boolean bRequest = false;
			for(int i = 0; i < grantResults.length; i++){
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
					boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
					if(showRequestPermission){
						if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							bRequest = true;
						}
					}
					else {
						if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							/**
							 * 权限已被拒绝而且不再询问时，一般可以有引导用户去设置里面去开启
							 */
						}
					}
				}
			}

			if(!bRequest){
				Util.printDeviceInfos(getApplicationContext());//打印手机机型信息
				start_Screencap();
			}
			else {
				requestPermission();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void requestStoragePermission() {
	}

	/**
	 * True while the accessory link runs.
	 */
	public boolean getAoaConnState() {
		return scm != null;
	}

	/**
	 * Null until consent is granted, and again after a new request or a detach.
	 */
	public Object projectionObject() {
		synchronized (this) {
			return mMediaProjection;
		}
	}

	/**
	 * Does nothing while a manager exists. With no recorded accessory, it acts only when exactly
	 * one accessory is attached and its three identity strings match; then it asks for permission,
	 * and zero or several accessories are ignored. With an accessory already recorded, it goes
	 * straight to start_ScreencapManager.
	 */
	private void reqest_permission() {
		if (scm == null) {
			if (accessory == null) {
				mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				UsbAccessory[] accessoryList = mUsbManager.getAccessoryList();//usb配件列表
				if (accessoryList != null && accessoryList.length == 1) {//only one UsbAccessory expected
					UsbAccessory thisAccessory = accessoryList[0];//一般插入Usb都只有一个配件---线缆+手机
					if (!thisAccessory.getManufacturer().equals(MENUFACTURER)
							|| !thisAccessory.getModel().equals(MODEL)
							|| !thisAccessory.getVersion().equals(VERSION)) {
					}
					else {
						mUsbManager.requestPermission(thisAccessory, mPermissionIntent);//请求USB权限，结果以广播返回
						Logger.d(TAG + "," + "reqest_permission !!" + "" + accessoryList);
					}
				}
			}
			else {
				start_ScreencapManager();
			}
		}
	}

	/**
	 * Only creates the runnable. onResume and the attach broadcast post it after 100 ms, so the
	 * first USB check runs once the activity has resumed.
	 */
	private void start_Screencap() {
		this.requestUSBPermission_Runnable = new Runnable() {
			@Override
			public void run() {
				reqest_permission();
			}
		};
	}

	/**
	 * The manager that received the descriptor is stopped before the descriptor is closed.
	 * Clearing accessory and usbintent afterwards means a fresh permission grant is needed before
	 * another start.
	 */
	public void stop_ScreencapManager() {
		if (scm != null) {
			scm.Stop();
			scm = null;
		}
		if (fd != null) {
			try {
				fd.close();
			} catch (Exception e) {
				// A failed close is only logged; fd is still cleared below.
				Logger.e(Log.getStackTraceString(e));
			}
			fd = null;
		}
		accessory = null;
		usbintent = null;
	}

	/**
	 * Needs a stored grant and no running manager. It reads the accessory from the grant intent,
	 * opens it, and passes the descriptor to Start.
	 */
	private void start_ScreencapManager() {
		if (usbintent != null && scm == null) {
			scm = new ScreencapManager();
			if (scm != null) {
				accessory = usbintent
						.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				fd = mUsbManager.openAccessory(accessory);
				Logger.d("fd=" + fd);
				scm.Start(fd);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.v(TAG + "," + "onResume!!!" + " ncm=" + scm);
		// Cancelling before posting keeps one pending check however often the activity resumes.
		if (this.requestUSBPermission_Runnable != null) {
			this.requestUSBPermission_Handler.removeCallbacks(this.requestUSBPermission_Runnable);
			this.requestUSBPermission_Handler.postDelayed(this.requestUSBPermission_Runnable, 100);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.v(TAG + "," + "onPause!!!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.v(TAG + "," + "onStop!!!" + " thread:" + Thread.currentThread());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.e(TAG + "," + "onDestroy!!!");
		if (usbReceiver != null) {
			unregisterReceiver(usbReceiver);
		}
		CrashHandler.getInstance().removeActivity(this);
		// Without a running manager the whole process ends here; with one, the process is left
		// running after the activity is destroyed.
		if(scm == null) {
			Logger.e(TAG + "," + " scm = null" + " & onDestroy!!!");
			android.os.Process.killProcess(android.os.Process.myPid());//自杀
			System.exit(0);//完全退出虚拟机
		}
	}

	@Override
	public void onBackPressed() {
		Logger.v(TAG + "," + "onBackPressed!!!");
		// Back hides the task instead of finishing the activity.
		moveTaskToBack(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logger.v(TAG + "," + "MotionEvent!!!" + " " + event.toString());
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			moveTaskToBack(true);
		}

		return super.onTouchEvent(event);
	}

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
					case ACTION_USB_PERMISSION: {
						// Only a granted answer stores the intent that start_ScreencapManager
						// reads the accessory from.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							usbintent = intent;
							Logger.e(TAG + "," + "ACTION_USB_PERMISSION: thread: " + Thread.currentThread());
							start_ScreencapManager();
						} else {
							Logger.d(TAG + "," + "onReceive: permission denied for accessory "
									+ accessory);
						}
						break;
					}
					case UsbManager.ACTION_USB_ACCESSORY_ATTACHED: {
						Logger.e(TAG, "ACTION_USB_ACCESSORY_ATTACHED");
						// Runs the same cancel-then-post check as onResume, so a newly attached
						// accessory is asked for permission.
						if (requestUSBPermission_Runnable != null) {
							requestUSBPermission_Handler.removeCallbacks(requestUSBPermission_Runnable);
							requestUSBPermission_Handler.postDelayed(requestUSBPermission_Runnable, 100);
						}
						break;
					}
					case UsbManager.ACTION_USB_ACCESSORY_DETACHED: {
						Logger.e(TAG + "," + "onReceive: accessory Detached!!!");
						// stop_ScreencapManager sets scm to null, so the onDestroy that follows
						// finish() takes the branch that kills the process.
						stop_ScreencapManager();
						mMediaProjection = null;
						finish();
						break;
					}
					default:
						break;
				}
			}
		}
	};
}
