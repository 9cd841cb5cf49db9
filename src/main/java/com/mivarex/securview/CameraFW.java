/*
 * Decides whether the saved cameras or their firmware have changed. checkCameraProfile must run
 * first, since it sets dbHelperFW and dbFW, which the other methods dereference. downloadFWList
 * fills versionListSrv over HTTP. doFirmwareCheck compares that list with the firmware table and
 * updateData stores it there, while checkSrvCGI compares it with the versions each camera reports
 * through NIPCA. The static propertyCount steers checkProperty and checkSrvCGI, which call each
 * other.
 */
package com.mivarex.securview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivarex.securview.common.IPCamCipher;
import com.mivarex.securview.common.NIPCA;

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
	private static String TAG = "CameraFW";
	Context ctxFW;
	SQLiteDatabase dbFW;
	DBHelper dbHelperFW;
	String cameraIP;
	String cameraUser;
	String cameraPW;
	String cameraModelName;
	String modelNameSrv; //get the modelName from server
	String versionSrv; // get the version from server
	String textFW = "";  
	/**
	 * Count at which checkProperty hands over to checkSrvCGI; checkSrvCGI only calls checkProperty
	 * when the count differs, so the two recurse at most one level.
	 */
	static final int PROPERTYCOUNT = 10;
	/**
	 * Static, so it is shared by all instances; checkSrvCGI resets it to -1.
	 */
	static int propertyCount=0;
	static final int NOCHANGE = -2;
	private NIPCA nipca;
	/**
	 * Entry 0 is compared with the firmware table; entries from index 2 on are matched as
	 * model:version pairs.
	 */
	ArrayList<String> versionListSrv = new ArrayList<String>();
	ArrayList<String> versionListProfile = new ArrayList<String>();
	ArrayList<String> cameraListMAC = new ArrayList<String>();
	/**
	 * Server entries already added to textFW in one checkSrvCGI pass, so two cameras of one model
	 * add the entry once.
	 */
	ArrayList<String> checkCameraModelName = new ArrayList<String>();
	String cameraPort;
	String profileMAC;
	static String showText;
	
	
	/**
	 * Returns true, after rewriting the profile table, when the stored MACs differ from the camera
	 * MACs in count or at any position. Order matters, so cameras [A, B] against profile [B, A]
	 * count as a change. An empty profile always returns true, even with no cameras.
	 */
	public boolean checkCameraProfile(Context ctx){
		Log.v(TAG, "checkProperty = "+propertyCount + " start cameraFW");
		int i;
		dbHelperFW = DBHelper.getInstance(ctx);            
         dbFW = dbHelperFW.getWritableDatabase();
		//read the cameraMAC array for existing camera to compare.
		Cursor cursorMAC = dbFW.query(DBHelper.TABLE_NAME, DBHelper.columns, null, null, null, null, null, null);	       
        cameraListMAC.clear();		
        if(cursorMAC.getCount()!=0){
         	while (cursorMAC.moveToNext()) {
         	CameraInfoTable camInfoTab = new CameraInfoTable(cursorMAC);
         	String profileMAC = camInfoTab.getCameraMac(); 
         	Log.v(TAG, "profileMAC = "+profileMAC);
         	cameraListMAC.add(profileMAC);
         	}
         }
		cursorMAC.close();
		
		//read the cameraMAC array from profile to compare.
        versionListProfile.clear();
		Cursor cursorLastMAC = dbFW.query(DBHelper.TABLE_NAME_PROFILE, DBHelper.columns_profile, null, null, null, null, null, null);	    
		if(cursorLastMAC.getCount()!=0){
         	while (cursorLastMAC.moveToNext()) {
         		String profileLastMAC = cursorLastMAC.getString(0);        	    
        		// writeMAC encrypts each MAC and getCameraMac decrypts, so both lists hold
        		// decrypted text.
        		profileLastMAC = IPCamCipher.decrypt(profileLastMAC);                    
         		Log.v(TAG, "profileLastMAC = "+profileLastMAC);
         		versionListProfile.add(profileLastMAC);          		
         		} 
         }
		cursorLastMAC.close();
		
		for(i=0;i<versionListProfile.size();i++){
			Log.v(TAG,"versionListProfile(0) = "+versionListProfile.get(i));
		}
		for(i=0;i<cameraListMAC.size();i++){
			Log.v(TAG,"cameraListMAC(0) = "+cameraListMAC.get(i));
		}
		if(versionListProfile.isEmpty()||versionListProfile.size()!=cameraListMAC.size()){
			Log.v(TAG,"versionListProfile.isEmpty()) || versionListProfile.size()!=cameraListMAC.size()");
			writeMAC(ctx);
			return true;
		}
		else{  // compare the mac
			for(i=0;i<versionListProfile.size();i++){
				if(!versionListProfile.get(i).equals(cameraListMAC.get(i))){
					Log.v(TAG,"!versionListProfile.get(j).equals(cameraListMAC.get(j))");
					writeMAC(ctx);
					return true;
			}
		}
		return false;
		}
		
	}
	
	/**
	 * Empties the profile table and inserts every entry of cameraListMAC, encrypted, so it relies
	 * on the list that checkCameraProfile just filled.
	 */
	private void writeMAC(Context ctx){
		Log.v(TAG,"writeMAC");
		if (dbFW.isOpen() == false) 
			 dbFW = dbHelperFW.getWritableDatabase();
        DBHelper.checkDatabaseLocked();
        dbFW.delete(DBHelper.TABLE_NAME_PROFILE, null, null);	
        for(int i=0;i<cameraListMAC.size();i++){
		    profileMAC = cameraListMAC.get(i);
    
		    ContentValues FWValues = new ContentValues();
        	FWValues.put(DBHelper.CAMERA_MAC, IPCamCipher.encrypt(profileMAC));                
            DBHelper.checkDatabaseLocked();
        	dbFW.insert(DBHelper.TABLE_NAME_PROFILE, null, FWValues) ;
		}
		}
		
	/**
	 * Replaces versionListSrv with the lines of the response. The list is cleared only after the
	 * request returns, so a request that throws keeps the old entries; exceptions are not passed
	 * on.
	 */
	public void downloadFWList(){
		BufferedHttpEntity buf;
 		InputStream is;
 		DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet("http://www.firmware-vendor.example/downloads/firmware/CameraFirmware.txt");
         
        try{
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity=response.getEntity();
            buf = new BufferedHttpEntity(entity);
            is=buf.getContent();
            BufferedReader reader=new BufferedReader(new InputStreamReader(is));
            versionListSrv.clear();
            String line=null;
            while((line=reader.readLine())!=null){
            	versionListSrv.add(line);  
            }
            reader.close();
            is.close();
        }catch(ClientProtocolException e) {
           
        } catch (IOException e) {
         
            e.printStackTrace();
        }
	}
	/**
	 * Returns true when the firmware table is empty. Otherwise it returns false if the download is
	 * empty or if entry 0 of the download equals the model name of the first row read, and true if
	 * they differ. updateData stores an entry 0 without ':' as its own model name, so an unchanged
	 * download compares equal.
	 */
	public boolean doFirmwareCheck(Context ctx){			
		Log.i(TAG, "doFirmwareCheck");
		String modelNameDB;
		String versionDB;
		String dataDB;
		ArrayList<String> versionListDB=new ArrayList<String>();
        if (dbFW.isOpen() == false) 
        	 dbFW = dbHelperFW.getWritableDatabase();
        Cursor cursorFW = dbFW.query(DBHelper.TABLE_NAME_FW, DBHelper.columns_fw, null, null, null, null, null, null);
        if(cursorFW.getCount()!=0){
         	while (cursorFW.moveToNext()) {
         		modelNameDB = cursorFW.getString(1);         	    
            	versionDB = cursorFW.getString(2);                                                           		
         		versionListDB.add(modelNameDB+":"+versionDB);   //add modelname and version   		
         		} 
         	
         	// Rows were joined as model:version, so this is the first row's model name.
         	dataDB = versionListDB.get(0).split(":")[0]; //get the first modelname in the database
         	cursorFW.close();
         	boolean bUpLevel;     	
         	if(versionListSrv.isEmpty()) // server is fail when download the text.
         		bUpLevel = false;
         	else{
         		if(dataDB.equals(versionListSrv.get(0)))
         			bUpLevel = false;
         		else
         			bUpLevel = true;
         	}
         	return bUpLevel;
         }
        cursorFW.close();
        return true; // no firmware data in the database yet
	}
	
	/**
	 * For each camera, finds the first server entry from index 2 whose model equals the camera's,
	 * and adds that entry once to textFW when the camera answered with a different version.
	 * Returns 11 and sets showText if anything was added. Otherwise it returns checkProperty's
	 * result, or -1 with propertyCount reset when the count is already 10.
	 */
	public int checkSrvCGI (Context ctx){
	
		int i,j;
		String modelNameVersionCGI;
		Log.i(TAG, "checkSrvCGI");		
		textFW="";
		
		nipca = new NIPCA();
		checkCameraModelName.clear();
		ArrayList<CameraInfoTable> camInfoTabArray = DBHelper.getCameraInfoTableArray(dbHelperFW, false);
		for(i=0;i<camInfoTabArray.size();i++){
		int retryCount=0;
		CameraInfoTable camInfoTab = camInfoTabArray.get(i);
	 	cameraIP = camInfoTab.getCameraIP();   	    				           
        cameraUser = camInfoTab.getUserName();                        
        cameraPW = camInfoTab.getUserPw();   
        cameraModelName = camInfoTab.getCameraModelName();                     
		
         // At most three tries; after three empty answers the empty result makes the version check
         // skip this camera.
         do{
			 Log.v(TAG, "cameraIP ="+cameraIP);
			 Log.v(TAG, "cameraModelName ="+cameraModelName);
			 Log.v(TAG, "retry count ="+retryCount);

			 modelNameVersionCGI = nipca.getFWVersion(cameraModelName, cameraIP, cameraUser, cameraPW);
			 Log.v(TAG, "modelNameVersionCGI ="+modelNameVersionCGI);
	        retryCount++;		          
		     if(retryCount>=3)
		    	 break;
		    }while(modelNameVersionCGI.equals("")); //retry when modelNameVersionCGI is empty
			
	     for(j=2;j<versionListSrv.size();j++){	
		        if(versionListSrv.get(j).contains(":")){
		        		        
        		   // Compared with the model name as stored, since getCameraModelName does not
        		   // decrypt.
        		   if(versionListSrv.get(j).split(":")[0].equals(cameraModelName)){
        			   Log.v(TAG,"camera model name in versionListSrv list is "+versionListSrv.get(j).split(":")[0]);
	   			       		   
	   			   // Example: entry 'M1:1.02' with the camera answering '1.01' is added; answering
	   			   // '1.02' is not.
	   			   if(!modelNameVersionCGI.equals(versionListSrv.get(j).split(":")[1])&&!modelNameVersionCGI.equals("")){     	   				  	  			   
			      	   if(!checkCameraModelName.contains(versionListSrv.get(j))){	
			      		 
			      	     	checkCameraModelName.add(versionListSrv.get(j));
				   	       	textFW = textFW+versionListSrv.get(j)+"\n";
				   	       	Log.v(TAG,"textFW = "+textFW);
	   			       	}
     			   }
       			   
			       break;   //find the camera with same modelname           
       		   }  	
		        }			
			}
		 }		
		  Log.d(TAG,"final text ="+textFW);
		  int nextCheck;
		  if(textFW!=""){
		    Log.v(TAG,"call showFwAlertDialog (textFW!=null)");		    		    	
            showText = textFW;		
            nextCheck = 11;
		  }
		  else if(propertyCount!=PROPERTYCOUNT){
			  Log.v(TAG,"call checkProperty (!isTen)");
		      nextCheck = checkProperty(ctx);	
            }
		  else{ 
			  Log.v(TAG,"call checkProperty (textFW = null and isTen)");
			  propertyCount = -1;
			  nextCheck = -1;
		  }
		return nextCheck;
	}
	
	/**
	 * Maps propertyCount to the next step: 1 to 9 gives NOCHANGE, 10 runs checkSrvCGI, -1 gives
	 * -1, and 0 or any other value gives 0.
	 */
	public int checkProperty(Context ctx){
		int nextCheck = 0;	
		
		Log.v(TAG, "checkProperty ="+propertyCount);
		if(propertyCount == 0)
			Log.d(TAG, "propertyCount = 0");
		else if(propertyCount != -1){
			if(propertyCount == PROPERTYCOUNT){
				Log.d(TAG, "propertyCount == 10");
				nextCheck = checkSrvCGI(ctx);
			}
			else if(propertyCount>0 && propertyCount< PROPERTYCOUNT)
			{
				Log.d(TAG, "propertyCount 1-9");
				nextCheck = NOCHANGE;
			}
					
	    }
		else {
			Log.d(TAG, "propertyCount = -1");
		    nextCheck = -1;
		}
		return nextCheck;
	}	
	
	/**
	 * Replaces the firmware table with one row per downloaded entry, split into model and version
	 * at the first and second ':'. An entry without ':' is stored with entry 0 of the list in both
	 * columns. An empty download leaves the table empty, so the next doFirmwareCheck returns true.
	 */
	public void updateData(Context ctx){
		int i;
		if (dbFW.isOpen() == false) 
			 dbFW = dbHelperFW.getWritableDatabase();
        DBHelper.checkDatabaseLocked();
		dbFW.delete(DBHelper.TABLE_NAME_FW, null, null);
		for(i=0;i<versionListSrv.size();i++){
			if(!versionListSrv.get(i).contains(":"))
			{
				modelNameSrv = versionListSrv.get(0) ;
				versionSrv = versionListSrv.get(0);	
			}
			else{
				modelNameSrv = versionListSrv.get(i).split(":")[0] ;
				versionSrv = versionListSrv.get(i).split(":")[1];	
			}
		    
		    ContentValues FWValues = new ContentValues();
        	FWValues.put(DBHelper.CAMERA_MODEL_NAME, modelNameSrv);     
        	FWValues.put(DBHelper.FW_VERSION, versionSrv);  
            DBHelper.checkDatabaseLocked();
        	dbFW.insert(DBHelper.TABLE_NAME_FW, null, FWValues) ;
		}
		Log.d(TAG,"save propertyCount = "+propertyCount);					
	}
}
