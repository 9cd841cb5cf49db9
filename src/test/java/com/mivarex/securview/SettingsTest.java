/*
 * Checks the rows of CameraSettings for a user who has not paid and for one who has. Unpaid, there
 * are three rows. Row 0, sequence mode, asks for an upgrade. Row 1, aspect ratio, saves the choice
 * to the default SharedPreferences and closes the screen. Row 2 asks to purchase. Once the
 * full-version SKU is set as purchased in InAppBillingService, the upgrade row is gone and
 * sequence mode can be saved.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.mivarex.securview.iab.IabManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

	static View row(CameraSettings settings, int position) {
		ListView list = CameraSettings.cameraSettingList;
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Reads an int from the app's default preferences, with -1 when the key was never written; the
	 * unpaid test uses that to show sequenceMode stayed unset.
	 */
	static int pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, -1);
	}

	@Test
	public void aspectRatioIsKeptSequenceModeAndUpgradeAskForThePurchase() {
		CameraSettings settings = Robolectric.buildActivity(CameraSettings.class).setup().get();
		assertEquals(3, CameraSettings.cameraSettingList.getAdapter().getCount());
		assertEquals("Stretch", ((TextView) row(settings, 1).findViewById(R.id.scanModeTimeSpinner)).getText());

		row(settings, 1).findViewById(R.id.cameraSetting).performClick();
		shadowOf(dialog()).clickOnItem(1); // original
		assertEquals(1, pref("videoAspectRatio"));
		assertTrue(settings.isFinishing());

		// The aspect-ratio choice closed the screen, so a new one is built before the other rows
		// are clicked.
		settings = Robolectric.buildActivity(CameraSettings.class).setup().get();
		row(settings, 0).findViewById(R.id.cameraSetting).performClick();
		assertEquals(settings.getString(R.string.upgrade_content), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);

		row(settings, 2).findViewById(R.id.cameraSetting).performClick();
		AlertDialog purchase = dialog();
		assertEquals(settings.getString(R.string.purchase), message(purchase));
		// InAppBillingService answers BILLING_UNAVAILABLE to getBuyIntent for any SKU not set as
		// purchased, so paid must stay false and sequenceMode unsaved.
		click(purchase, DialogInterface.BUTTON_POSITIVE); // upgrade: the store sells nothing here
		assertFalse(CameraSettings.paid);
		assertEquals(-1, pref("sequenceMode"));

		settings.findViewById(R.id.menuBack).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void paidVersionDropsTheUpgradeRowAndAllowsSequenceMode() {
		InAppBillingService.setPurchasedForTest(IabManager.SKU_FULL_VERSION);
		CameraSettings settings = Robolectric.buildActivity(CameraSettings.class).setup().get();
		assertEquals(2, CameraSettings.cameraSettingList.getAdapter().getCount());
		row(settings, 0).findViewById(R.id.cameraSetting).performClick();
		shadowOf(dialog()).clickOnItem(2); // 10 sec
		assertEquals(2, pref("sequenceMode"));
		assertTrue(MotionJPEGView.threadSequenceRun);
	}
}
