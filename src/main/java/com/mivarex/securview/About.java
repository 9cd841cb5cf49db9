/*
 * Shows the about screen without a title bar, fills the version label with the "ver" string
 * followed by Utility's version name, and closes the activity when the back control is tapped.
 */
package com.mivarex.securview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class About extends Activity {

	static final String TAG = "About";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		TextView version = (TextView) findViewById(R.id.Version);
		version.setText(getString(R.string.ver) + " " + Utility.getVersionName());

		findViewById(R.id.menuBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
