/*
 * Opens the app's SQLite file through one shared helper and one cached writable connection,
 * defines the tables cameraInfo, cameraFW and cameraProfile, and offers static queries over
 * cameraInfo. getInstance creates the helper once, and getWritableDatabase stores the connection
 * in the static db, which checkDatabaseLocked also reads, so getWritableDatabase has to run first.
 * Rows come back as CameraInfoTable objects built from the columns projection, whose order matches
 * the cameraInfo schema.
 */
package com.mivarex.securview.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivarex.securview.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";

	// 데이터 베이스를 생성하거나 오픈할때 사용할 메소드
	private static volatile DBHelper dbHelper = null;
	/**
	 * Static, so every caller shares one connection, and volatile, so other threads see it once it
	 * is set.
	 */
	private static volatile SQLiteDatabase db = null;

	// 테이블 이름
	public static final String TABLE_NAME = "cameraInfo";
	public static final String TABLE_NAME_FW = "cameraFW";
	public static final String TABLE_NAME_PROFILE = "cameraProfile";

	// 오브젝트 키값
	public static final String CAMERA_NAME = "cameraName";
	public static final String CAMERA_IP = "cameraIp";
	public static final String CAMERA_MAC = "cameraMac";
	public static final String CAMERA_PORT = "cameraPort";
	public static final String CAMERA_RTSP_URL = "cameraRtspUrl";
	public static final String CAMERA_HTTP_URL = "cameraHttpUrl";
	public static final String CAMERA_AUDIO_WAV_URL = "cameraAudioWavUrl";
	public static final String CAMERA_IMAGE_URL = "cameraImageUrl";
	public static final String CAMERA_MODEL_NAME = "cameraModelName";
	public static final String CAMERA_BRAND_NAME = "cameraBrandName";
	public static final String USER_NAME = "userName";
	public static final String USER_PW = "userPw";
	public static final String LAST_VIEW = "lastView";
	
	public static final String FW_VERSION = "fw_version";

	private static final String DATABASE_NAME = "camera_info.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * This order must match both the CREATE TABLE statement and the positions CameraInfoTable
	 * reads.
	 */
	public static final String[] columns = { "_id", CAMERA_NAME,
			CAMERA_IP, CAMERA_MAC, CAMERA_PORT, CAMERA_RTSP_URL,
			CAMERA_HTTP_URL, CAMERA_AUDIO_WAV_URL, CAMERA_IMAGE_URL,
			CAMERA_MODEL_NAME, CAMERA_BRAND_NAME, USER_NAME, USER_PW,
			LAST_VIEW };

	public static final String[] columns_fw = { "_id", CAMERA_MODEL_NAME,
		FW_VERSION };
	/**
	 * Projects only the MAC, so CameraFW reads it as column 0.
	 */
	public static final String[] columns_profile = { CAMERA_MAC };
	
	/**
	 * Double-checked creation takes the lock only while the helper is still null. The context from
	 * the first call is the one kept, and later contexts are ignored.
	 */
	public static DBHelper getInstance(Context context) {
		Log.i(TAG, "getInstance() of DBHelper, dbHelper " + dbHelper);
		
		if (dbHelper == null) {
			synchronized (DBHelper.class) {
				if (dbHelper == null) {
					dbHelper = new DBHelper(context);
					Log.d(TAG, "getInstance() new DBHelper(), dbHelper "
							+ dbHelper);
				}
			}
		}
		return dbHelper;
	}

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The first call opens the database through the superclass and caches it. Later calls return
	 * the cached connection and reopen it only when it has been closed.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		Log.i(TAG, "getWritableDatabase() of DBHelper, db " + db);
		if (db == null) {
			synchronized (DBHelper.class) {
				Log.d(TAG, "db first time getWritableDatabase() of DBHelper");
				db = super.getWritableDatabase();
			}
		}

		if (db != null && !db.isOpen()) {
			Log.d(TAG, "db.isOpen = false, then getWritableDatabase() of DBHelper");
			db = super.getWritableDatabase();
		}

		return db;
	}

	/**
	 * Polls every 10 ms while the shared connection reports a lock held by this thread or another,
	 * then logs the total wait; for example, five polls log 50 millisecs. db must already be set
	 * by getWritableDatabase, or the first check throws NullPointerException.
	 */
	public static synchronized void checkDatabaseLocked() {
		int i = 0;
		while (db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
			i++;
			Log.w(TAG,
					"db is locked by other or current threads (in the DBHelper.checkDatabaseLocked()), db "
							+ db);
			try {
				Thread.sleep(10); // 10 milli sec
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt(); // kept for the caller, who stops waiting
				break;
			}
		}
		
		if (i > 0)
			Log.d(TAG, "DBHelper.checkDatabaseLocked() is locked " + (i * 10)
					+ " millisecs");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "DBHelper onCreate()");
		createTable(db);
	}

	/**
	 * Drops all three tables and recreates them, so stored cameras, firmware rows and profile MACs
	 * are all lost on a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "DBHelper onUpgrade() oldVersion=" + oldVersion + ", newVersion=" + newVersion);
		db.execSQL("DROP TABLE " + TABLE_NAME + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_FW + ";");
		db.execSQL("DROP TABLE " + TABLE_NAME_PROFILE + ";");
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		Log.i(TAG, "DBHelper createTable()");
		// cameraPort is declared INTEGER while the other text fields are CHAR, yet CameraInfoTable
		// still reads it with getString.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CAMERA_NAME
				+ " CHAR, " + CAMERA_IP + " CHAR, "
				+ CAMERA_MAC + " CHAR, " + CAMERA_PORT + " INTEGER, "
				+ CAMERA_RTSP_URL + " CHAR, " + CAMERA_HTTP_URL + " CHAR, " + CAMERA_AUDIO_WAV_URL + " CHAR, " 
				+ CAMERA_IMAGE_URL + " CHAR, " + CAMERA_MODEL_NAME + " CHAR, " 
				+ CAMERA_BRAND_NAME + " CHAR, "	+ USER_NAME + " CHAR, "
				+ USER_PW + " CHAR, "+ LAST_VIEW + " CHAR"
				+ ");");
		db.execSQL("CREATE TABLE " + TABLE_NAME_FW + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CAMERA_MODEL_NAME
				+ " CHAR, " + FW_VERSION + " CHAR"
				+ ");");
		db.execSQL("CREATE TABLE " + TABLE_NAME_PROFILE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CAMERA_MAC
				+ " CHAR);");
		
	}

	/**
	 * The where clause is passed through as given, with no arguments. Only the first matching row
	 * is used, and at least one row must match, because the constructor reads from the cursor
	 * position unchecked.
	 */
	public static CameraInfoTable getSingleRowOfCameraInfoTable(DBHelper dbHelper, String primaryKeyWhereClause) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query(DBHelper.TABLE_NAME, DBHelper.columns, primaryKeyWhereClause, null, null, null, null, null);
		cursor.moveToFirst();
		CameraInfoTable camInfoTab = new CameraInfoTable(cursor);
		cursor.close();
		return camInfoTab;
	}

	/**
	 * When onlyLastViewChecked is true, keeps only rows whose lastView is exactly "y", the value
	 * setAllLastViewOfCameraInfoTable writes, and rows with null or "n" are skipped.
	 */
	public static ArrayList<CameraInfoTable> getCameraInfoTableArray(
			DBHelper dbHelper, boolean onlyLastViewChecked) {
		ArrayList<CameraInfoTable> camInfoTabArray = new ArrayList<CameraInfoTable>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null,
				null, null);
		while (cursor.moveToNext()) {
			CameraInfoTable camInfoTab = new CameraInfoTable(cursor);

			if (onlyLastViewChecked) {
				String s = camInfoTab.getLastView();

				if ((s != null) && s.equals("y")) {
					camInfoTabArray.add(camInfoTab);
				}
			} else {
				camInfoTabArray.add(camInfoTab);
			}
		}
		cursor.close();

		return camInfoTabArray;
	}

	/**
	 * When decrypt is true, logs values through the decrypting getters; otherwise it logs every
	 * column as stored.
	 */
	public static void printCameraInfoTable(DBHelper dbHelper,
			boolean decrypt) {
		if (decrypt) {
			ArrayList<CameraInfoTable> camInfoTabArray = getCameraInfoTableArray(
					dbHelper, false);
			printCameraInfoTableArray(camInfoTabArray);
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.query(DBHelper.TABLE_NAME, DBHelper.columns,
					null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				Log.d(TAG, "camInfoData " + cursor.getString(1));
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					Log.v(TAG, "camInfoData " + cursor.getString(i));
				}
			}
			cursor.close();
		}
	}

	public static void printCameraInfoTableArray(
			ArrayList<CameraInfoTable> camInfoTabArray) {
		CameraInfoTable camInfoTab;
		for (int i = 0; i < camInfoTabArray.size(); i++) {
			camInfoTab = camInfoTabArray.get(i);
			Log.d(TAG, "count " + i + ",  _id=" + camInfoTab.getID() + ",  "
					+ camInfoTab.getCameraName());
			// The password is logged as asterisks rather than as its value.
			Log
					.v(TAG,
							camInfoTabArray.get(i).getCameraIP() + ", "
									+ camInfoTabArray.get(i).getCameraMac()
									+ ", "
									+ camInfoTabArray.get(i).getCameraPort()
									+ ", "
									+ camInfoTabArray.get(i)
											.getCameraRtspUrl() + ", "
									+ camInfoTabArray.get(i)
											.getCameraHttpUrl()
									+ ", "
									+ camInfoTabArray.get(i)
											.getCameraAudioWavUrl()
									+ ", "
									+ camInfoTabArray.get(i)
											.getCameraImageUrl()
									+ ", "
									+ camInfoTabArray.get(i)
											.getCameraModelName()
									+ ", "
									+ camInfoTabArray.get(i)
											.getCameraBrandName() + ", "
									+ camInfoTabArray.get(i).getUserName()
									+ ", " + "******" + ", "
									+ camInfoTabArray.get(i).getLastView());
		}
	}

	/**
	 * Updates every row at once, since there is no where clause; "y" and "n" are the values
	 * getCameraInfoTableArray filters on.
	 */
	public static void setAllLastViewOfCameraInfoTable(DBHelper dbHelper,
			boolean bLastView) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (bLastView) {
			values.put(DBHelper.LAST_VIEW, "y"); // true
		} else {
			values.put(DBHelper.LAST_VIEW, "n"); // false
		}
		DBHelper.checkDatabaseLocked();
		
		db.update(DBHelper.TABLE_NAME, values, null, null);
	}

	/**
	 * Checks only the first row. If its decrypted name is empty, it clears cameraInfo and
	 * cameraProfile, leaves cameraFW, and returns false; an empty table returns true.
	 */
	public static boolean checkDBIntegrity(DBHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query(DBHelper.TABLE_NAME, DBHelper.columns,
				null, null, null, null, null, null);

		if (cursor.moveToNext()) {
			CameraInfoTable camInfoTab = new CameraInfoTable(cursor);
			if (camInfoTab.getCameraName().equals("")) {
				db.delete(DBHelper.TABLE_NAME, null, null);
				db.delete(DBHelper.TABLE_NAME_PROFILE, null, null);
				cursor.close();
				return false;
			}
		}

		cursor.close();
		return true;
	}
}
