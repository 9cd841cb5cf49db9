/*
 * Shows a list of camera settings (scan interval and video aspect ratio, plus an upgrade row when
 * the app is not paid) and lets the user pick new values. getData builds the row maps, and
 * MyAdapter renders them and opens a single-choice dialog for each row. A pick is written to
 * static fields and to the default SharedPreferences, and then the screen closes. The static paid
 * flag, set through setVersionType, decides whether scan mode can be chosen and whether the
 * upgrade row exists. refreshList rebuilds the rows after that flag changes, and purchase flows go
 * through IabManager, which also gets first look at activity results.
 */
package com.mivarex.securview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.securview.iab.IabManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraSettings extends Activity {
    
		static final String TAG = "CameraSetting";	
		/**
		 * Held statically so refreshList can reach the live adapter from outside an instance.
		 */
		static MyAdapter adapter;
	 	/**
	 	 * Icons indexed by row position, so row i built in getData uses entry i; the third entry
	 	 * belongs to the upgrade row.
	 	 */
	 	int[] imgResource = {R.drawable.scanmode, R.drawable.videoaspectratio, R.drawable.upgrade};	 
	 	
		static ListView cameraSettingList;	
		
		/**
		 * Index into MyAdapter.scanModeArray, so it must stay between 0 and 5; 0 means off.
		 */
		static int sequenceMode = 0;
		static final int videoStretchAR = 0;
		static final int videoOriginalAR = 1;
		/**
		 * Index into videoModeArray: videoStretchAR (0) shows the stretched-screen label and
		 * videoOriginalAR (1) the original-ratio label.
		 */
		static int videoAspectRatio = videoStretchAR;
		
		/**
		 * Static, so every instance sees it; it controls both the row count in getData and whether
		 * row 0 opens its dialog.
		 */
		static boolean paid = false;
		
		IabManager mIabManager;

		
    Context ctx;
    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_camerasettings);
			ctx = this;
			
			//Google Billing
			mIabManager = new IabManager(this);			
	        
			cameraSettingList = (ListView)findViewById(R.id.cameraSetting);
			adapter = new MyAdapter(this, getData());
			cameraSettingList.setAdapter(adapter);	
		
		}
				
		public void onBackClick(View view) {
    		finish();
    	}
		
		// the back key closes the settings screen
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			boolean processed = false;
			switch(keyCode){						
				case KeyEvent.KEYCODE_BACK:
					// Only the first key-down finishes; auto-repeat events fall through to the
					// superclass.
					if(event.getRepeatCount() == 0) {
						finish();
						processed = true;
					}
					break;
			}	
			if(processed == false)
				processed = super.onKeyDown(keyCode, event);
			return processed;

		}
		
		/**
		 * Stores the flag only; the visible list changes once refreshList is called.
		 */
		public static void setVersionType( boolean isPaid ){
			paid = isPaid;
		}
		public static void refreshList(){
			// Does nothing when the screen is gone, because onDestroy clears both references.
			if ( adapter != null && cameraSettingList != null ){
				adapter.refresh();
				cameraSettingList.invalidate();
			}
		}
		/**
		 * Builds one map per row with keys title, subTitle and image. Unpaid gives three rows
		 * (scan mode, video, upgrade); paid gives only the first two, so positions 0 and 1 mean
		 * the same rows either way. The subtitles for rows 0 and 1 are replaced in getView by the
		 * current setting.
		 */
		private List<Map<String, Object>> getData() {
		    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		    String scanmode = getString(R.string.scan_mode);
			String upgrade = getString(R.string.upgrade_full);
			String off = getString(R.string.off);
			String o_ratio = getString(R.string.origin_ratio);
			String[] title_array = {scanmode, getString(R.string.video), upgrade};
			String[] subtitle_array = {off, o_ratio, ""};
			
			if ( paid ){
				title_array = new String[]{scanmode, getString(R.string.video)};
				subtitle_array = new String[]{ off, o_ratio };				
			}
		    for(int i =0; i<title_array.length; i++) {
		        HashMap<String, Object> map = new HashMap<String, Object>();
		        map.put("title", title_array[i]);
		        map.put("subTitle", subtitle_array[i]);
		        map.put("image", imgResource[i]);
		        list.add(map);
		    }
		 
		    return list;
		}
						
	    public class MyAdapter extends BaseAdapter 
		{
	       
	        /**text to be displayed*/
			String scanmode = getString(R.string.scan_mode);
			String off = getString(R.string.off);	
			String ratio = getString(R.string.origin_ratio);
			String scretchscreen = getString(R.string.scretch_screen);
			String second = getString(R.string.sec);
		   	/**
		   	 * Indexed by sequenceMode: index 0 is off, and indexes 1 to 5 give intervals of 5, 10,
		   	 * 15, 30 and 60 seconds.
		   	 */
		   	CharSequence[] scanModeArray = {off, "5 " + second, "10 " + second,"15 " + second, "30 " + second, "60 "+ second};
		   	/**
		   	 * Order matches videoStretchAR (0) and videoOriginalAR (1).
		   	 */
		   	CharSequence[] videoModeArray = {scretchscreen, ratio};
		   	
	        private LayoutInflater inflater;
	        private List<Map<String, Object>> mSettingList;	   
		    private Context mContext; 
		    
		    public MyAdapter(Context context, List<Map<String, Object>>spinItems) 
			{
		    	inflater = LayoutInflater.from(context);				
				mSettingList = spinItems;
				mContext = context;
		    }
		    		    
		    @Override
			public int getCount() 
			{
				return mSettingList.size();		
			}
		
		 	@Override
		 	public Object getItem(int position) 
		 	{
		 		return mSettingList.get(position);
		 	}
			
		 	@Override
		 	public long getItemId(int position) 
		 	{
		 		return position;
		 	}
		    	   	
	        /**
	         * Clears and refills the same list the adapter holds, so a paid change adds or removes
	         * the upgrade row in place.
	         */
	        public void refresh(){
	        	mSettingList.clear();
	        	mSettingList.addAll(getData());
	        	notifyDataSetChanged();
	        }
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            // A new row is inflated on every call and convertView is not reused, so each row
	            // gets fresh views and its own click listener.
	            final MyView view = new MyView();
	            convertView = inflater.inflate(R.layout.activity_camerasettingsitem, null);
	            view.item = (RelativeLayout) convertView.findViewById(R.id.cameraSetting);
	            view.title = (TextView) convertView.findViewById(R.id.scanMode);
	            view.subTitle = (TextView)convertView.findViewById(R.id.scanModeTimeSpinner);
	            view.btn = (ImageView)convertView.findViewById(R.id.scanModeImage);
	            view.title.setText((String) mSettingList.get(position).get("title"));
	            // Row 2 is the upgrade row: its normal title and subtitle are hidden, and a
	            // separate upgrade text view is shown in case 2.
	            if (position == 2 ){
	            	view.title.setVisibility(View.INVISIBLE);
	            	view.subTitle.setVisibility(View.INVISIBLE);
	            }
	            switch (position){
		            case 0:
		            {
		            	// Example: sequenceMode 2 shows "10 " followed by the seconds label.
		            	view.subTitle.setText(scanModeArray[sequenceMode]);
		            	break;
		            }
		            case 1:
		            {
		            	view.subTitle.setText(videoModeArray[videoAspectRatio]);
		            	break;
		            }
		            case 2:
		            {
		            	view.title = (TextView) convertView.findViewById(R.id.upgrade);
		            	view.title.setText(R.string.upgrade_full);
		            	view.title.setVisibility(View.VISIBLE);
		            	break;
		            }
	            	default: break;
	            }
	            // The icon is read from a freshly built getData list, which has the same row order
	            // as mSettingList.
	            view.btn.setImageResource((Integer) getData().get(position).get("image"));	            
	            view.item.setOnClickListener(new View.OnClickListener() {	                
	            	@Override
	                public void onClick(View v) {	
	            		String message = null;
	            		String cancel = mContext.getString(R.string.upgrade_cancel);
		            	final CharSequence[] activeItems;
		            	int activeItem =0;
	            		// Row 0 needs the paid version; for unpaid users, and for row 2, the
	            		// upgrade dialog opens and no settings dialog is built.
	            		switch(position){
			            	case 0: {
			            		if (paid){
				            		activeItems = scanModeArray;
			            			activeItem = sequenceMode;
			    	            	message = getString(R.string.scan_mode);
				            	} else {
				            		String version = mContext.getString(R.string.upgrade_content);	
				            		Log.v(TAG, "not upgrade yet");					    			    
				            		mIabManager.showUpgradeDialog(version, CameraSettings.this);
				            		return;
			            		}
			            		break;
			            	}
			            	case 1:{
			            		activeItems = videoModeArray;
		            			activeItem = videoAspectRatio;
			    	            message = getString(R.string.video);	
			            		break;
			            	}
			            	case 2:{
			            		String version = mContext.getString(R.string.purchase);					    			    
			            		mIabManager.showUpgradeDialog(version, CameraSettings.this);
			            		return;
			            	}
	            			default:{
	            				activeItems = null;
	            			}
	            		}
	    	            
	            		AlertDialog.Builder builder = Utility.getAlertDialogBuilder(ctx);

	    	            // The current value is preselected, and a tap applies the choice at once,
	    	            // with no confirm button.
	    	            builder.setTitle(message).setSingleChoiceItems(activeItems, activeItem,
	     	           		new DialogInterface.OnClickListener() 
	     	               {                              
		                  @Override
		                  public void onClick(DialogInterface dialog, int item) { 
		                	
		                      SharedPreferences savePref =
		                    		  PreferenceManager.getDefaultSharedPreferences(ctx);                    		  
		                      
		                      SharedPreferences.Editor prefEditor = savePref.edit();
		                      // Any other position here can only be row 1, because unpaid row 0
		                      // and row 2 return before the dialog is built.
		                      if ( position == 0 ){
		                    	  sequenceMode = item; 
		                    	  // Any interval above off sets the sequence flag to true;
		                    	  // choosing off sets it to false.
		                    	  MotionJPEGView.threadSequenceRun = sequenceMode > 0;
		                    	  prefEditor.putInt("sequenceMode", sequenceMode);
		                      }else{ 
		                    	  videoAspectRatio = item;                          		    	  
		                    	  prefEditor.putInt("videoAspectRatio", videoAspectRatio);
		                      }
		                      // commit writes synchronously, so the value is stored before finish
		                      // closes the screen.
		                      prefEditor.commit();
		                      finish();
		                  }                              
		              })
		               .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
		     			public void onClick(DialogInterface dialog, int id) {
		     				dialog.dismiss();						
		     			}            		
		     		}); 
			     		    
		               AlertDialog alert = builder.create();
		   		    	alert.show();

			            
	                }
	            });		            
	            return convertView;
	        }
	        public final class MyView { 
	            public TextView title; 
	            public TextView subTitle; 
	            public ImageView btn; //button to be clicked
	            public RelativeLayout item; 
	        } 	        
	    }  
	    
	    @Override
	    public void onStop()
	    {
	    	super.onStop();
			Log.i(TAG, "onStop");
	    }
		@Override
		protected void onResume(){
			super.onResume();
			Log.i(TAG, "onResume");
	        // Paired with unregisterReceiver in onPause, so the receiver is registered only while
	        // this screen is in the foreground.
	        Utility.registerReceiver(this);
	        
		}
	    @Override
	    public void onPause()
	    {
	    	super.onPause();
			Log.i(TAG, "onPause");
			Utility.unregisterReceiver(this);
	    }

		@Override	    
	    protected void onDestroy()
	    {
			Log.i(TAG,"onDestroy");
	    	super.onDestroy();
	    	// Releases billing resources; the field is then null, so onActivityResult must not run
	    	// after this.
	    	mIabManager.destroy();
	    	mIabManager = null;
	    	adapter = null; // the list's refresh no longer keeps this screen
	    	cameraSettingList = null;
	    } 
		
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	        // Pass on the activity result to the helper for handling
	        if (!mIabManager.handleActivityResult(requestCode, resultCode, data)) {
	            // not handled, so handle it ourselves
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	        else {
	            Log.d(TAG, "onActivityResult handled by IABUtil.");
	        }
	    }
		
}
