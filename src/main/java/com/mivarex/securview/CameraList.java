/*
 * Shows the cameras stored in the "cameraInfo" table as a checkable list and lets the user add,
 * scan for, edit, delete or connect to them. readDatabaseToHashTable is the single refresh point.
 * It rebuilds two parallel lists, cameraList with "name\tIP\tid" strings and lastViewList with
 * each row's checked state, and recounts the checked and total rows. Every handler that writes to
 * the table calls it afterwards. The checked state is the "lastView" column, so checking boxes and
 * then connecting hands the checked set to MjpegCameraView through the database.
 */
package com.mivarex.securview;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.securview.common.CameraInfoTable;
import com.mivarex.securview.common.DBHelper;

import java.util.ArrayList;

public class CameraList extends IPCamActivity {

	static final String TAG = "CameraList";
	Context ctx;
	ListView cameraListItem;
	TextView textSelectAll;
	LinearLayout LinearLayoutSelectAll;
	TextView textRemove;
	LinearLayout LinearLayoutDelete;
	TextView textConnect;
	LinearLayout LinearLayoutConnect;
	/**
	 * Each entry is "name\tIP\tid". The rest of the class reads fields 0, 1 and 2 by splitting on
	 * tabs, so the id is always the third field.
	 */
	ArrayList<String> cameraList = new ArrayList<String>();
	/**
	 * Same indexing as cameraList: true where the row's lastView column is "y".
	 */
	ArrayList<Boolean> lastViewList = new ArrayList<Boolean>();
	ImageButton addCamera;
	ImageButton scanCamera;
	CheckBox cBox;
	/**
	 * Count of rows with lastView "y". Above zero means there is something to connect to or
	 * delete.
	 */
	int checkedBoxNum = 0;
	int cameraListNum = 0;
	DBHelper dbHelper;
	SQLiteDatabase db;
	MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreat");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_cameralist);

		ctx = this;

		Utility.initUiFields(this);
		Utility.initUtilityFields(this);
		dbHelper = DBHelper.getInstance(this);
		db = dbHelper.getWritableDatabase();

		cameraListItem = (ListView) this.findViewById(R.id.cameraList);

		textSelectAll = (TextView) this.findViewById(R.id.textSelectAll);
		LinearLayoutSelectAll = (LinearLayout) findViewById(R.id.LinearLayout1);

		textRemove = (TextView) this.findViewById(R.id.textRemove);
		LinearLayoutDelete = (LinearLayout) findViewById(R.id.LinearLayout2);

		textConnect = (TextView) this.findViewById(R.id.textConnect);
		LinearLayoutConnect = (LinearLayout) findViewById(R.id.LinearLayout3);

		addCamera = (ImageButton) this.findViewById(R.id.menuAdd);
		scanCamera = (ImageButton) this.findViewById(R.id.menuSearch);

		// LAST_ACTION 11 opens EditCamera for a new camera. 12 is used below for editing an
		// existing one and 13 for the scan screen.
		addCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utility.checkNetworkStatus(ctx, true, CameraList.this, false)) {
					Intent editCamera = new Intent(ctx, EditCamera.class);
					editCamera.putExtra("LAST_ACTION", 11);
					startActivity(editCamera);
				}
			}
		});

		scanCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "btn scanCamera pressed");
				// Disabled to stop repeated taps during the 500 ms delay before ScanCamera opens.
				// It is enabled again here when the network check fails, or in onResume when the
				// user comes back.
				scanCamera.setEnabled(false);
				if(!Utility.checkNetworkStatus(ctx, true, CameraList.this, false))
				{
					scanCamera.setEnabled(true);
				}
				else{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							Log.i(TAG, "btn scanCamera handler.postDelayed()");
							Intent editCamera = new Intent(ctx, ScanCamera.class);
							editCamera.putExtra("LAST_ACTION", 13);
							startActivity(editCamera);
						}
					}, 500);					
				}
			}
		});

		LinearLayoutSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "checkedBoxNum = " + checkedBoxNum);
				boolean selectall;
				// Toggles: any unchecked row leads to checking all, otherwise all are cleared.
				// Example: with 1 of 3 checked, all three become "y". With 3 of 3 checked, all
				// become "n". With an empty list 0 < 0 is false, so the result is "clear".
				if (checkedBoxNum < cameraList.size()) {
					selectall = true;
				} else {
					selectall = false;
				}
				Log.v(TAG, "selectall is " + selectall);
				DBHelper.setAllLastViewOfCameraInfoTable(dbHelper, selectall);
				readDatabaseToHashTable();
				// Re-setting the same adapter makes the list rebind its rows from the refreshed
				// lists. It depends on onResume having created the adapter.
				cameraListItem.setAdapter(adapter);
				setConnectButtonEnable(selectall);

			}
		});

		LinearLayoutDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				// Deletes by the id field of each checked row. The index i walks the cached lists,
				// which stay unchanged until the re-read below.
				for (int i = 0; i < cameraList.size(); i++) {
					if (lastViewList.get(i).booleanValue()) {
						Log.v(TAG, "del data: name = " + cameraList.get(i).split("\t")[0]);
						Log.v(TAG, "del data: ip = " + cameraList.get(i).split("\t")[1]);
						db.delete("cameraInfo", "_id" + "="
								+ "'" + cameraList.get(i).split("\t")[2] + "'", null);
					}
				}
				readDatabaseToHashTable();
				setConnectButtonEnable(false);
				if (cameraListNum == 0) {
					setSelectAllButtonEnable(false);
				}
				cameraListItem.setAdapter(adapter);
			}

		});

		LinearLayoutConnect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				connectCamera();
			}

		});

		setSelectAllButtonEnable(false);
		setConnectButtonEnable(false);
		// If the check fails only the in-memory list is cleared; the re-read that follows rebuilds
		// it from the table anyway.
		boolean nameCheck = DBHelper.checkDBIntegrity(dbHelper);
		if (!nameCheck) {
			cameraList.clear();
		}
		readDatabaseToHashTable();

		// Cameras checked in an earlier session are opened straight away when the activity is
		// created.
		if (checkedBoxNum > 0) {
			connectCamera();
		}

	}

	@Override
	public void onRestart() { // back from other activity
		super.onRestart();
		Log.i(TAG, "onRestart");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// Clears the shared dialog flag so later network checks can show their alert again.
		Utility.setIsAlertDialogShowing(false);
		scanCamera.setEnabled(true);

		if (!db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		readDatabaseToHashTable();

		// A fresh adapter is built on every resume, because rows may have been added or changed in
		// EditCamera or ScanCamera.
		adapter = new MyAdapter(CameraList.this);
		cameraListItem.setAdapter(adapter);

		if (cameraListNum > 0) {
			setSelectAllButtonEnable(true);
		} else {
			setSelectAllButtonEnable(false);
		}

		if (checkedBoxNum > 0) {
			setConnectButtonEnable(true);
		} else {
			setConnectButtonEnable(false);
		}

		// Refresh and button state are handled before the base onResume runs.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
	}

	/**
	 * Nothing happens without a network connection or when no camera is checked. Viewing always
	 * starts at camera index 0, and backPress is cleared first.
	 */
	public void connectCamera() {
		Log.i(TAG, "connectCamera");
		if (Utility.checkNetworkStatus(ctx, true, this, false)) {
			MjpegCameraView.backPress = false;
			if (checkedBoxNum > 0) {
				MjpegCameraView.curCameraIndex = 0;
				Intent mjpegView = new Intent(ctx, MjpegCameraView.class);
				startActivity(mjpegView);
			}
		}

	}

	public ArrayList<String> getList() {
		return cameraList;
	}

	private void setConnectButtonEnable(boolean isEnable) {

		// getCompoundDrawables returns left, top, right and bottom, so index 1 is the top icon.
		// The layouts must give both texts a top drawable.
		Drawable connectDraw[] = textConnect.getCompoundDrawables();
		Drawable DeleteDraw[] = textRemove.getCompoundDrawables();

		LinearLayoutConnect.setEnabled(isEnable);
		// Connect and Delete are enabled and disabled together because both act on the checked
		// rows.
		LinearLayoutDelete.setEnabled(isEnable);

		if (isEnable) {
			connectDraw[1].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			DeleteDraw[1].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			textConnect.setTextColor(Color.WHITE);
			textRemove.setTextColor(Color.WHITE);
		} else {
			connectDraw[1].setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
			DeleteDraw[1].setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
			textConnect.setTextColor(Color.DKGRAY);
			textRemove.setTextColor(Color.DKGRAY);
		}
	}

	private void setSelectAllButtonEnable(boolean isEnable) {

		Drawable selectDraw[] = textSelectAll.getCompoundDrawables();

		LinearLayoutSelectAll.setEnabled(isEnable);

		if (isEnable) {
			selectDraw[1].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			textSelectAll.setTextColor(Color.WHITE);
		} else {
			selectDraw[1].setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
			textSelectAll.setTextColor(Color.DKGRAY);
		}

	}

	/**
	 * Keeps the two lists and both counters consistent by clearing them all before the query. Any
	 * lastView value other than "y" counts as unchecked. The database is reopened if it was
	 * closed.
	 */
	private void readDatabaseToHashTable() {
		CameraInfoTable camInfoTab = null;
		lastViewList.clear();
		cameraList.clear();
		checkedBoxNum = 0;

		if (!db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		Cursor cursor = db.query("cameraInfo", DBHelper.columns, null, null, null, null, null, null);
		cameraListNum = 0;

		while (cursor.moveToNext()) {
			camInfoTab = new CameraInfoTable(cursor);
			boolean lastview = false;
			if (camInfoTab.getLastView().equals("y")) {
				lastview = true;
			} else {
				lastview = false;
			}
			lastViewList.add(lastview);

			String cameraName = camInfoTab.getCameraName();
			String cameraIP = camInfoTab.getCameraIP();
			int cameraID = camInfoTab.getID();
			cameraList.add(cameraName + "\t" + cameraIP + "\t" + cameraID);

			if (lastview) {
				checkedBoxNum++;
			}
			cameraListNum++;
		}
		cursor.close();
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cameraList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyView myv = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_cameralistitem, null);
				myv = new MyView();

				myv.item = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
				myv.checkBox = (CheckBox) convertView.findViewById(R.id.cameraListCheckBox);
				myv.title = (TextView) convertView.findViewById(R.id.cameraListName);

				convertView.setTag(myv);
			} else {
				myv = (MyView) convertView.getTag();
			}

			myv.checkBox.setChecked(lastViewList.get(position));
			myv.title.setText(cameraList.get(position).split("\t")[0]);
			convertView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
				}
				
			});
			// Tapping the row body opens EditCamera in edit mode (12) with the full tab-joined row
			// string.
			myv.item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent cameraInfo = new Intent(ctx, EditCamera.class);					
					cameraInfo.putExtra("cameraName_IP_ID", cameraList.get(position));
					cameraInfo.putExtra("LAST_ACTION", 12);
					Log.v(TAG, "position = " + position);   
					Log.v(TAG, "cameraList.get(position) = " + cameraList.get(position));  
					startActivity(cameraInfo);
				}
			});

			myv.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Connect is disabled first and turned back on only if a checked row remains
					// after the re-read.
					setConnectButtonEnable(false);
					Log.v(TAG, "" + cameraList.get(position).split("\t")[0]);
					Log.v(TAG, "" + cameraList.get(position).split("\t")[1]);
					String _id = cameraList.get(position).split("\t")[2];
					Log.v(TAG, "_id = " + _id);
					ContentValues values = new ContentValues();

					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}

					// The new state is taken from the cached list rather than the CheckBox. The
					// list is not rebound here, because the CheckBox has already toggled its own
					// display.
					boolean isChecked = !lastViewList.get(position).booleanValue();
					if (isChecked) {
						values.put("lastView", "y");
					} else {
						values.put("lastView", "n");
					}
					DBHelper.checkDatabaseLocked();
					db.update("cameraInfo", values, "_id" + "=" + "'"
							+ _id + "'", null);
					readDatabaseToHashTable();

					// The labelled block stops the scan at the first checked row, so Connect is
					// enabled at most once.
					loop: {
						for (int i = 0; i < lastViewList.size(); i++) {
							if (lastViewList.get(i).booleanValue() == true) {
								setConnectButtonEnable(true);
								break loop;
							}
						}
					}
				}
			});

			return convertView;
		}
	}

	static class MyView {
		TextView title;
		RelativeLayout item;
		CheckBox checkBox;
	}

}
