/*
 * Runs a camera discovery scan on a worker thread through NIPCA, parses the tab-separated results
 * into six parallel lists, and shows them with a button per row that opens EditCamera for that
 * camera. onStart reads LAST_ACTION to choose what to do: 13 starts a scan and 21 removes the row
 * picked earlier. scanThread posts message 0 to a main-thread Handler, which builds the result
 * list. stopScan and currentScan are shared between the UI thread and the scan thread. Together
 * they decide whether a finished scan's results are used.
 */
package com.mivarex.securview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivarex.securview.common.NIPCA;

import java.util.ArrayList;

public class ScanCamera extends Activity {
	
	final static String TAG = "ScanCamera";
	Context ctx;
	Bundle extra;
	Handler progresshHandler;
   	ProgressBar pb;
   	ListView list;
	/**
	 * Rows shown as "name\tip:port". The five lists below are filled at the same indexes, so one
	 * position refers to one camera in all six.
	 */
	ArrayList<String> cameraList = new ArrayList<String>();
	ArrayList<String> cameraMacList;
	ArrayList<String> cameraHTTPList;
	ArrayList<String> cameraAudioWavList;
	ArrayList<String> cameraBrandNameList;
	ArrayList<String> cameraModelNameList;
	ArrayAdapter<String> arrayAdapter;
	/**
	 * Count reported by NIPCA; checkDuplicateMac parses exactly this many lines.
	 */
	int camera_num;
	boolean scanCamera = true;
	/**
	 * True when no scan is running or the running one was cancelled. It is volatile because the
	 * scan thread reads it while UI handlers write it.
	 */
	volatile boolean stopScan = false;
	volatile scanThread currentScan; // the scan whose results the list shows
	ImageButton btnCancelScan, btnRescan, btnBack;
	/**
	 * -1 means not yet read from the launching intent. The code uses 13 (start scan), 21 (delete
	 * picked row), 30 (set on pause), 31 (sent to EditCamera) and 80 (extra network check).
	 */
	private int LAST_ACTION = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scancamera);
		ctx = this;
		pb = (ProgressBar) findViewById(R.id.scanProgressBar);
		
		btnCancelScan = (ImageButton) findViewById(R.id.cancelScan);
		btnCancelScan.setOnClickListener(cancelClickListener);
		btnRescan = (ImageButton) findViewById(R.id.menuRescan);
		btnRescan.setOnClickListener(rescanClickListener);
		btnBack = (ImageButton) findViewById(R.id.menuBack);
		btnBack.setOnClickListener(backClickListener);
		
		// show the scan result once the scan thread has finished
		progresshHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
             	// Runs on the main thread, so it may touch views. stopScan is set before
             	// cameraListView so that MyAdapter, with its add buttons, is chosen.
             	if (msg.what == 0) { 	
             		stopScan = true;
                	showProgress(false);
                	cameraListView(cameraList);
                	setBtnRescanEnable(true);
                }
				return true;
			}
		});
	} // end of onCreate()
	
	
	@Override
    public void onRestart(){
		super.onRestart();
		Log.i(TAG,"onRestart");
		
	}
	
	@Override
    public void onStart() {
		super.onStart();
		Log.i(TAG,"onStart");
		
		Log.d(TAG, "before assign LAST_ACTION = " + LAST_ACTION);
		// Read only once. After onPause sets 30, a return to this screen does not re-read the
		// intent and start another scan.
		if(LAST_ACTION == -1) {
			extra = getIntent().getExtras();
			LAST_ACTION = extra.getInt("LAST_ACTION");
		}
		// check network status
		if (LAST_ACTION == 80)
			Utility.checkNetworkStatus(ctx, false, this, true);
		Log.d(TAG, "after assign LAST_ACTION = " + LAST_ACTION);
		
		// 30 and any other value fall to default and leave the current list untouched.
		switch (LAST_ACTION){ // coming from which screen
			case 13:
				// check network status and start scan
				if(Utility.checkNetworkStatus(ctx, true, this, true)) {
					showProgress(true);
					// Assigned before start() so the thread's currentScan == this check holds for
					// this scan.
					currentScan = new scanThread();
					currentScan.start();
				}
				else finish();
	    		break;
			case 21: // from EDIT CAM
				// Removes the row whose button opened EditCamera, then rebinds a fresh adapter
				// over the shortened lists.
				deleteScannedCamera(deletePosition);
				MyAdapter adapter = new MyAdapter(this);
				list.setAdapter(adapter);
				break;
			default:
				break;
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		Utility.registerReceiver(ScanCamera.this);
		
    }
	
	@Override
    public void onPause() {
		super.onPause();
		Log.i(TAG,"onPause");
		// Marks that the screen was left, so the next onStart neither reads the intent again nor
		// rescans.
		LAST_ACTION = 30;
		Utility.unregisterReceiver(ScanCamera.this);
		
	}
	@Override
    public void onStop() {
		super.onStop();
		Log.i(TAG,"onStop");
		
	}
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"onDestroy");
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// stopScan guards against stopping the native scan twice.
        	if (!stopScan) {
        		NIPCA.stopScan();
				stopScan = true;
        	}
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	public View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
			// Disabled at once so repeated taps do nothing; the stop and finish run 500 ms later.
			btnBack.setEnabled(false);
			btnBack.setClickable(false);
			btnBack.setOnClickListener(null);
			
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
		        	if (!stopScan) {
		        		NIPCA.stopScan();
						stopScan = true;
		        	}
					finish();
				}
			}, 500);
        }
	};
	
	//when cancel button click, button changed to rescan
	public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
			showProgress(false);
			if (!stopScan) {
        		NIPCA.stopScan();
				stopScan = true;
        	}
        	// With stopScan already true, the running thread skips parsing and posts no message.
        	// The cleared list therefore stays empty.
        	cameraList.clear();
        	cameraListView(cameraList);
        	setBtnRescanEnable(true);
        	
			// setBtnRescanEnable just enabled rescan; this holds it disabled for 1000 ms before a
			// new scan can begin.
			btnRescan.setEnabled(false);
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
		        	btnRescan.setEnabled(true);
				}
			}, 1000);
        }
    };
	
	public View.OnClickListener rescanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(Utility.checkNetworkStatus(ctx, true, ScanCamera.this, true)) {
        		// Starts only when no scan runs. Replacing currentScan makes an older thread,
        		// still inside NIPCA.scan(), drop its results.
        		if (stopScan == true) {
    				stopScan = false;
    				cameraList.clear();
    				cameraListView(cameraList);
    	        	showProgress(true);
    	        	setBtnRescanEnable(false);
    				
    				currentScan = new scanThread();
    				currentScan.start();
        		}
        	}
        }
    };
	/**
	 * Removes the same index from all six lists to keep them aligned. deletePosition is reset so a
	 * later 21 removes nothing more.
	 */
	private void deleteScannedCamera(int delPos) {
		Log.i(TAG, "deletePosition = " + delPos);
		if (deletePosition != -1) {				
			cameraList.remove(delPos);
			cameraMacList.remove(delPos);
			cameraHTTPList.remove(delPos);
			cameraAudioWavList.remove(delPos);
			cameraBrandNameList.remove(delPos);
			cameraModelNameList.remove(delPos);
			deletePosition = -1; // reset to -1
		}
	}
	
	class scanThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The multicast lock is held across the whole scan and released at the end whether
			// results were used or dropped.
			WifiManager wifi = (WifiManager) ScanCamera.this.getSystemService(Context.WIFI_SERVICE);  
	        WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("net.inside.broadcast");
	        multicastLock.setReferenceCounted(true);
	        multicastLock.acquire();
	        NIPCA.scan(); // starts processing
        	// Results are read only after NIPCA.scan() returns, and only if the scan was not
        	// cancelled or superseded.
        	if (!stopScan && currentScan == this) { // not cancelled, nor followed by a rescan
        		String retrievedStr = NIPCA.getScanResults();
        		camera_num = NIPCA.getScanResultNum();
        		Log.d(TAG, "getScanResultNum: " + camera_num);
        		Log.d(TAG, "retrievedStr: " + retrievedStr);
        		// With zero results nothing is parsed, but message 0 is still sent, so the list
        		// rebinds over the current lists.
        		if (camera_num > 0) {
        			try {
        				checkDuplicateMac(camera_num, retrievedStr);
        			}
        			catch(ArrayIndexOutOfBoundsException e) {
        				Log.e(TAG, "checkDuplicateMac() ArrayIndexOutOfBoundsException");
        				finish();
        			}
        		}
				progresshHandler.sendEmptyMessage(0);
        	}
	        multicastLock.release();
		}
	} 
	
	/**
	 * Builds new lists, one entry per line, and assigns them to the fields from the scan thread;
	 * the UI reads them only after message 0. For example, "A\thost:81\tm\tb\tX" gives cameraList
	 * "A\thost:81", plus NIPCA's HTTP and audio entries for model X.
	 */
	private void checkDuplicateMac(int camera_num, String retrievedStr) {
		
		String cameraSet[] = retrievedStr.split("\n");
		
		cameraList = new ArrayList<String>(); // with name\tip
		cameraMacList = new ArrayList<String>();
		cameraHTTPList = new ArrayList<String>();
		cameraAudioWavList = new ArrayList<String>();
		cameraBrandNameList = new ArrayList<String>();
		cameraModelNameList = new ArrayList<String>();
		
		for (int j = 0; j < camera_num; j++) { // for each camera
			String cameraName = cameraSet[j].split("\t")[0];
			String cameraIp = (cameraSet[j].split("\t")[1]);
			String cameraMac = (cameraSet[j].split("\t")[2]);
			String cameraBrandName = cameraSet[j].split("\t")[3];
			String cameraModelName = cameraSet[j].split("\t")[4];
			
			Log.d(TAG, "name= " + cameraName + ", ip= " + cameraIp + ", mac= " + cameraMac +
						", brandName= " + cameraBrandName + ", modelName= " + cameraModelName);
			
			String httpUrlEntry = NIPCA.getHttpUrlEntry(cameraModelName);
			String audioWavEntry = NIPCA.getAudioWavEntry(cameraModelName);
			cameraList.add(cameraName + "\t" + cameraIp);
			cameraMacList.add(cameraMac);
			cameraHTTPList.add(httpUrlEntry);
			cameraAudioWavList.add(audioWavEntry);
			cameraBrandNameList.add(cameraBrandName);
			cameraModelNameList.add(cameraModelName);
		}
		
	}
	
	/**
	 * When hidden, the text is also set to empty, not just made invisible.
	 */
	private void showProgress(boolean enable) {
		// show progressBar and text
		TextView scannotifytext = (TextView) findViewById(R.id.scanText);
		int progressView = 0;
		String str = "";
		if (enable) {
			progressView = View.VISIBLE;
			str = getString(R.string.searchcamera_scannotifytext);
			scannotifytext.setVisibility(View.VISIBLE);
		}
		else {
			progressView = View.INVISIBLE;
			scannotifytext.setVisibility(View.INVISIBLE);
		}
		pb.setVisibility(progressView);
		scannotifytext.setText(str);
	}
	
	/**
	 * A finished scan gets MyAdapter with add buttons. During a scan the list shows a
	 * multiple-choice list whose rows are all disabled.
	 */
	private void cameraListView(ArrayList<String> cameraList) {
		Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~ build cameraListView, stopScan=" + stopScan);
		list = (ListView) findViewById(R.id.scannedCamera);
		if(stopScan == true) {
			MyAdapter adapter = new MyAdapter(this);
	        list.setAdapter(adapter);
		}
		else {
        	ArrayAdapterForScan arrAdapter2 = new ArrayAdapterForScan(this, android.R.layout.simple_list_item_multiple_choice, cameraList);
        	list.setAdapter(arrAdapter2); 
        	list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}
	
	/**
	 * Index of the row whose button was tapped; -1 means none is pending.
	 */
	int deletePosition = -1; // set initial value to -1
	
	/**
	 * Reads the activity's lists directly at each call, so it reflects whichever lists the last
	 * scan or delete left.
	 */
	public class MyAdapter extends BaseAdapter{ 
		
		private LayoutInflater inflater; 

		public MyAdapter(Context context){ 
			inflater=LayoutInflater.from(context); 
        } 
		
		public int getCount() { 
			return cameraList.size(); 
        } 
		
		public Object getItem(int position) { 
			return null; 
        } 
		
		public long getItemId(int position) { 
			return 0; 
        } 
        public View getView(final int position, View convertView, ViewGroup parent) { 
        	MyView view = new MyView(); 
     
        	// Inflates a new row every call, ignoring convertView. The empty listener takes row
        	// taps, so only the button acts.
        	convertView = inflater.inflate(R.layout.activity_scancameraresult, null); 
        	convertView.setOnClickListener(new View.OnClickListener() {
     
        	   public void onClick(View v) {
        	   }
        	  });
     
        	view.title = (TextView) convertView.findViewById(R.id.deviceName);
        	view.btn = (ImageButton) convertView.findViewById(R.id.addCameraButton);
     
        	view.title.setText(cameraList.get(position).split("\t")[0]);
     
        	view.btn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// Kept so that onStart can delete this row when EditCamera sends back 21.
        			deletePosition = position;
        			
					Intent enterPW = new Intent (ScanCamera.this, EditCamera.class);
	        		enterPW.putExtra("LAST_ACTION", 31);
	        		String cameraNameIp = cameraList.get(position);
	        		enterPW.putExtra("cameraName", cameraNameIp.split("\t")[0]);
	        		// The second field is "ip:port"; the part before ':' is the IP and the part
	        		// after is the port.
	        		enterPW.putExtra("cameraIP", cameraNameIp.split("\t")[1].split(":")[0]);
	        		enterPW.putExtra("cameraPort", cameraNameIp.split("\t")[1].split(":")[1]);
	        		enterPW.putExtra("cameraMac", cameraMacList.get(position));
					enterPW.putExtra("cameraBrandName", cameraBrandNameList.get(position));
					enterPW.putExtra("cameraModelName", cameraModelNameList.get(position));
	        		enterPW.putExtra("cameraHTTPUrl", cameraHTTPList.get(position));
	        		enterPW.putExtra("cameraAudioWavUrl", cameraAudioWavList.get(position));
	        		startActivityForResult(enterPW, 1);
        		}
     
        	  });
     
        	return convertView;
           } 
           
        public final class MyView { 
           public TextView title; 
           public ImageButton btn; 
        } 
	}
	
	/**
	 * Every row reports disabled, so entries cannot be checked while a scan runs.
	 */
	class ArrayAdapterForScan extends ArrayAdapter<String> {
		public ArrayAdapterForScan(Context context, int layout, ArrayList<String> cameraListName) {
			super(context, layout, cameraListName);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG,"onActivityResult");
		// With no data returned, LAST_ACTION keeps the 30 set in onPause.
		if(data != null) {
			LAST_ACTION = data.getExtras().getInt("LAST_ACTION");
		}
	}
	
	
	/**
	 * Rescan and cancel share one spot: exactly one of them is visible and enabled.
	 */
	private void setBtnRescanEnable(boolean flag) {
		btnRescan.setEnabled(flag);
		btnCancelScan.setEnabled(!flag);
		if(flag == true) {
			btnRescan.setVisibility(View.VISIBLE);
			btnCancelScan.setVisibility(View.INVISIBLE);
		}
		else {
			btnRescan.setVisibility(View.INVISIBLE);
			btnCancelScan.setVisibility(View.VISIBLE);
		}
		
	}
	
}
