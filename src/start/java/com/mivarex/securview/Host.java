package com.mivarex.securview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What a device does for the app and Robolectric does not: the running task that IPCamActivity
 * asks for, the surfaces of the video views, a canvas to draw the frames on, and a look at the screen.
 */
public class Host {

	/** the task's top activity, as the activity manager of a device reports it */
	public static void setRunningTask(Context ctx, Class<? extends Activity> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(ctx.getPackageName(), top.getName());
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(task);
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the device's media player plays any sound, and its microphone gives silence at 8 kHz, 16 bits */
	public static void soundAndMicrophone() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(sizeInBytes / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return sizeInBytes;
			}
		});
	}

	/** waits for the firmware check that IPCamActivity started, then lets its dialog show */
	public static void waitForFirmwareCheck(IPCamActivity activity) throws Exception {
		Field field = IPCamActivity.class.getDeclaredField("fwThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(activity);
		if (thread != null)
			thread.join(30000);
		idle();
	}

	/** creates the surface of every SurfaceView on the screen, as the window system does */
	public static void createSurfaces(Activity activity) {
		for (View view : views(activity.getWindow().getDecorView())) {
			if (view instanceof SurfaceView) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, 1, 320, 240);
				}
			}
		}
	}

	static List<View> views(View root) {
		List<View> views = new ArrayList<View>();
		views.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				views.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return views;
	}

	/** the texts the screen shows, and the dialog on top of it */
	public static String screen(Activity activity) {
		StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
		for (View view : views(activity.getWindow().getDecorView())) {
			if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
				screen.append(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "")
						.append(((TextView) view).getText()).append('\n');
			else if (view instanceof CheckBox && view.isShown())
				screen.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("-- dialog --\n");
			for (View view : views(dialog.getWindow().getDecorView())) {
				if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
					screen.append(view instanceof Button ? "(" + ((TextView) view).getText() + ")"
							: ((TextView) view).getText()).append('\n');
			}
		}
		return screen.toString();
	}

	/** a bitmap-backed canvas for the video views' surface holder, where a device gives the screen's */
	@Implements(SurfaceView.class)
	public static class ShadowCanvasSurfaceView extends ShadowSurfaceView {
		private final CanvasHolder holder = new CanvasHolder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	public static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		public final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		public volatile int framesPosted;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			framesPosted++;
		}
	}

	static AlertDialog latestAlertDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}
}
