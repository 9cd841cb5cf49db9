/*
 * Keeps the stored camera list, the profile table and the firmware table in step with each other
 * and with a firmware list fetched over HTTP. checkCameraProfile must run first, because it is the
 * only place that sets dbHelperFW and dbFW, which writeMAC, doFirmwareCheck, checkSrvCGI and
 * updateData all use. downloadFWList fills versionListSrv. doFirmwareCheck compares that list with
 * the stored first line, updateData copies it into cameraFW, and checkSrvCGI matches it against
 * each camera's reported version. checkSrvCGI and checkProperty share the static propertyCount and
 * hand off to each other to produce an int result code.
 */
package com.mivarex.securview.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivarex.securview.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraFW {
	private static String TAG = CameraFW.class.getSimpleName();
	ArrayList<String> versionListSrv = new ArrayList<String>();
	ArrayList<String> versionListProfile = new ArrayList<String>();
	/**
	 * Holds camera MACs from cameraInfo in query order, and writeMAC writes this list back to the
	 * profile table.
	 */
	ArrayList<String> cameraListMAC = new ArrayList<String>();

	DBHelper dbHelperFW;
	SQLiteDatabase dbFW;
	private NIPCA nipca;
	/**
	 * Static and public, so one value is shared by every instance; checkProperty maps it to a
	 * result code and checkSrvCGI resets it to -1.
	 */
	public static int propertyCount;
	public static String showText;
	public static final int PROPERTYCOUNT = 10;
	static final int NOCHANGE = -2;
	/**
	 * Holds the server lines already reported during one checkSrvCGI pass, so two cameras of the
	 * same outdated model list that line only once.
	 */
	ArrayList<String> checkCameraModelName = new ArrayList<String>();

	/**
	 * Returns true and rewrites the profile table when the stored MACs differ from the camera list
	 * in size, order or content. The comparison is by position: cameras [A, B] against profile [B,
	 * A] mismatch at index 0 and count as a change. An empty profile always counts as a change, so
	 * with no cameras every call returns true and writeMAC inserts nothing.
	 */
	public boolean checkCameraProfile(Context ctx) {
		boolean isChanged = false;
		Log.v(TAG, "checkProperty = " + propertyCount + " start cameraFW");
		dbHelperFW = DBHelper.getInstance(ctx);
		dbFW = dbHelperFW.getWritableDatabase();

		Cursor cursor = dbFW.query(DBHelper.TABLE_NAME, DBHelper.columns, null, null,
				null, null, null, null);
		cameraListMAC.clear();
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				CameraInfoTable camInfoTab = new CameraInfoTable(cursor);
				String profileMAC = camInfoTab.getCameraMac();
				Log.v(TAG, "profileMAC = " + profileMAC);
				cameraListMAC.add(profileMAC);
			}
		}
		cursor.close();

		versionListProfile.clear();
		cursor = dbFW.query(DBHelper.TABLE_NAME_PROFILE,
				DBHelper.columns_profile, null, null, null, null, null, null);
		String profileLastMAC;
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				profileLastMAC = cursor.getString(0);
				profileLastMAC = IPCamCipher.decrypt(profileLastMAC);
				Log.v(TAG, "profileLastMAC = " + profileLastMAC);
				versionListProfile.add(profileLastMAC);
			}
		}
		for (int i = 0; i < versionListProfile.size(); i++) {
			Log.v(TAG, "versionListProfile(0) = " + versionListProfile.get(i));
		}
		for (int i = 0; i < cameraListMAC.size(); i++) {
			Log.v(TAG, "cameraListMAC(0) = " + cameraListMAC.get(i));
		}
		if ((versionListProfile.isEmpty())
				|| versionListProfile.size() != cameraListMAC.size()) {
			Log.v(TAG,
					"versionListProfile.isEmpty()) || versionListProfile.size()!=cameraListMAC.size()");
			isChanged = true;
			writeMAC(ctx);
		} else {
			for (int i = 0; i < versionListProfile.size(); i++) {
				if (!versionListProfile.get(i).equals(cameraListMAC.get(i))) {
					Log.v(TAG,
							"!versionListProfile.get(j).equals(cameraListMAC.get(j))");
					isChanged = true;
					writeMAC(ctx);
					break;
				}
			}
		}
		cursor.close();
		return isChanged;
	}

	/**
	 * Replaces the whole profile table: it deletes every row, then inserts one row per
	 * cameraListMAC entry in list order, each passed through IPCamCipher.encrypt.
	 */
	private void writeMAC(Context ctx) {
		Log.v(TAG, "writeMAC");
		if (!dbFW.isOpen()) {
			dbFW = dbHelperFW.getWritableDatabase();
		}
		DBHelper.checkDatabaseLocked();
		dbFW.delete(DBHelper.TABLE_NAME_PROFILE, null, null);
		String profileMAC;
		for (int i = 0; i < cameraListMAC.size(); i++) {
			profileMAC = cameraListMAC.get(i);
			ContentValues FWValues = new ContentValues();
			FWValues.put(DBHelper.CAMERA_MAC,
					IPCamCipher.encrypt(profileMAC));
			DBHelper.checkDatabaseLocked();
			dbFW.insert(DBHelper.TABLE_NAME_PROFILE, null, FWValues);
		}
	}

	/**
	 * versionListSrv is cleared only once the body is buffered. A failed request keeps the
	 * previous list, while a failure mid-read leaves the list partly filled.
	 * ClientProtocolException is caught first and ignored, other I/O errors print a stack trace,
	 * and neither reaches the caller.
	 */
	public void downloadFWList() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(
				System.getProperty("securview.firmware.url", "http://vendor.example/downloads/firmware/CameraFirmware.txt"));

		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity buf = new BufferedHttpEntity(entity);

			InputStream is = buf.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			versionListSrv.clear();
			while ((line = reader.readLine()) != null) {
				versionListSrv.add(line);
			}

			reader.close();
			is.close();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when cameraFW is empty, or when the model part of its first row differs from
	 * the first downloaded line. Example: updateData stores a first line "R7" with no colon as
	 * model "R7" and version "R7", so the joined "R7:R7" yields "R7", and a server first line "R8"
	 * gives true. A non-empty table with an empty versionListSrv gives false.
	 */
	public boolean doFirmwareCheck(Context ctx) {
		
		boolean fwChanged = false;
		String modelNameDB, versionDB;
		Log.i(TAG, "doFirmwareCheck");
		String dataDB = "";
		ArrayList<String> versionListDB = new ArrayList<String>();
		if (!dbFW.isOpen()) {
			dbFW = dbHelperFW.getWritableDatabase();
		}
		Cursor cursor = dbFW.query(DBHelper.TABLE_NAME_FW, DBHelper.columns_fw, null,
				null, null, null, null, null);
		if (cursor.getCount() != 0) {
			
			while (cursor.moveToNext()) {
				modelNameDB = cursor.getString(1);
				versionDB = cursor.getString(2);
				versionListDB.add(modelNameDB + ":" + versionDB);
			}
			try {
				// A first row with empty model and version joins to ":", which split turns into an
				// empty array, so the catch leaves dataDB as the empty string.
				dataDB = versionListDB.get(0).split(":")[0];
			} catch (ArrayIndexOutOfBoundsException ex) {
				Log.e(TAG, "ArrayIndexOutOfBoundsException in check data DB");
			}
			cursor.close();

			if (!versionListSrv.isEmpty()
					&& !dataDB.equals(versionListSrv.get(0))) {
				fwChanged = true;
			}
		} else {
			cursor.close();
			fwChanged = true;
		}
		return fwChanged;
	}

	/**
	 * Asks every stored camera for its firmware version and collects each server line
	 * "model:version" whose version differs from a camera of that model, then picks the result
	 * code.
	 */
	public int checkSrvCGI(Context ctx) {
		Log.i(TAG, "checkSrvCGI");
		String textFW = "";
		String cameraIP, cameraUser, cameraPW, cameraModelName, cameraName;
		String modelNameVersionCGI;

		nipca = new NIPCA();

		checkCameraModelName.clear();
		ArrayList<CameraInfoTable> camInfoTabArray = DBHelper
				.getCameraInfoTableArray(dbHelperFW, false);
		for (int i = 0; i < camInfoTabArray.size(); i++) {
			CameraInfoTable camInfoTab = camInfoTabArray.get(i);
			cameraIP = camInfoTab.getCameraIP();
			cameraUser = camInfoTab.getUserName();
			cameraPW = camInfoTab.getUserPw();
			cameraModelName = camInfoTab.getCameraModelName();
			int retryCount = 0;
			do {
				cameraName = camInfoTab.getCameraName();
				Log.d(TAG, "cameraName = " + cameraName + " "
						+ (i + 1) + "/" + camInfoTabArray.size());
				Log.v(TAG, "cameraIP =" + cameraIP);
				Log.v(TAG, "cameraModelName =" + cameraModelName);
				Log.v(TAG, "retry count =" + retryCount);
				modelNameVersionCGI = nipca.getFWVersion(cameraModelName,
						cameraIP, cameraUser, cameraPW);
				Log.v(TAG, "modelNameVersionCGI =" + modelNameVersionCGI);
				// The leading "V" or "v" is dropped so that "V1.02" compares equal to a server
				// version "1.02".
				if (modelNameVersionCGI != null
						&& (modelNameVersionCGI.startsWith("V") || modelNameVersionCGI
								.startsWith("v"))) {
					modelNameVersionCGI = modelNameVersionCGI.substring(1);
					Log.v(TAG,
							"after remove V of modelNameVersionCGI ="
									+ modelNameVersionCGI);
				}
				retryCount++;
			} while (retryCount < 3 && modelNameVersionCGI.equals(""));
			// Starts at index 2, so the first two downloaded lines are never matched; the break
			// means only the first line for a model is checked.
			for (int j = 2; j < versionListSrv.size(); j++) {
				if (versionListSrv.get(j).contains(":")
						&& versionListSrv.get(j).split(":")[0]
								.equals(cameraModelName)) {
					Log.v(TAG, "camera model name in versionListSrv list is "
							+ versionListSrv.get(j).split(":")[0]);
					// An empty version means the camera gave no answer after three tries, so it is
					// not reported. Example: camera "M1" reports "1.02" and the server has
					// "M1:1.03", so "M1:1.03\n" is appended.
					if (!modelNameVersionCGI.equals(versionListSrv.get(j)
							.split(":")[1])
							&& !modelNameVersionCGI.equals("")) {
						if (!checkCameraModelName
								.contains(versionListSrv.get(j))) {
							checkCameraModelName.add(versionListSrv.get(j));
							textFW = textFW + versionListSrv.get(j) + "\n";
							Log.v(TAG, "textFW = " + textFW);
						}
					}
					break;
				}
			}
		}

		Log.d(TAG, "final text =" + textFW);

		// Once any line has been appended, the collected text goes to the static showText and the
		// method returns 11.
		if (textFW != "") {
			
			Log.v(TAG, "call showFwAlertDialog (textFW!=null)");
			showText = textFW;
			return 11;
		} else if (propertyCount != PROPERTYCOUNT) {
			Log.v(TAG, "call checkProperty (!isTen)");
			return checkProperty(ctx);
		} else {
			Log.v(TAG, "call checkProperty (textFW = null and isTen)");
			propertyCount = -1;
			return -1;
		}
	}

	/**
	 * Maps propertyCount to a code: 0 gives 0, -1 gives -1, 1 to 9 give NOCHANGE, and
	 * PROPERTYCOUNT runs checkSrvCGI. Any other value, such as 11 or -5, falls through to 0.
	 */
	public int checkProperty(Context ctx) {
		Log.v(TAG, "checkProperty =" + propertyCount);
		if (propertyCount == 0) {
			Log.d(TAG, "propertyCount = 0");
			return 0;
		} else if (propertyCount == -1) {
			Log.d(TAG, "propertyCount = -1");
			return -1;
		} else if (propertyCount == PROPERTYCOUNT) {
			Log.d(TAG, "propertyCount == 10");
			return checkSrvCGI(ctx);
		} else if (propertyCount > 0 && propertyCount < PROPERTYCOUNT) {
			Log.d(TAG, "propertyCount 1-9");
			return NOCHANGE;
		}
		return 0;
	}

	public void updateData(Context ctx) {
		if (!dbFW.isOpen()) {
			dbFW = dbHelperFW.getWritableDatabase();
		}
		DBHelper.checkDatabaseLocked();
		dbFW.delete(DBHelper.TABLE_NAME_FW, null, null);
		String modelNameSrv = "";
		String versionSrv = "";
		for (int i = 0; i < versionListSrv.size(); i++) {
			try {
				if (!versionListSrv.get(i).contains(":")) {
					modelNameSrv = versionListSrv.get(0);
					versionSrv = versionListSrv.get(0);
				} else {
					modelNameSrv = versionListSrv.get(i).split(":")[0];
					versionSrv = versionListSrv.get(i).split(":")[1];
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				Log.e(TAG, "ArrayIndexOutOfBoundsException in updateData");
			}
			ContentValues FWValues = new ContentValues();
			FWValues.put(DBHelper.CAMERA_MODEL_NAME, modelNameSrv);
			FWValues.put(DBHelper.FW_VERSION, versionSrv);
			DBHelper.checkDatabaseLocked();
			dbFW.insert(DBHelper.TABLE_NAME_FW, null, FWValues);
		}
		Log.d(TAG, "save propertyCount = " + propertyCount);
	}
}
