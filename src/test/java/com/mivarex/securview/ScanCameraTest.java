/*
 * Drives a camera scan from CameraList through ScanCamera to EditCamera under Robolectric. A third
 * camera, Porch, shares the TV-IP450P model with Lobby, so the test can check that adding one
 * entry removes only that entry from the scan list. found reads the device names shown in the scan
 * list, separated by spaces. add clicks a row's add button and returns the Intent that the click
 * started.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScanCameraTest extends AppTest {

	static String found(ScanCamera scan) {
		ListView list = (ListView) scan.findViewById(R.id.scannedCamera);
		StringBuilder names = new StringBuilder();
		// An adapter that is null or has no rows gives an empty string, which is what the cancel
		// check below relies on.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.deviceName))
					.getText()).append(' ');
		return names.toString().trim();
	}

	static void waitForScan(final ScanCamera scan) throws Exception {
		// Blocks until ScanCamera sets its stopScan flag, which the test treats as the end of a
		// scan before it reads the list.
		waitUntil(() -> scan.stopScan);
	}

	@Test
	public void scanFindsTheCamerasCancelsRescansAndAddsOne() throws Exception {
		cameras().add("Porch", "TV-IP450P", "00:0A:0B:0C:0D:03");
		CameraList cameraList = launch();
		cameraList.scanCamera.performClick();
		// Runs the main looper's tasks due within 500 ms, so whatever the click posted has run
		// before the started activity is read back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent scanIntent = shadowOf(cameraList).getNextStartedActivity();
		assertEquals(13, scanIntent.getIntExtra("LAST_ACTION", 0));
		// Records ScanCamera's start and stop callbacks from here on; the check after the restart
		// expects two starts with one stop between them.
		List<String> starts = startsAndStops(ScanCamera.class);
		ActivityController<ScanCamera> controller = Robolectric.buildActivity(ScanCamera.class, scanIntent).setup();
		ScanCamera scan = controller.get();
		waitForScan(scan);
		assertEquals("Lobby Garage Porch", found(scan));

		// A rescan followed at once by a cancel must empty the list and show the rescan button
		// again; the 1000 ms idle lets the cancelled run's posted tasks finish before rescanning.
		scan.btnRescan.performClick();
		scan.btnCancelScan.performClick();
		assertEquals("", found(scan));
		assertEquals(View.VISIBLE, scan.btnRescan.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		scan.btnRescan.performClick();
		waitForScan(scan);
		assertEquals("Lobby Garage Porch", found(scan));

		Intent addIntent = add(scan, 2);
		assertEquals(31, addIntent.getIntExtra("LAST_ACTION", 0));
		controller.pause().stop();
		EditCamera edit = Robolectric.buildActivity(EditCamera.class, addIntent).setup().get();
		assertEquals("Porch", edit.camNameText.getText().toString());
		assertEquals(String.valueOf(cameras().cameras.get(2).port()), edit.camPortText.getText().toString());
		EditCameraTest.type(edit, "Porch", "127.0.0.1", edit.camPortText.getText().toString(), "admin", "secret");
		assertEquals(null, EditCameraTest.save(edit));

		// the result comes back before the scan screen restarts, as on the devices of the app's era
		shadowOf(scan).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		controller.restart().resume();
		assertEquals("[onActivityStarted, onActivityStopped, onActivityStarted]", starts.toString());
		// Porch, at position 2, is gone once its add has succeeded, and the two remaining rows
		// keep their positions 0 and 1.
		assertEquals("Lobby Garage", found(scan));
		assertTrue(EditCameraTest.rows().moveToFirst());
		assertEquals("TV-IP450P", add(scan, 0).getStringExtra("cameraModelName")); // each one left keeps its own model
		assertEquals("TV-IP110", add(scan, 1).getStringExtra("cameraModelName"));
	}

	/** "add" on the found camera at that position: the EditCamera it opens */
	static Intent add(ScanCamera scan, int position) {
		ListView list = (ListView) scan.findViewById(R.id.scannedCamera);
		list.getAdapter().getView(position, null, list).findViewById(R.id.addCameraButton).performClick();
		return shadowOf(scan).getNextStartedActivity();
	}
}
