package com.mivarex.securview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.mivarex.securview.common.DBHelper;
import com.mivarex.securview.common.IPCamCipher;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Runs each test on a new app: the app's static state back to a first start, and the host's part done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowCanvasSurfaceView.class)
public abstract class AppTest {

	@Before
	public void newApp() throws Exception {
		// Nulling DBHelper's cached instance and database makes getInstance build them again for
		// this test's application, rather than keep ones left from an earlier test.
		setStatic(DBHelper.class, "dbHelper", null);
		setStatic(DBHelper.class, "db", null);
		Utility.setIsAlertDialogShowing(false);
		// Each static the app changes while it runs is set here to its first-start value, so no
		// test sees flags, indexes or bitmaps left by another.
		IPCamActivity.isDone = true;
		IPCamActivity.isDialogExist = false;
		IPCamActivity.previousPackageName = "";
		// The running task reports CameraList on top, which is what IPCamActivity asks the
		// activity manager for.
		Host.setRunningTask(RuntimeEnvironment.getApplication(), CameraList.class);
		CameraSettings.sequenceMode = 0;
		Utility.resetCameraViewStaticVariable();
		MjpegCameraView.backPress = false;
		MjpegCameraView.showInfo = false;
		MotionJPEGView.setShowFPS(false);
		MotionJPEGView.lastMjpegBitmap = null;
		MotionJPEGView.doubleTapLock = false;
		MjpegCameraMultiView.curMultiViewIndex = 1;
		MjpegCameraMultiView.isFirstTime = true;
		MjpegCameraMultiView.lastORIENTATION_LANDSCAPE = false;
		// The sound and microphone sources are set again for every test, so any test that plays or
		// records audio finds them in place.
		Host.soundAndMicrophone();
		CameraSettings.videoAspectRatio = 0;
	}

	/**
	 * Stays null until a test calls cameras(), so stopStandIns only stops cameras that a test
	 * asked for. A test that has already stopped them sets this back to null, so they are not
	 * stopped a second time.
	 */
	CameraStandIn cameras;

	/** the two stand-in cameras, user admin, password secret */
	CameraStandIn cameras() throws Exception {
		if (cameras == null)
			cameras = new CameraStandIn(0, "admin", "secret");
		return cameras;
	}

	String hostPort(int camera) throws Exception {
		return "127.0.0.1:" + cameras().cameras.get(camera).port();
	}

	@After
	public void stopStandIns() {
		// Stopped first, whether or not the test used it, so no scan carries into the next test.
		com.mivarex.securview.common.NIPCA.stopScan();
		if (cameras != null)
			cameras.stop();
		// Test purchases are cleared, so the full version bought in one test does not carry into
		// the next.
		com.android.vending.billing.InAppBillingService.clearPurchasesForTest();
	}

	/** lets the app's threads and the main looper run until the condition holds */
	static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Deadline of 15 seconds. The condition is checked before any sleep, so one that already
		// holds returns at once.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			// Draining the main looper after each 20 ms sleep runs whatever the app's threads
			// posted to it. A condition that only changes through posted UI work would otherwise
			// never become true.
			Host.idle();
		}
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on c itself, private ones included; an
		// inherited field throws NoSuchFieldException. The null receiver works only for static
		// fields.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** a camera record as EditCamera stores it */
	static long saveCamera(String name, String hostPort, String user, String pw, String model, boolean checked) {
		// Every text column goes through IPCamCipher.encrypt. The port is left empty because
		// hostPort already carries it. The model name is stored as given, and the three URL
		// entries are looked up from it.
		ContentValues values = new ContentValues();
		values.put("cameraName", IPCamCipher.encrypt(name));
		values.put("cameraIp", IPCamCipher.encrypt(hostPort));
		values.put("cameraPort", IPCamCipher.encrypt(""));
		values.put("userName", IPCamCipher.encrypt(user));
		values.put("userPw", IPCamCipher.encrypt(pw));
		// A made-up MAC address whose last digit is the name's length: "Lobby" gives
		// 00:0a:0b:0c:0d:05 and "Garage" gives 00:0a:0b:0c:0d:06.
		values.put("cameraMac", IPCamCipher.encrypt("00:0a:0b:0c:0d:0" + name.length()));
		values.put("cameraModelName", model);
		values.put("cameraHttpUrl", com.mivarex.securview.common.NIPCA.getHttpUrlEntry(model));
		values.put("cameraAudioWavUrl", com.mivarex.securview.common.NIPCA.getAudioWavEntry(model));
		values.put("cameraImageUrl", com.mivarex.securview.common.NIPCA.getImageEntry(model));
		// "y" marks a checked camera; CameraList opens the live view for these when it starts.
		values.put("lastView", checked ? "y" : "n");
		// insert returns the new row id, or -1 if SQLite refuses the row.
		return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.insert(DBHelper.TABLE_NAME, null, values);
	}

	/** the launcher screen, with its firmware check done */
	static CameraList launch() throws Exception {
		// setup runs create, start and resume. Idling runs the work they posted, and the firmware
		// wait lets any update dialog show before the test looks at the screen.
		CameraList list = Robolectric.buildActivity(CameraList.class).setup().get();
		Host.idle();
		Host.waitForFirmwareCheck(list);
		return list;
	}

	/** the activity the given one started last, run as the system would */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity takes intents off a queue in the order they were started. Intents
		// for other classes are skipped and lost, and an AssertionError follows if none matches.
		Intent next = shadowOf(from).getNextStartedActivity();
		while (next != null && !next.getComponent().getClassName().equals(type.getName()))
			next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
		// The new activity is built from the intent itself, so its extras reach it. The from
		// activity is left as it is.
		T activity = Robolectric.buildActivity(type, next).setup().get();
		Host.idle();
		return activity;
	}

	/** the started and stopped events of that screen, as the application's lifecycle callbacks get them */
	static List<String> startsAndStops(final Class<? extends Activity> type) {
		final List<String> events = new ArrayList<String>();
		// A dynamic proxy implements the whole callbacks interface. Only onActivityStarted and
		// onActivityStopped for instances of type are recorded, by method name, and every other
		// callback just returns null.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
				Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
						(proxy, method, args) -> {
							if (method.getName().matches("onActivity(Started|Stopped)") && type.isInstance(args[0]))
								events.add(method.getName());
							return null;
						}));
		// The list fills as lifecycle events arrive, so read it only after the lifecycle steps
		// under test. The callbacks stay registered for the rest of the test.
		return events;
	}

	static AlertDialog dialog() {
		// Idling first lets a dialog that was posted to the main looper show. The result is null
		// unless the latest dialog is an AlertDialog that is showing.
		Host.idle();
		return Host.latestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		// String.valueOf turns a dialog without a message into the text "null" instead of
		// throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the button's handler posted, such as the next activity or dialog.
		Host.idle();
	}

	static void resetDialogs() {
		// Forgets earlier dialogs, so a later latestAlertDialog cannot return one left from a
		// previous step.
		ShadowDialog.reset();
	}
}
