/*
 * Static helpers shared by the app's activities. checkNetworkStatus reports whether Wi-Fi or
 * mobile data is connected. When it is not, it can show a modal alert, finish the calling activity
 * with a result, or both. A static flag keeps more than one such alert from showing at once.
 * Static receivers re-run that check on each connectivity broadcast and record screen-off events.
 * initUiFields caches screen density, size and natural orientation in static fields. lockRotation
 * and shortSideDP read that cache, so initUiFields should run first. Other helpers read the
 * package version and count CPU cores from sysfs.
 */
package com.mivarex.securview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class Utility {

	private static String TAG = "Utility";

	/**
	 * android api level 
	 * Build.VERSION_CODES.FROYO = 8;
	 * Build.VERSION_CODES.GINGERBREAD = 9;
	 * Build.VERSION_CODES.HONEYCOMB = 11;
	 * Build.VERSION_CODES.ICE_CREAM_SANDWICH = 14; // 4.0.1
	 * Build.VERSION_CODES.JELLY_BEAN = 16; // 4.1.0
	 * Build.VERSION_CODES.JELLY_BEAN_MR1 = 17; // 4.2.0
	 * Build.VERSION_CODES.JELLY_BEAN_MR2 = 18; // 4.3.0
	 * Build.VERSION_CODES.KITKAT = 19; // 4.4.0
	 */
	private static int apiLevel = Build.VERSION.SDK_INT;

	/**
	 * Set to true on the UI thread when an alert is created, and cleared by its OK button or by
	 * setIsAlertDialogShowing. While it is true, further showAlertDialog calls build a dialog but
	 * never show it.
	 */
	private static boolean isAlertDialogShowing = false;
	
	/**
	 * Returns true if either Wi-Fi or mobile reports connected. Otherwise it returns false and
	 * acts on the flags: with showAlertDialog it shows an alert, which finishes the activity on OK
	 * only if isFinish is set. With isFinish alone it finishes at once. With neither flag it just
	 * returns. The activity must be non-null whenever either flag is set, because both paths call
	 * into it.
	 */
	public static boolean checkNetworkStatus(Context ctx, boolean showAlertDialog, Activity activity, boolean isFinish) {
		
		boolean isConnected = true;
		
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A null NetworkInfo, for a device without that network type, counts as not connected for
		// that type.
		if (	(wifi != null && wifi.isConnected()) ||
				(mobile != null && mobile.isConnected())) {
	    	Log.d(TAG, "network available ");
			
		} else {
			Log.d(TAG, "wifi " + wifi);
			Log.d(TAG, "mobile " + mobile);
	    	Log.w(TAG, "network not available ");
	    	
	    	isConnected = false;
	    	if (showAlertDialog) {
	    		String alertTitle = ctx.getString(R.string.network_unavailabe); 
	        	String errorText = ctx.getString(R.string.check_network);
	        	showAlertDialog(ctx, alertTitle, errorText, activity, isFinish);
	    	}
			
			// With a dialog, finishing is left to the OK handler so the user reads the message
			// first. This branch finishes only when no dialog is shown.
			if (!showAlertDialog && isFinish) {
				Intent intent = new Intent();
				intent.putExtra("LAST_ACTION", 80);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}
		return isConnected;
	}
	
	/**
	 * The builder is set up on the calling thread, but the dialog is created and shown on the
	 * activity's UI thread, so this may be called from a receiver or a background thread. The
	 * dialog cannot be cancelled by Back or by touching outside, so only OK dismisses it, and OK
	 * always clears the guard flag.
	 */
	public static void showAlertDialog(Context ctx, String alertTitle, String alertText, final Activity activity, final boolean isFinish) {

		String btn_ok = "OK";
		
		final AlertDialog.Builder builder = getAlertDialogBuilder(ctx);
		
		builder.setTitle(alertTitle);
		builder.setMessage(alertText);
		builder.setCancelable(false);
		
		builder.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface dialog, int which) {
	           dialog.dismiss();
	           
	           isAlertDialogShowing = false;
	           
	           if (activity != null && isFinish) {
					Intent intent = new Intent();
					intent.putExtra("LAST_ACTION", 80);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
	           
	       }
		});
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				// The check and the set both run on the UI thread, so requests posted from several
				// threads are serialized here. A request that arrives while an alert is up is
				// dropped, not queued.
				if (!isAlertDialogShowing) {
					isAlertDialogShowing = true;
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}
			
		});
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		AlertDialog.Builder builder;
		// The themed Builder constructor is used from API 12 upward; older levels get the default
		// theme.
		if (apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR1) {	//12
			builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(context);
		}
		return builder;
	}
	
	/**
	 * Counts entries in /sys/devices/system/cpu whose whole name is "cpu" plus one digit. For
	 * example, cpu0 to cpu3 give 4, while cpufreq, cpuidle and cpu10 are not counted, so the
	 * result is at most 10. Any exception, including a null listing when the directory cannot be
	 * read, yields 1.
	 */
	public static int getCpuCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if(Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}      
		}
		
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());

			return files.length;

		} catch(Exception e) {
			// Return 1 if exception occurs
			return 1;
		}
	}
	
	/**
	 * Hold only the most recent registration, so after registerReceiver has run twice only the
	 * later receiver can be unregistered here.
	 */
	private static IntentFilter networkStateFilter;
	private static BroadcastReceiver networkStateReceiver;
	
	/**
	 * Each connectivity broadcast re-runs checkNetworkStatus with the dialog and finish flags on.
	 * Losing the network while registered therefore shows the alert and finishes this activity
	 * when OK is pressed.
	 */
	public static void registerReceiver(final Activity activity) {
		networkStateFilter = new IntentFilter();
	    networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

	    networkStateReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Log.d(TAG, "registerReceiver onReceive() for networkState");
	            checkNetworkStatus(context, true, activity, true);
	        }
	    };
	    
		activity.registerReceiver(networkStateReceiver, networkStateFilter);
	}
	
	/**
	 * If the receiver is not currently registered, for example on a second call, the
	 * IllegalArgumentException is logged and swallowed. The field keeps its reference either way.
	 */
	public static void unregisterReceiver(final Activity activity) {
	    if (networkStateReceiver != null) {
	        try {
	        	activity.unregisterReceiver(networkStateReceiver);
	            Log.d(TAG, "unregisterReceiver for networkState");
	        } catch (IllegalArgumentException e) {
	            Log.e(TAG, "networkStateReceiver not registered");
	        }
	    }
	}
	
	private static IntentFilter screenOffFilter;
	private static BroadcastReceiver screenOffReceiver;
	
	/**
	 * The receiver only sets Action.ACTION_SCREEN_OFF to true. Nothing in this class sets it back
	 * to false.
	 */
	public static void registerScreenOffReceiver(final Activity activity) {
		screenOffFilter = new IntentFilter();
		screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);

		screenOffReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Log.d(TAG, "registerReceiver onReceive() for screenOff");
	            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
	            	Log.d(TAG, "ACTION_SCREEN_OFF");
	            	Action.ACTION_SCREEN_OFF = true;
	            }
	        }
	    };
	    
	    activity.registerReceiver(screenOffReceiver, screenOffFilter);
	}
	
	public static void unregisterScreenOffReceiver(final Activity activity) {
		if (screenOffReceiver != null) {
	        try {
	        	// let broadcast receiver first event complete
	        	Thread.sleep(200);
		        // This blocks the calling thread for 200 ms first. If the sleep is interrupted,
		        // the unregister call is skipped and the receiver stays registered.
		        activity.unregisterReceiver(screenOffReceiver);
		        Log.d(TAG, "unregisterReceiver for screenOff");
	        } catch (IllegalArgumentException e) {
	            Log.e(TAG, "screenOffReceiver not registered");
	        } catch (InterruptedException e) {
				Log.e(TAG, "Thread InterruptedException");
			}
	    }
	}
	
	/**
	 * Lets callers clear the guard when an alert goes away by some path other than its OK button.
	 */
	public static void setIsAlertDialogShowing(boolean flag) {
		isAlertDialogShowing = flag;
	}

	/**
	 * Reads the display size for the current rotation on every call and overwrites the cached
	 * field as a side effect.
	 */
	public static int getSCREEN_heightPixels(Activity activity) {
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SCREEN_heightPixels = metrics.heightPixels; 
		Log.d(TAG, "UI: SCREEN_heightPixels = " + SCREEN_heightPixels);
		
		return SCREEN_heightPixels;
	}
	public static int getSCREEN_widthPixels(Activity activity) {
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SCREEN_widthPixels = metrics.widthPixels;
		Log.d(TAG, "UI: SCREEN_widthPixels = " + SCREEN_widthPixels);
		
		return SCREEN_widthPixels;
	}
	
	/**
	 * Returns the density cached by initUiFields. Before that runs it returns DENSITY_DEFAULT
	 * (160), which keeps the divisor in shortSideDP from being zero.
	 */
	public static int getSCREEN_DPI() {
		if (SCREEN_DPI == 0) {
			SCREEN_DPI = DisplayMetrics.DENSITY_DEFAULT;
		}
		return SCREEN_DPI;
	}
	
	private static int SCREEN_DPI = 0;
	private static int SCREEN_widthPixels = 0;
	private static int SCREEN_heightPixels = 0;
	private static int SCREEN_shortSidePixels = 0;
	private static int SCREEN_longSidePixels = 0;
	
	private static boolean isTablet = false;
	private static boolean isPortraitModel = false;
	
	/**
	 * Must run before isTablet, isPortraitModel or lockRotation give meaningful results. A screen
	 * layout size of large or above counts as a tablet.
	 */
	public static void initUiFields(Activity activity) {
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SCREEN_DPI = metrics.densityDpi;
		Log.d(TAG, "UI: SCREEN_DPI = " + SCREEN_DPI);
		
		SCREEN_widthPixels = getSCREEN_widthPixels(activity);
		SCREEN_heightPixels = getSCREEN_heightPixels(activity);
		
		SCREEN_longSidePixels = getSCREEN_longSidePixels(activity);
		SCREEN_shortSidePixels = getSCREEN_shortSidePixels(activity);
		Log.d(TAG, "UI: SCREEN_longSidePixels = " + SCREEN_longSidePixels);
		Log.d(TAG, "UI: SCREEN_shortSidePixels = " + SCREEN_shortSidePixels);
		
		int screenLayoutSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			
		if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			isTablet = true;
		} else {
			isTablet = false;
		}
		Log.d(TAG, "UI: isTablet " + isTablet);
		
		// Rotation values 0 to 3 stand for 0, 90, 180 and 270 degrees, so an even value means the
		// device is in its natural orientation. For example, a phone at ROTATION_90 reporting 1920
		// wide by 1080 high is odd with height below width, giving true. A tablet at ROTATION_0
		// reporting 1280 by 800 is even with height below width, giving false.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		if (		(rotation % 2 == 0 && SCREEN_heightPixels > SCREEN_widthPixels) ||
					(rotation % 2 == 1 && SCREEN_heightPixels < SCREEN_widthPixels) ) {
			isPortraitModel = true;
		} else {
			isPortraitModel = false;
		}
		Log.d(TAG, "UI: isPortraitModel = " + isPortraitModel);
	}

	public static int getSCREEN_longSidePixels(Activity activity) {
		return getSCREEN_sidePixels(activity, true);
	}

	public static int getSCREEN_shortSidePixels(Activity activity) {
		return getSCREEN_sidePixels(activity, false);
	}

	/**
	 * From API 17 this uses getRealMetrics, the full display size. Below that it falls back to the
	 * getters above, which also overwrite the cached width and height. The swap orders the pair so
	 * a 1080x1920 or a 1920x1080 reading both give long 1920 and short 1080.
	 */
	private static int getSCREEN_sidePixels(Activity activity, boolean longSide) {
		
		int pixels1 = 0;
		int pixels2 = 0;
		
		if ( apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {	//17 api4.2
		
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			pixels1 = metrics.heightPixels; 
			pixels2 = metrics.widthPixels;
		}		
		else {
			pixels1 = getSCREEN_heightPixels(activity);
			pixels2 = getSCREEN_widthPixels(activity);
		}
		
		// device is not always portrait, may be landscape
		if (pixels1 < pixels2) {
			int tmp = pixels1;
			pixels1 = pixels2;
			pixels2 = tmp;
		}
		if (longSide) return pixels1;
		else return pixels2;
	}
	
	private static int versionCode;
	private static String versionName;
	
	/**
	 * If the package lookup fails, versionCode stays 0 and versionName stays null.
	 */
	public static void initUtilityFields(Activity activity) {
		
		PackageManager manager = activity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
			
			Log.i(TAG, "versionCode " + versionCode);
			Log.i(TAG, "versionName " + versionName);
			android.util.Log.i(TAG, "versionCode " + versionCode);
			android.util.Log.i(TAG, "versionName " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "PackageInfo.getPackageInf NameNotFoundException()", e);
		}
	}
	
	public static int getVersionCode() {
		return versionCode;
	}
	
	public static String getVersionName() {
		return versionName;
	}

	/**
	 * Pins the activity to its current orientation. Landscape at rotation 0 or 90 maps to
	 * LANDSCAPE, and at 180 or 270 to REVERSE_LANDSCAPE. Portrait is passed on with a reverse flag
	 * set for the 180 and 270 group.
	 */
	public static void lockRotation(Activity activity) {
		
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		Log.d(TAG, "VideoRecording currentOrientation " + currentOrientation);
		
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		Log.d(TAG, "VideoRecording rotation " + rotation);
		
		switch (rotation) {
			
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					lockRotation_PORTRAIT(activity, false);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
				
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					lockRotation_PORTRAIT(activity, true);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
	
			default:
				break; 
		}	
	}
	
	/**
	 * Uses isPortraitModel, so initUiFields must have run. On a natural-portrait device, rotation
	 * 0 gives PORTRAIT and 180 gives REVERSE_PORTRAIT. On a natural-landscape device held in
	 * portrait, rotation 90 falls in the non-reverse group and gives REVERSE_PORTRAIT, while 270
	 * gives PORTRAIT.
	 */
	private static void lockRotation_PORTRAIT(Activity activity, boolean isReverse) {
		
		if (isReverse) {
			if (isPortraitModel) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (isPortraitModel) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
	}
	
	public static boolean isTablet() {
		return isTablet;
	}
	
	public static boolean isPortraitModel() {
		return isPortraitModel;
	}
	
	public static boolean isOrientation_Portait(Activity activity) {
		// Decides from the resource configuration, not from pixel dimensions or rotation.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			return true;
		else
			return false;
	}
	
	public static void resetCameraViewStaticVariable() {		
		Log.i(TAG, "resetCameraViewStaticVariable");
		// Puts these static fields of the camera view classes back to their starting values so the
		// next view starts fresh.
		MjpegCameraView.multiView = false;
		MjpegCameraMultiView.functionVisible = false;
		MjpegCameraView.functionsVisible = false;
		MjpegCameraView.firstTimeCreateCameraPreview = true;
	}
	
	//return dp base on 160 dpi
	public static int shortSideDP(Activity activity) {
		// Multiplying before dividing keeps integer precision. For example, a 1080 px short side
		// at 480 dpi gives 1080 * 160 / 480 = 360. Any remainder is truncated.
		return Utility.getSCREEN_shortSidePixels(activity)
				* DisplayMetrics.DENSITY_DEFAULT / Utility.getSCREEN_DPI();
	}
}
