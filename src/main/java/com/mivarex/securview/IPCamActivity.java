/*
 * Runs a background firmware check when this activity resumes for the first time after creation,
 * or when the package on top of the task differs from the one recorded at the last pause. A
 * counter kept under "count" in the "myPrefs" preferences gates the check: onResume reads it,
 * raises it by one while it is below CameraFW.PROPERTYCOUNT, saves it, and starts a firmwareThread
 * unless one is still running. The thread asks CameraFW for a new counter; above PROPERTYCOUNT it
 * clamps the counter and posts to the main-thread handler, which shows an update dialog whose
 * buttons store 1 or -1. onDestroy clears the thread's alive flag so a pending dialog is dropped.
 */
package com.mivarex.securview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.mivarex.securview.common.CameraFW;

import java.util.List;

public class IPCamActivity extends Activity {
	/**
	 * Package at the top of the task when this activity last paused; static, so the value outlives
	 * this instance.
	 */
	static String previousPackageName = "";
	static final String TAG = "IPCamActivity";
	private volatile firmwareThread fwThread;
	Context ctx;
	/**
	 * Mirror of the stored "count"; written by the main thread and by firmwareThread, then
	 * persisted through saveProperty.
	 */
	static int propertyCount;
	/**
	 * True while no firmwareThread is running; shared by every instance because it is static.
	 */
	static volatile boolean isDone = true; // IPCamActivity will check isDone of
									// firmwareThread
	static boolean isDialogExist = false;

	/**
	 * Makes the first onResume after onCreate run the check even when the top package matches
	 * previousPackageName.
	 */
	boolean isOnCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "IPCamActivity onCreate");
		super.onCreate(savedInstanceState);
		ctx = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isOnCreate = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "IPCamActivity onDestroy");
		if(fwThread != null)
			fwThread.setCameraListAlive(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "IPCamActivity onPause");

		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Log.d(TAG, "onPause: " + taskInfo.get(0).topActivity.getClassName());
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		Log.d(TAG,
				"onPause getPackageName() : "
						+ componentInfo.getPackageName());

		previousPackageName = componentInfo.getPackageName();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "IPCamActivity onStop");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "IPCamActivity onResume");

		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Log.d(TAG, "onResume CURRENT Activity : "
				+ taskInfo.get(0).topActivity.getClassName());
		ComponentName componentInfo = taskInfo.get(0).topActivity;

		Log.d(TAG, "onResume previousPackageName : " + previousPackageName);

		// Skips everything when coming back from the same package, unless this is the first resume
		// after creation.
		if (componentInfo.getPackageName().equals(previousPackageName)
				&& !isOnCreate)
			return;

		isOnCreate = false;

		propertyCount = getSharedPreferences("myPrefs",
				Activity.MODE_PRIVATE).getInt("count", 1);

		CameraFW.propertyCount = propertyCount;

		Log.v(TAG, "propertyCount = " + propertyCount + "   start");
		Log.v(TAG, "fwThread is Done? (onResume) : " + isDone);

		// Stored counts of 11 or more never start a check; with a stored 3, for example, the value
		// becomes 4 (if 4 does not pass PROPERTYCOUNT) and is saved before the thread starts.
		if (propertyCount < 11) {
			if (propertyCount < CameraFW.PROPERTYCOUNT)
				propertyCount++;

			saveProperty();

			if (isDone == true) {
				Log.i(TAG, "IPCamActivity fwThread start ");
				isDone = false; // before a second resume can look
				fwThread = new firmwareThread();
				fwThread.start();
			}
		}
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and can build the
	 * dialog that the worker thread asks for.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (!fwThread.isCameraListAlive) { // destroyed while the check ran: no window to show it in
				isDialogExist = false;
				return true;
			}

			String textStr1 = getString(R.string.download_fw);
			String textStr2 = getString(R.string.fw_ver);
			String textStr = textStr1 + "\n" + textStr2 + "\n"
					+ CameraFW.showText;

			Log.v(TAG, "before     ctx = " + ctx);
			AlertDialog.Builder dialog = Utility
					.getAlertDialogBuilder(ctx);
			dialog.setTitle(R.string.fw_update);
			dialog.setMessage(textStr);
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.remind,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// Remind later stores 1; the negative button below stores -1.
							propertyCount = 1;
							isDialogExist = false;
							saveProperty();
							dialog.dismiss();
						}
					});
			dialog.setNegativeButton(R.string.noshow,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							propertyCount = -1;
							isDialogExist = false;
							saveProperty();
							dialog.dismiss();
						}
					});
			dialog.show();
			return true;
		}
	});

	public void showFwAlertDialog() {
		Log.v(TAG, "showFwAlertDialog");
		isDialogExist = true;
		handler.sendEmptyMessage(0);

	}

	/**
	 * Writes the current static propertyCount with a synchronous commit; it is called from both
	 * the main thread and firmwareThread.
	 */
	public void saveProperty() {
		SharedPreferences myPrefs = ctx.getSharedPreferences("myPrefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();

		prefsEditor.putInt("count", propertyCount);
		prefsEditor.commit();

		Log.i(TAG, "IPCamActivity saveProperty :" + propertyCount +  " finish");
	}



	class firmwareThread extends Thread {
		
		private volatile boolean isCameraListAlive = true ; 
		
		public void setCameraListAlive ( boolean mark ) 
		{
			isCameraListAlive = mark ;
		}

		@Override
		public void run() {
			super.run();

			CameraFW camFw = new CameraFW();
			// The order matters: profile check, then the firmware list download, then the firmware
			// check, whose two results choose which CameraFW call supplies the new counter.
			boolean checkProfileChange = camFw.checkCameraProfile(ctx);
		
			camFw.downloadFWList();
			
			boolean isCheckFirmware = camFw.doFirmwareCheck(ctx);
			Log.v(TAG, "checkProfileChange = " + checkProfileChange);
			Log.v(TAG, "isCheckFirmware = " + isCheckFirmware);

			if (checkProfileChange == false && isCheckFirmware == false) {
				Log.v(TAG, "no change");
				propertyCount = camFw.checkProperty(ctx);
			} else {
				propertyCount = camFw.checkSrvCGI(ctx);
			}

			if( propertyCount == -1 || propertyCount == 1) { 
				saveProperty();
			}
			// Only a counter above PROPERTYCOUNT leads to the dialog, and it is clamped back to
			// PROPERTYCOUNT first.
			if (propertyCount > CameraFW.PROPERTYCOUNT) {
				propertyCount = CameraFW.PROPERTYCOUNT;
				saveProperty();

				Log.d(TAG, "isCameraListAlive = " + isCameraListAlive);
				if( true == isCameraListAlive && ( false == isDialogExist ) ) {
					showFwAlertDialog();					
				}

			}

			camFw.updateData(IPCamActivity.this);
									

			ActivityManager am = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(1);

			Log.d(TAG, "Thread CURRENT Activity : "
					+ taskInfo.get(0).topActivity.getClassName());

			Log.d(TAG, "Thread getPackageName() : " + getPackageName());

			// Reset only after every step above has returned, which lets the next qualifying
			// onResume start a new thread.
			isDone = true;


		}
	}

}
