package com.mivarex.securview;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (no test): runs the launcher activity CameraList in Robolectric, the app's host,
 * and prints what its screen shows. README: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowCanvasSurfaceView.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<CameraList> controller = Robolectric.buildActivity(CameraList.class, launcher);
		Host.setRunningTask(controller.get(), CameraList.class);
		CameraList cameraList = controller.setup().get();
		Host.idle();
		Host.waitForFirmwareCheck(cameraList);
		System.out.println(Host.screen(cameraList));
	}
}
