/*
 * Tests the firmware reminder shown when the app starts. Before each test a FirmwareServer gets a
 * list of model:version entries, its URL goes into the system property securview.firmware.url, and
 * two cameras with those models are stored. start clears the dialogs, opens CameraList, waits for
 * the check thread and returns the alert that shows, or null. The tests count starts between
 * reminders and check that "don't show" is kept in the preference "count".
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.FirmwareServer;

public class FirmwareTest extends AppTest {

	FirmwareServer vendor;

	@Before
	public void vendorList() throws Exception {
		vendor = new FirmwareServer(0, "20261201", "TV-IP450P:1.0.3", "TV-IP110:2.0.1");
		System.setProperty("securview.firmware.url", vendor.url());
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", false);
		saveCamera("Garage", hostPort(1), "admin", "secret", "TV-IP110", false);
	}

	@After
	public void stopVendor() {
		vendor.stop();
	}

	/** a start of the app: the firmware dialog it shows, if any */
	static AlertDialog start() throws Exception {
		// Clearing first means an alert left from an earlier start cannot be returned as this
		// start's dialog.
		resetDialogs();
		CameraList list = Robolectric.buildActivity(CameraList.class).setup().get();
		Host.idle();
		Host.waitForFirmwareCheck(list);
		return Host.latestAlertDialog();
	}

	@Test
	public void anOlderCameraBringsTheDialogAndRemindLaterDefersIt() throws Exception {
		AlertDialog update = start();
		assertNotNull(update);
		assertTrue(message(update).endsWith("\nTV-IP450P:1.0.3\n")); // the Garage runs the list's version
		click(update, DialogInterface.BUTTON_POSITIVE); // remind me later

		// After "remind me later", starts 2 to 10 show nothing and the eleventh shows the dialog
		// again.
		for (int i = 0; i < 9; i++)
			assertNull("start " + (i + 2), start());
		assertNotNull(start());
	}

	@Test
	public void dontShowStopsItAndACurrentCameraBringsNone() throws Exception {
		click(start(), DialogInterface.BUTTON_NEGATIVE);
		for (int i = 0; i < 12; i++)
			assertNull(start());

		vendor.setList("20261202", "TV-IP450P:1.0.2", "TV-IP110:2.0.1"); // a new list, both cameras current
		assertNull(start());
		// The default of 1 makes a missing key fail; "don't show" must have stored -1.
		assertEquals(-1, org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).getInt("count", 1));
	}
}
