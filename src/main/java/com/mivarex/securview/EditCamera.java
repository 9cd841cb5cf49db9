/*
 * Screen for adding a new IP camera or editing a stored one, then saving it to the cameraInfo
 * table. onCreate fills the camera* fields from the intent extras. For LAST_ACTION 12 it replaces
 * them with the stored row picked by its _id and shows a read-only table until the edit button
 * brings up the editable form. The save button copies the form back into those fields and
 * validates them with checkInputField, then runs addCameraToDB on a worker thread; there NIPCA
 * queries the camera and a descriptive reply is parsed and inserted or updated. The fields are
 * shared between the UI thread and that worker, and isEditCameraAlive, cleared in onPause, tells
 * the worker the screen has left the foreground.
 */
package com.mivarex.securview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mivarex.securview.common.CameraInfoTable;
import com.mivarex.securview.common.DBHelper;
import com.mivarex.securview.common.IPCamCipher;
import com.mivarex.securview.common.NIPCA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;

public class EditCamera extends Activity  {
	static final String TAG = "EditCamera";
	/**
	 * Intent extras, read in onCreate, by getExtraString and by the LAST_ACTION 12 branch, so
	 * onCreate needs the intent to carry extras.
	 */
	Bundle extra;
	private NIPCA nipca;
	Context ctx;
	ProgressBar pBar;
	EditText camNameText, camIpText,camPortText,userNameText,userPwText;
	TextView camMacText,addCameraTitle,CameraInfoTitle;
	ImageButton btnEditCamera,btnSaveCamera,btnBack;
	Button btnVerifyDone;
	/**
	 * Working copy of the camera record: filled from extras or the database in onCreate,
	 * overwritten from the form on save, and completed by parseIPCamInfo before putValues writes
	 * it.
	 */
	String cameraName,cameraIP,cameraPort,cameraUser,cameraPW,cameraMac,cameraBrandName,cameraModelName,cameraHTTPUrl,cameraAudioWavUrl,cameraImageUrl;
	/**
	 * Row selector of the form _id=N, set only in the LAST_ACTION 12 branch and used by insertData
	 * to update that row.
	 */
	String whereClause;
	SQLiteDatabase db;
	DBHelper dbHelper;
	TableLayout editTextTab,textViewTab;
	/**
	 * Set once the password field gains focus; until then a save keeps cameraPW from the extras or
	 * database instead of the DEFAULT_PW placeholder shown in the field.
	 */
	boolean clickPW;
	/**
	 * Set in onResume and cleared in onPause; addCameraToDB checks it after its network request
	 * and drops the result if the screen was paused meanwhile.
	 */
	boolean isEditCameraAlive = true;

	final String DEFAULT_PORT = "80";
	final String DEFAULT_PW = "**********";	// 10 char password

	/**
	 * Read from the extra of the same name: 12 edits an existing row, 11 and 31 save a new row,
	 * and 31 also fills cameraImageUrl from the model name in onCreate.
	 */
	private int LAST_ACTION = -1;  // -1 is the default value


	public EditCamera() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_editcamera);

		ctx = this;
		dbHelper = DBHelper.getInstance(this);
		nipca = new NIPCA();

		pBar = (ProgressBar)findViewById(R.id.saveProgressBar);
		editTextTab = (TableLayout)findViewById(R.id.editTextTableLayout);
		textViewTab = (TableLayout)findViewById(R.id.textViewTableLayout);
		addCameraTitle = (TextView)findViewById(R.id.addCameraTitle);
		CameraInfoTitle = (TextView)findViewById(R.id.CameraInfoTitle);
		btnEditCamera = (ImageButton)findViewById(R.id.editCameraInfo);
		btnSaveCamera = (ImageButton)findViewById(R.id.saveCameraInfo);
		btnBack = (ImageButton)findViewById(R.id.menuBack);
		camNameText = (EditText)findViewById(R.id.edit_camera_name);
		camIpText = (EditText)findViewById(R.id.edit_camera_ip);
		camPortText = (EditText)findViewById(R.id.edit_camera_port);
		userNameText = (EditText)findViewById(R.id.enterUserName);
		userPwText = (EditText)findViewById(R.id.enterPw);
		camMacText = (TextView)findViewById(R.id.edit_camera_mac);
		// Placeholder only; replaced below by cameraPort, which itself falls back to DEFAULT_PORT
		// when its extra is missing or empty.
		camPortText.setText(DEFAULT_PORT);

		extra = getIntent().getExtras();
		// getInt gives 0 when the key is absent, a value neither switch below acts on.
		LAST_ACTION = extra.getInt("LAST_ACTION");
		Log.d(TAG, "LAST_ACTION = "+LAST_ACTION);

		// get the camera info of intent
		cameraName = getExtraString("cameraName");
		cameraIP = getExtraString("cameraIP");
		cameraPort = getExtraString("cameraPort");
		cameraUser = getExtraString("cameraUser");
		cameraPW = getExtraString("cameraPW");
		cameraMac = getExtraString("cameraMac");
		cameraBrandName = getExtraString("cameraBrandName");
		cameraModelName = getExtraString("cameraModelName");
		cameraHTTPUrl = getExtraString("cameraHTTPUrl");
		cameraAudioWavUrl = getExtraString("cameraAudioWavUrl");
		cameraImageUrl = "";

		// if the camera didn't assign the port number, then set the fefaultport.
		if (cameraPort.equals(""))
			cameraPort = DEFAULT_PORT;

		addCameraTitle.setVisibility(View.VISIBLE);
		CameraInfoTitle.setVisibility(View.INVISIBLE);
		pBar.setVisibility(View.INVISIBLE);	//at first hide the progressbar
		// Starts in editable mode; the LAST_ACTION 12 branch switches to the read-only table.
		showSaveUI(true);

		switch (LAST_ACTION){

			case 12:{
				addCameraTitle.setVisibility(View.INVISIBLE);
				CameraInfoTitle.setVisibility(View.VISIBLE);
				showSaveUI(false);

				// Without a network the edit button is hidden and disabled, so a stored camera can
				// only be viewed.
				if (!Utility.checkNetworkStatus(ctx, false, this, false)){
					btnEditCamera.setVisibility(View.INVISIBLE);
					btnEditCamera.setEnabled(false);
				}
				// The extra is tab-separated: index 1 is host:port and index 2 the row _id, e.g.
				// "cam\thost:8080\t7" gives ipOnly "host", portOnly "8080" and whereClause
				// "_id=7".
				String cameraName_IP_ID = extra.getString("cameraName_IP_ID");
				String cameraIP_fromCameraList = cameraName_IP_ID.split("\t")[1];
				String ipOnly = cameraIP_fromCameraList.split(":")[0];
				String portOnly = cameraIP_fromCameraList.split(":")[1];
				int _id = Integer.parseInt(cameraName_IP_ID.split("\t")[2]);
				whereClause = "_id="+_id;
				Log.d(TAG, "_id = "+_id);

				// extract info directly from the DB
				CameraInfoTable camInfoTab = DBHelper.getSingleRowOfCameraInfoTable(dbHelper,whereClause);

				TextView cameraNameTextView = (TextView)findViewById(R.id.cameraInfoName);
				TextView cameraIpTextView = (TextView)findViewById(R.id.cameraInfoIp);
				TextView cameraPortTextView = (TextView)findViewById(R.id.cameraInfoPort);
				TextView userNameTextView = (TextView)findViewById(R.id.cameraInfoUserName);
				TextView userPWTextView = (TextView)findViewById(R.id.cameraInfoUserPW);
				TextView cameraMacTextView = (TextView)findViewById(R.id.cameraInfoMac);

				cameraNameTextView.setText(camInfoTab.getCameraName());
				cameraIpTextView.setText(ipOnly);
				cameraPortTextView.setText(portOnly);
				userNameTextView.setText(camInfoTab.getUserName());
				userPWTextView.setText(DEFAULT_PW);
				// text password input type, so the shown text is masked
				userPWTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				cameraMacTextView.setText(camInfoTab.getCameraMac());

				// Copied into the working fields so the form and a later save start from the
				// stored values; cameraPW holds the stored password while the field only shows
				// DEFAULT_PW.
				cameraName = camInfoTab.getCameraName();
				cameraIP = ipOnly;
				cameraPort = portOnly;
				cameraUser = camInfoTab.getUserName();
				cameraPW = camInfoTab.getUserPw();
				cameraMac = camInfoTab.getCameraMac();

				userPwText.setText(DEFAULT_PW);
				break;
			}
			case 31:{
				// The image URL is looked up from the model name in the extras; parseIPCamInfo
				// overwrites it on a successful save.
				cameraImageUrl = NIPCA.getImageEntry(cameraModelName);
				break;
			}
		}

		camNameText.setText(cameraName);
		camNameText.setSingleLine(true);
		camNameText.setHorizontallyScrolling(true);
		camIpText.setText(cameraIP);
		camIpText.setSingleLine(true);
		camIpText.setHorizontallyScrolling(true);
		camPortText.setText(cameraPort);
		camPortText.setSingleLine(true);
		camPortText.setHorizontallyScrolling(true);
		userNameText.setText(cameraUser);
		userNameText.setSingleLine(true);
		userNameText.setHorizontallyScrolling(true);

		// when the edit text is clicked, it shall clear the password text content.
		userPwText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					userPwText.setText("");
					clickPW = true;
				}
			}
		});
		
		camMacText.setText(cameraMac);
		
		btnEditCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only switches to the editable layout; the form fields were already filled in
				// onCreate.
				showSaveUI(true);
			}
		});
		
		btnSaveCamera.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// save the data in the edittext and send to the databse
				Log.i(TAG, "btnSaveCamera.");
				cameraName = camNameText.getText().toString();
				cameraIP = camIpText.getText().toString();
				cameraPort = camPortText.getText().toString();
				cameraUser = userNameText.getText().toString();

				// Without focus the field may still hold DEFAULT_PW, so cameraPW keeps its earlier
				// value; after focus even an empty field is taken, which checkInputField then
				// rejects.
				if(clickPW)
					cameraPW = userPwText.getText().toString();
				
				if(checkInputField()){
					// addCameraToDB blocks on a network request, so it runs off the UI thread; it
					// locks and unlocks the form through setSaveButtonEnable, which posts to the
					// UI thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// 11 and 31 insert a new row, 12 updates the row named by whereClause;
							// any other value saves nothing.
							switch (LAST_ACTION){
								case 11:
								case 31:
									addCameraToDB(true);
									break;
								case 12:
									addCameraToDB(false);
									break;
							}
						}
					}).start();
				}
			}
		});

		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});
	}

	@Override
	public void onRestart() {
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
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Move the cursor to the end of the camera name
		camNameText.setSelection(camNameText.getText().length());
		// Restored here because onPause clears it; the receiver registered here is unregistered in
		// onPause.
		isEditCameraAlive = true;
		Utility.registerReceiver(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
		isEditCameraAlive = false;
		Utility.unregisterReceiver(this);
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
	 * Returns the string extra for key, or "" when it is absent, so later equals and trim calls on
	 * the camera fields always have a non-null string.
	 */
	private String getExtraString(String key) {
		String value = extra.getString(key);

		if (value == null)
			 value = "";
		return value;
	}

	/**
	 * Gathers the localized label of every empty or out-of-range field into one comma-separated
	 * list and, if any, shows a single alert and returns false; e.g. an empty name and port 70000
	 * give the name label, ", ", the port label, then the format-error text and a period.
	 */
	private boolean checkInputField(){
		Log.i(TAG, "checkInputField()");

		boolean fieldVaild = true;
		String multiLangage_name = getString(R.string.text_name);
		String multiLangage_ip = getString(R.string.text_hostname_ip);
		String multiLangage_port = getString(R.string.text_port);
		String multiLangage_username = getString(R.string.user_name);
		String multiLangage_pw = getString(R.string.password);
		String multiLangage_formatError = getString(R.string.format_error);
		boolean showComma = false;
		String alertMsg="";
		String alertTitle;
		
		if(cameraName.trim().equals("")){
			if(showComma){alertMsg += ", ";}
			
			alertMsg += multiLangage_name;
			showComma =true;
		}
		
		if(cameraIP.trim().equals("")){
			if(showComma){alertMsg += ", ";}
			
			alertMsg += multiLangage_ip;
			showComma =true;
		}
		// if the camera didn't assign the port number, then check the fefaultport.
		if(cameraPort.trim().equals(""))
		{
			if(showComma){alertMsg += ", ";}
			
			alertMsg += multiLangage_port;
			showComma =true;							
		}
		else
		{
			// A non-empty port must be an integer in 1..65535; 0 or 70000 add the port label.
			int intCameraPort = Integer.parseInt(cameraPort);				
			if(intCameraPort<1 || intCameraPort>65535)
			{
				if(showComma){alertMsg += ", ";}
				
				alertMsg += multiLangage_port;
				showComma =true;
			}
		}
			
		if(cameraUser.trim().equals("")){
			if(showComma){alertMsg += ", ";}
			
			alertMsg += multiLangage_username;
			showComma =true;
		}
		// Last check, so it does not need to set showComma.
		if(cameraPW.trim().equals("")){
			if(showComma){alertMsg += ", ";}
			
			alertMsg += multiLangage_pw;
		}

		// A non-empty message means at least one field failed; the alert lists every label
		// gathered above.
		if(!alertMsg.equals("")){
			fieldVaild = false;
			alertMsg += " "+multiLangage_formatError+".";
			alertTitle = getString(R.string.invalid_data_format);
			Log.i(TAG, alertMsg);
			Utility.showAlertDialog(ctx, alertTitle, alertMsg, this, false);
		}
		
		return fieldVaild;
	}

	/**
	 * Locks the form and, when a network is available, asks NIPCA for the camera's info at
	 * host:port with the user and password. A reply that parses as an integer is a status code: an
	 * alert is shown, the form unlocked and false returned. Any other reply is parsed and written;
	 * then the activity finishes with RESULT_OK and LAST_ACTION 21.
	 */
	private boolean addCameraToDB(boolean isAddCamera) {
		setSaveButtonEnable(false);

		// if network connection exists, use NIPCA to get camera info by IP
		// and save it to DB, otherwise nothing is saved.

		if (Utility.checkNetworkStatus(ctx, true, this, true)){
			// cameraModelName here is still the one from the extras; the model in the reply is
			// read later by parseIPCamInfo.
			String IPCamInfo = nipca.getIPCamInfo(cameraModelName, cameraIP+":"+cameraPort, cameraUser, cameraPW);
			Log.v(TAG, "isEditCameraAlive "+isEditCameraAlive);


			// The screen was paused during the request; the form stays locked and nothing is
			// saved.
			if (!isEditCameraAlive)
				return false;

			try {
				int httpStatusCode = Integer.parseInt(IPCamInfo);
				Log.d(TAG, "getIPCamInfo http status code "+httpStatusCode);

				String  multiLangage_Incorrect_usr_pw = ctx.getString(R.string.Incorrect_usr_pw);
				String  multiLangage_Incorrect_ip_port = ctx.getString(R.string.Incorrect_ip_port);
				String alertTitle = ctx.getString(R.string.fail_connect);
				// 401 reports wrong credentials; every other code, including NIPCA's no-answer and
				// timeout codes, reports a wrong host or port.
				switch (httpStatusCode)
				{
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						Utility.showAlertDialog(ctx, alertTitle, multiLangage_Incorrect_usr_pw, this, false);
						break;
					case NIPCA.HTTP_NO_ANSWER:
					case NIPCA.HTTP_TIMEOUT:
						Utility.showAlertDialog(ctx, alertTitle, multiLangage_Incorrect_ip_port, this, false);
						break;
					default:
						Utility.showAlertDialog(ctx, alertTitle, multiLangage_Incorrect_ip_port, this, false);
						break;
				}

				// The only path that unlocks the form, so the user can correct the input and save
				// again.
				setSaveButtonEnable(true);
				return false;
			} catch (NumberFormatException e) {	//not a status code, the camera info was received
				if (parseIPCamInfo(IPCamInfo))	// parse the IPCamInfo and insert to database.
					insertData(isAddCamera);
			}
		}

		// Reached after a save and also when there is no network, so the caller receives RESULT_OK
		// either way.
		Intent intent = new Intent();
		intent.putExtra("LAST_ACTION", 21);
		setResult(Activity.RESULT_OK, intent);
		EditCamera.this.finish();

		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean parseIPCamInfo(String IPCamInfo){
		try {
			String cameraMacUppercase = IPCamInfo.split("\t")[2];
			cameraMac = cameraMacUppercase.toLowerCase();
			cameraBrandName = IPCamInfo.split("\t")[3];
			cameraModelName = IPCamInfo.split("\t")[4];

			// auto get camera http URL by model name.
			cameraHTTPUrl = NIPCA.getHttpUrlEntry(cameraModelName);

			// auto get camera audio url by model name.
			cameraAudioWavUrl = NIPCA.getAudioWavEntry(cameraModelName);
			
			// auto get camera image url by model name.
			cameraImageUrl = NIPCA.getImageEntry(cameraModelName);		
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "ArrayIndexOutOfBoundsException, IPCamInfo = "+IPCamInfo,e);
			EditCamera.this.finish();
			return false;
		}
		return true;
	}
	
	/**
	 * Fills one cameraInfo row: name, host:port, an empty port column, user and password go
	 * through IPCamCipher.encrypt, e.g. host "cam" and port "8080" are stored together as
	 * "cam:8080" in cameraIp. MAC, brand, model and URLs are written on insert, and on update only
	 * while a network is up; lastView "y" is set only on insert.
	 */
	private void putValues(ContentValues values, boolean isInsertData){
		values.put("cameraName", IPCamCipher.encrypt(cameraName.trim()));
		values.put("cameraIp",IPCamCipher.encrypt(cameraIP.trim()+":"+cameraPort.trim()));
		values.put("cameraPort",IPCamCipher.encrypt(""));	//leave blank, no longer use cameraPort column .
		values.put("userName",IPCamCipher.encrypt(cameraUser.trim()));
		values.put("userPw",IPCamCipher.encrypt(cameraPW.trim()));

		if (isInsertData
				||
				(!isInsertData && Utility.checkNetworkStatus(ctx, false, this, false))){

			// camera mac should be reset if it's for updating record in database only when net work is connected,
			// or the record cameraMac will be null
			values.put("cameraMac", IPCamCipher.encrypt(cameraMac));
			values.put("cameraBrandName", cameraBrandName);
			values.put("cameraModelName", cameraModelName);
			// auto get camera url by model name.
			values.put("cameraHttpUrl", cameraHTTPUrl);
			values.put("cameraAudioWavUrl", cameraAudioWavUrl);
			values.put("cameraImageUrl", cameraImageUrl);
		}
		
		if(isInsertData){
			values.put("lastView", "y");
		}
	}
	
	/**
	 * With true it inserts a new cameraInfo row; with false it updates the row matched by
	 * whereClause, which only the LAST_ACTION 12 branch sets.
	 */
	private void insertData(boolean isInsertData){
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		putValues(values, isInsertData);

		DBHelper.checkDatabaseLocked();
		if(isInsertData)
			db.insert("cameraInfo", null, values);
		else{
			Log.d(TAG, "primaryKey "+whereClause);
			db.update("cameraInfo", values, whereClause, null);
		}
	}	
	
	
	/**
	 * Toggles between the editable table with the save button and the read-only table with the
	 * edit button; each button is enabled only while it is visible.
	 */
	private void showSaveUI(boolean editable){
    	if (editable){
    		btnEditCamera.setVisibility(View.INVISIBLE);
    		btnSaveCamera.setVisibility(View.VISIBLE);
    		editTextTab.setVisibility(View.VISIBLE);
    		textViewTab.setVisibility(View.INVISIBLE);
    	}
    	else {
    		btnEditCamera.setVisibility(View.VISIBLE);
    		btnSaveCamera.setVisibility(View.INVISIBLE);
    		editTextTab.setVisibility(View.INVISIBLE);
    		textViewTab.setVisibility(View.VISIBLE);
    	}
    	btnEditCamera.setEnabled(editable?false:true);
    	btnSaveCamera.setEnabled(editable?true:false);
	}

    private void importFileToCamInfoTab(boolean isImport, int importNum){
		File sdCard = Environment.getExternalStorageDirectory();
		File file = new File(sdCard.toString() + "/secureview.db");
    	if(importNum>0)
    		file = new File(sdCard.toString() + "/secureview"+importNum+".db");
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	if(isImport){
    		try {
    			// obtain buffered reader
    			BufferedReader br = new BufferedReader(new FileReader(file.toString()));
    			String newLine="";
    			String line = "";
    			int cameraNum = 0;
    			ContentValues values;
    			while(true){
    				line = br.readLine();
    				if(line==null)
    					break;
				    
    				newLine += line;
    				int recordTimes = 1;

    				if ((cameraNum+1)%recordTimes==0){
    					Log.v(TAG,"import record "+cameraNum);
    					values = new ContentValues();
    					values.put("cameraName", IPCamCipher.encrypt(newLine.split(",")[1]));
    					values.put("cameraIp",IPCamCipher.encrypt(newLine.split(",")[2]));
    					values.put("cameraMac",IPCamCipher.encrypt(newLine.split(",")[3]));
    					values.put("cameraPort",IPCamCipher.encrypt(newLine.split(",")[4]));
    					values.put("cameraRtspUrl",newLine.split(",")[5]);
    					values.put("cameraHttpUrl",newLine.split(",")[6]);
    					values.put("cameraAudioWavUrl",newLine.split(",")[7]);
    					values.put("cameraImageUrl",newLine.split(",")[8]);
    					values.put("cameraModelName",newLine.split(",")[9]);
    					values.put("cameraBrandName",newLine.split(",")[10]);
    					values.put("userName",IPCamCipher.encrypt(newLine.split(",")[11]));
    					values.put("userPw",IPCamCipher.encrypt(newLine.split(",")[12]));
    					values.put("lastView",newLine.split(",")[13]);
						DBHelper.checkDatabaseLocked();
    					db.insert("cameraInfo", null, values);
    					newLine="";
    				}
    				cameraNum++;
    			}

    		    br.close();
    		} catch (IOException e) {
    			Log.e(TAG,"file <- DB error");
    		}

    	}
    	else{
    		Cursor cursor = db.query("cameraInfo", DBHelper.columns,null,null,null,null,null,null);
    		try{
    			FileWriter vFile = new FileWriter(file,false);
    			while(cursor.moveToNext()){
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						switch (i) {
						case 1://camera name
						case 2://camera IP
						case 3://mac
						case 4://port
						case 11://user name
						case 12://password
							vFile.write(IPCamCipher.decrypt(cursor.getString(i)) + ",");
							break;
						default:
							vFile.write(cursor.getString(i) + ",");
							break;
						}
					}
    				vFile.write("\n");
    			}
    			vFile.flush();
    			vFile.close();
    		}
    		catch (IOException e) {
    			Log.e(TAG,"file -> DB error");
    		}
    		cursor.close();
    	}
    }
    
	/**
	 * Posts to the UI thread so addCameraToDB can call it from its worker. Disabling greys the
	 * save button, disables the form fields and shows the progress bar; enabling reverses all
	 * three.
	 */
	private void setSaveButtonEnable(final boolean isEnable){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnSaveCamera.setEnabled(isEnable);
				camNameText.setEnabled(isEnable);
				camIpText.setEnabled(isEnable);
				camPortText.setEnabled(isEnable);
				userNameText.setEnabled(isEnable);
				userPwText.setEnabled(isEnable);

				if (isEnable)
					pBar.setVisibility(View.INVISIBLE); //pBar is only shown when save button is disable (grey)
				else
					pBar.setVisibility(View.VISIBLE);

				// Change button alpha so user can know that it's disabled
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					if (isEnable)
						btnSaveCamera.setColorFilter(Color.TRANSPARENT);
					else
						btnSaveCamera.setColorFilter(Color.DKGRAY);
				} else {
					if (isEnable)
						btnSaveCamera.setAlpha(1f);
					else
						btnSaveCamera.setAlpha(0.3f);
				}
			}
		});
	}
}
