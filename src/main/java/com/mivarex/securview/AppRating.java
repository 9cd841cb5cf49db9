/*
 * Each call of checkIfShowAppRatingDialog adds one to a count kept in the private "appRating"
 * preferences, and from the tenth call on it shows a three-button rating dialog. Rating or
 * declining for good sets a flag that stops all later counting and prompting. "Not now" resets the
 * count to zero, so another ten calls are needed before the dialog returns.
 */
package com.mivarex.securview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRating {

	static final String TAG = "AppRating";
	static final String PREFS_NAME = "appRating";
	static final String LAUNCH_COUNT = "launchCount";
	static final String DONT_SHOW_AGAIN = "dontShowAgain";
	// uses of the live view before the rating prompt is shown
	static final int USES_UNTIL_PROMPT = 10;

	public static void checkIfShowAppRatingDialog(Context ctx, Activity activity) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once the flag is set, the count is neither read nor incremented again.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return;

		int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		// commit writes synchronously, so the incremented count is stored before any dialog is
		// built.
		prefs.edit().putInt(LAUNCH_COUNT, launchCount).commit();
		Log.d(TAG, "launchCount = " + launchCount);

		// The comparison uses >= rather than ==, so a dialog dismissed with no button still
		// returns. For example, at count 10 it shows; if it is cancelled with back, the next call
		// makes the count 11 and it shows again.
		if (launchCount >= USES_UNTIL_PROMPT)
			showAppRatingDialog(ctx, activity, prefs);
	}

	private static void showAppRatingDialog(final Context ctx, final Activity activity, final SharedPreferences prefs) {
		AlertDialog.Builder builder = Utility.getAlertDialogBuilder(ctx);
		builder.setTitle(R.string.AppRatingTitle);
		builder.setMessage(R.string.AppRatingText);
		builder.setPositiveButton(R.string.AppRating_5stars, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is written before the store is opened, so a device with no store app is
				// still not prompted again.
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
				try {
					activity.startActivity(rate);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "no store app to rate in");
				}
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.AppRating_notNow, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.AppRating_dontAskAgain, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
