/*
 * Covers the About screen's version label and back button, the rating prompt that AppRating shows
 * after repeated live-view uses, and the dialog EditCamera shows when the network is lost. In the
 * rating tests, resetDialogs() is called after each answered prompt. That way a later null from
 * dialog() reflects only the uses made since the answer. Dialog answers are given through click()
 * with the standard DialogInterface button constants.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ScreensTest extends AppTest {

	@Test
	public void aboutShowsTheVersionAndBackClosesIt() throws Exception {
		CameraList list = launch();
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.Version)).getText().toString());
		about.findViewById(R.id.menuBack).performClick();
		assertTrue(about.isFinishing());
		list.finish();
	}

	/**
	 * Calls the rating check `times` times, with the activity as both arguments, then returns
	 * whatever dialog() reports; the tests read null as meaning no prompt was shown.
	 */
	static AlertDialog useLiveView(Activity activity, int times) {
		for (int i = 0; i < times; i++)
			AppRating.checkIfShowAppRatingDialog(activity, activity);
		return dialog();
	}

	@Test
	public void appRatingAsksAfterTenUsesAndKeepsTheAnswer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Nine uses ask nothing and the tenth shows the prompt, so the prompt appears exactly at
		// the tenth use.
		assertNull(useLiveView(activity, 9));
		AlertDialog ask = useLiveView(activity, 1);
		assertEquals(activity.getString(R.string.AppRatingText), message(ask));

		click(ask, DialogInterface.BUTTON_NEUTRAL); // not now: the count starts again
		resetDialogs();
		assertNull(useLiveView(activity, 9));
		ask = useLiveView(activity, 1);
		click(ask, DialogInterface.BUTTON_POSITIVE); // rate: the store's page, and no more asking
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.mivarex.securview", store.getDataString());
		resetDialogs();
		// Twenty more uses is twice the threshold, so silence here shows that asking has stopped
		// for good rather than the count having restarted.
		assertNull(useLiveView(activity, 20));
	}

	@Test
	public void appRatingDontAskAgainStopsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Answering with the negative button on the tenth use must silence the next twenty uses,
		// just as rating does.
		click(useLiveView(activity, 10), DialogInterface.BUTTON_NEGATIVE);
		resetDialogs();
		assertNull(useLiveView(activity, 20));
	}

	@Test
	public void networkLossShowsTheDialogAndOkClosesTheScreen() {
		Intent intent = new Intent().putExtra("LAST_ACTION", 11);
		EditCamera edit = Robolectric.buildActivity(EditCamera.class, intent).setup().get();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no Wi-Fi info and the mobile network disconnected, the CONNECTIVITY_ACTION
		// broadcast below should reach EditCamera as a loss of network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AlertDialog lost = dialog();
		assertNotNull(lost);
		assertEquals(edit.getString(R.string.check_network), message(lost));
		assertFalse(edit.isFinishing());
		// The screen was opened with LAST_ACTION 11; OK must finish it and hand back a result
		// whose LAST_ACTION is 80.
		click(lost, DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals(80, shadowOf(edit).getResultIntent().getIntExtra("LAST_ACTION", 0));
	}
}
