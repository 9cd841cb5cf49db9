/*
 * Constructing the manager immediately asks the billing service for owned items. It then pushes a
 * paid flag into the static setters of CameraSettings, MjpegCameraView and MotionJPEGView. The
 * flag changes only through queryPurchases, which runs at construction, when the store says the
 * item is already owned, and after a successful purchase result. The hosting activity must forward
 * onActivityResult to handleActivityResult for that last path to run.
 */
package com.mivarex.securview.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.mivarex.securview.CameraSettings;
import com.mivarex.securview.Log;
import com.mivarex.securview.MjpegCameraView;
import com.mivarex.securview.MotionJPEGView;
import com.mivarex.securview.R;
import com.mivarex.securview.Utility;

import java.util.ArrayList;

/**
 * In-app billing: asks the store whether the full version was bought, hands the answer
 * to the screens that keep it, and runs the upgrade dialog and purchase flow.
 */
public class IabManager {
	private static final String TAG = "IabManager";
	public static final String SKU_FULL_VERSION = "full_version";
	/**
	 * The purchase flow starts with this request code, and handleActivityResult claims only
	 * results carrying it. Other request codes of the host activity must therefore differ from it.
	 */
	static final int RC_PURCHASE = 10001;

	private Activity mActivity;

	public IabManager(Activity activity) {
		mActivity = activity;
		queryPurchases();
	}

	private void queryPurchases() {
		Bundle owned = InAppBillingService.getPurchases(mActivity.getPackageName());
		ArrayList<String> items = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
		// The flag is true only for an OK response whose list contains the SKU. A failed query or
		// a missing list sets it false, not merely unchanged.
		boolean paid = owned.getInt(InAppBillingService.RESPONSE_CODE) == InAppBillingService.BILLING_RESPONSE_RESULT_OK
				&& items != null && items.contains(SKU_FULL_VERSION);
		Log.d(TAG, "full version bought: " + paid);
		setVersionType(paid);
	}

	private static void setVersionType(boolean paid) {
		CameraSettings.setVersionType(paid);
		CameraSettings.refreshList();
		MjpegCameraView.setVersionType(paid);
		MotionJPEGView.setVersionType(paid);
	}

	/**
	 * The given activity starts the purchase flow, so its onActivityResult receives the result and
	 * has to pass it on to handleActivityResult.
	 */
	public void showUpgradeDialog(String message, final Activity activity) {
		AlertDialog.Builder builder = Utility.getAlertDialogBuilder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				launchPurchaseFlow(activity);
			}
		});
		builder.setNegativeButton(R.string.upgrade_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void launchPurchaseFlow(Activity activity) {
		Bundle buy = InAppBillingService.getBuyIntent(activity.getPackageName(), SKU_FULL_VERSION);
		int response = buy.getInt(InAppBillingService.RESPONSE_CODE);
		if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			Intent buyIntent = buy.getParcelable(InAppBillingService.BUY_INTENT);
			activity.startActivityForResult(buyIntent, RC_PURCHASE);
		} else if (response == InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			// When the item is already owned, no purchase is made; re-querying sets the paid flag
			// from the owned list.
			queryPurchases();
		} else {
			Log.w(TAG, "purchase flow not started, response " + response);
		}
	}

	/** true when the result is the purchase flow's */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_PURCHASE)
			return false;
		Log.d(TAG, "purchase result " + resultCode);
		// A cancelled or failed purchase leaves the flag as it was. The method still returns true,
		// because the request code shows the result belongs to the purchase flow.
		if (resultCode == Activity.RESULT_OK)
			queryPurchases();
		return true;
	}

	public void destroy() {
		// Drops the reference to the activity held since construction.
		mActivity = null;
	}
}
