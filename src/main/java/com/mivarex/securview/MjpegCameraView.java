/*
 * Runs the single-camera viewer screen. It loads the checked cameras from the database and streams
 * the selected camera's video into a MotionJPEGView. It also shows a horizontal strip of snapshot
 * thumbnails, one per camera; tapping one switches cameras by restarting this activity. Background
 * threads fetch thumbnails over HTTP, write them as numbered JPEG files in a private temp folder,
 * then replace placeholder views on the UI thread. Buttons drive pan-tilt and zoom commands,
 * snapshots, recording, camera audio playback and microphone upload, and static fields carry the
 * selected camera, scroll position and flags across restarts and lifecycle calls.
 */
package com.mivarex.securview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivarex.securview.common.CameraInfoTable;
import com.mivarex.securview.common.DBHelper;
import com.mivarex.securview.common.NIPCA;
import com.mivarex.securview.iab.IabManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MjpegCameraView extends Activity implements View.OnClickListener{

	/**
	 * Message codes handled by mCallback through msgHandler; each value must stay distinct because
	 * the switch picks one case by msg.what, and background code posts these codes instead of
	 * touching views itself.
	 */
	static final int addCameraPreview = 0;
	static final int addBadDeviceImage = 1;
	static final int enableDisableFunctionBar = 2;
	static final int disablePTButton = 3;
	static final int disableAudioIn = 4;
	static final int disableSpeakerOut = 5;	
	static final int disableProgressBar = 6;
	static final int disableBadDeviceButton = 7;	
	static final int enablePTButton = 8;
	static final int enableCommonButton = 9;		
	static final int enableTwoWayAudioButton = 10;
	static final int enableSpeakerOutButton = 11;
	static final int enableAudioInButton = 12;	
	static final int updateBackGround = 20;
	static final int updateCurrentThumbnail = 21;
	static final int switchSpeakerIconOn = 22;
	static final int switchMicIconOn = 23;
	static final int sendPTButtonMsg = 30;	
	static final int refreshSingleView = 40;	
	/**
	 * Alpha pairs for disabled and enabled buttons: the int values use the 0-255 scale taken
	 * before API 11, the float values the 0-1 scale after; 70/255 is about 0.27, close to the 0.3f
	 * used on newer devices.
	 */
	static final int disableBtnTransparentValue = 70;
	static final int enableBtnTransparentValue = 255;
	static final float disableBtnTransparentValueHC = 0.3f;
	static final float enableBtnTransparentValueHC = 1.0f;
	/**
	 * Milliseconds a pan-tilt button stays disabled after a press; thumbnailRequestTimeout is
	 * multiplied by 1000 to give the snapshot connection timeout in milliseconds.
	 */
	static final int buttonDisabledTime_PT = 100;
	static final int thumbnailRequestTimeout = 10; //sec
	
	private static final String TAG = "MjpegCameraView";
	private NIPCA nipca = new NIPCA();

	/**
	 * Cameras loaded from DBHelper in onCreate; curCameraIndex, thumbnail positions in
	 * cameraPreview and the numeric thumbnail file names all index into this list.
	 */
	ArrayList<CameraInfoTable> allCheckedcamInfoTabArray;
	
	File externalStorageDir = Environment.getExternalStorageDirectory();
	File albumDir;
	/**
	 * Temp folder holding one JPEG per camera named by its index, plus a BG subfolder with the
	 * placeholder image; it is deleted when the screen is left by back press.
	 */
	File snapShotDir;
	Thread threadCreateCameraPreview;
	Thread threadCreateExistCameraPreview;
	/**
	 * Thumbnail files by camera index, sized to connectedCameraNum; an entry stays null until a
	 * fetch or refresh writes that camera's file.
	 */
	File[] fileThumbnail;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf1_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss");


	String imageUrl = null;
	String[] avURL;
	
	static final int bufferSize = 8192;
	private int apiLevel = android.os.Build.VERSION.SDK_INT;
	private boolean opticalZoomIn = false;
	ImageButton btnCapture;
	ImageButton btnRefresh;
	ProgressBar pB;
	ImageButton btnUp;
	ImageButton btnDown;
	ImageButton btnLeft;
	ImageButton btnRight;
	ImageButton btnHome;
	ImageButton btnTopLeft;
	ImageButton btnTopRight;
	ImageButton btnDownLeft;
	ImageButton btnDownRight;
	ImageButton btnRecording;
	ImageButton btnAudio;
	ImageButton btnAudioTalk;
	ImageButton btnCameraInfo;
	ImageButton btnBack;
	ImageButton btnMenu;
	ImageButton btnFullScreen;
	ImageButton buttonPT;
	ImageView btnNavi;
	

	RelativeLayout menuBar;
	
	//for single view
	private VideoRecorder videoRecorder = new VideoRecorder();
	AudioTrack track;
	public MotionJPEGView mvOri;
	static final int socketBufSize = 8192;
	/**
	 * connectedCameraNum and the other static fields outlive the activity instance, so values such
	 * as curCameraIndex and scrollX carry over when refreshSingleViewActivity starts a new
	 * instance.
	 */
	static int connectedCameraNum;
	static InputStream is;
	ByteArrayInputStream byteStream;
	/**
	 * Set by onStop to end the read-and-play loop in playAudio at its next check.
	 */
	boolean bStopAudio;
	long audioStartTime;
	/**
	 * Read by playAudio on its own thread to decide whether audio blocks are copied into the
	 * recorder, hence volatile.
	 */
	public static volatile boolean bVideoRecording = false;
	/**
	 * Snapshot URLs, one per checked camera in list order; rebuilt on each
	 * horizontalGalleryPreview call.
	 */
	ArrayList<String> imgURLArray = new ArrayList<String>();
	
	//GalleryView
	HorizontalScrollView scrollView;
	/**
	 * Latest HandlerThread and its Handler; each pan-tilt press or zoom call replaces them with a
	 * new pair.
	 */
	private Handler mThreadHandler;
	private HandlerThread mThread;
	static LinearLayout cameraPreview;
	
	boolean createPreviewBackground = true;

	
	/**
	 * Polled by the upload loop in readAudioData on another thread; clearing it ends that loop.
	 */
	volatile boolean audioUploadOn = false;	
	AudioRecord audioUploadRecorder;
	Thread audioUploadThread;
	OrientationListener orientationListener;

	//common view member
	//for screen display
	int dispWidth;
	int dispHeight;
	
	//in app billing
	private static boolean PAY_VERSION = false;	
	IabManager mIabManager;

	/**
	 * Held for 1000 or 2500 ms after a thumbnail click by thumbnailClickLockTimer, so rapid taps
	 * do not start several restarts.
	 */
	static boolean thumbnailClickingLock;
	static int scrollX = 0;
	static boolean functionsVisible = false;
	static boolean firstTimeCreateCameraPreview = true;
	/**
	 * Set by cameraBackKeyClick; thumbnail threads, file writers and UI updates check it and stop,
	 * and onPause deletes the temp folder when it is set.
	 */
	static volatile boolean backPress = false;
	/**
	 * Selected camera; it is -1 until onStart first resets it to 0, which is why
	 * checkIfIPCamSupportOpticalZoom clamps it.
	 */
	static int curCameraIndex = -1; 
	static boolean clickThumbnail = false;
	static int curScreenOrientation = 0;
	static boolean isOrientationChanged = false;
	static volatile boolean isOrientationChanged_restoreVideo = false;
	static boolean multiView;
	static boolean showInfo = false;
	static boolean speakerStatus = false;
	static boolean micStatus = false;
	boolean audioOn = false;
	static boolean onRestart = false;
	/**
	 * Id of the pressed pan-tilt button, written on the UI thread in onClick and read by PT_Job on
	 * its HandlerThread.
	 */
	volatile int onClickViewID; //helper for onClick() and job 
	/**
	 * Core count read once; thumbnail clicks get the longer 2500 ms lock when it is 1 or less.
	 */
	int  cpuCore = Utility.getCpuCores();
	Context ctx;
	Activity activity;
	View parentView;	
    private int LAST_ACTION = -1;
	boolean cancelHttpRequest = false;
	DBHelper dbHelper;
	Bitmap bmRound = null;
	private int sampleRate; //updated in playAudio()

	Handler msgHandler;
	
	/**
	 * Gate for pan-tilt presses: true from onClick until PT_Job finishes, so presses made while a
	 * command is running are dropped.
	 */
	volatile boolean isPT_Button_Pressed = false;
	/**
	 * Hands the loop index to each thumbnail thread in createCameraPreview; each thread copies it
	 * when it is constructed.
	 */
	int tmpThumbnailIndex = 0;
	int mainSlaveBtnCounter;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.w(TAG,"onSaveInstanceState()");		
		//save state flag 
		isOrientationChanged = true;
		// The next instance's onCreate reads this flag to paint the last decoded frame as the
		// background before streaming resumes.
		isOrientationChanged_restoreVideo = true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.w(TAG,"onRestoreInstanceState()");
		
	}
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate " + savedInstanceState);
        // Temp folder under the app's private storage; its contents are rebuilt per visit and
        // removed when leaving by back press.
        snapShotDir = new File("/data/data/"+ getPackageName() +"/SampleCamApp/temp");
        
		ctx = this;
		activity = this;
		videoRecorder.setActivity(this);
		
		//get dbhelper instance in the beginning
		dbHelper = DBHelper.getInstance(this);
        
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	setContentView(R.layout.activity_mjpegcameraview);
    	parentView = findViewById(R.id.all_view);
    	scrollView = (HorizontalScrollView)findViewById(R.id.imageListView);

    	//initial main handler
    	initHandler();
		
		//create iab manager
		mIabManager = new IabManager(this);
    	
		// Public album folder for snapshots, created if absent; onScreenShotClick saves into it.
		albumDir = new File(externalStorageDir.toString() + "/SampleCamApp");
		if (!albumDir.exists()){
			albumDir.mkdirs();
		}
		
		dispWidth = Utility.getSCREEN_widthPixels(this);
		dispHeight = Utility.getSCREEN_heightPixels(this);
		
		//keep width as the shorter side
		if (dispWidth > dispHeight){
			// E.g. a reported 1920 by 1080 becomes dispWidth 1080 and dispHeight 1920, so later
			// video and thumbnail sizes follow the short side in either orientation.
			int tmp = dispHeight;
			dispHeight = dispWidth;
			dispWidth = tmp;
		}
		Log.d(TAG,"dispW=" + dispWidth + ", dispH=" + dispHeight);
		
		allCheckedcamInfoTabArray = DBHelper.getCameraInfoTableArray(dbHelper, true);
		
		final int allCheckedcamInfoTabArrayLength = allCheckedcamInfoTabArray.size();
		for (int i=0; i<allCheckedcamInfoTabArrayLength; i++){
			Log.d(TAG," IP=" + allCheckedcamInfoTabArray.get(i).getCameraIP() + ", id=" + allCheckedcamInfoTabArray.get(i).getID()
					+ ", userName=" + allCheckedcamInfoTabArray.get(i).getUserName()
					+ ", index=" + i);
		}
		// Fixes the length of the thumbnail file array used by createThumbnailImage and
		// createCameraPreview.
		connectedCameraNum = allCheckedcamInfoTabArray.size();
		Log.v(TAG," connectedCameraNum=" + connectedCameraNum);
		Log.v(TAG," curCameraIndex=" + curCameraIndex);

		// mvOri must be found before checkIfIPCamSupportOpticalZoom and the layout code below use
		// it.
		mvOri = (MotionJPEGView)findViewById(R.id.surfaceViewOrigin);
		
		mvOri.addTouchListener(mvOri);
		
		checkIfIPCamSupportOpticalZoom();
		
		//set single view parm to motionJPEGView
		MotionJPEGView.passSingleViewParm(this);
		
		//in portrait, fit the video to the screen width
		if (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT){			
			//set mjpegview params to match screen	
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// With dispWidth 1080 the view becomes 1080 by 810 pixels, centered vertically;
			// landscape keeps the size from the layout.
			parm.width = dispWidth;
			parm.height = (int)(0.75f * dispWidth); //4:3 aspect ratio
			Log.v(TAG," w=" + parm.width + ", h=" + parm.height);
			parm.addRule(RelativeLayout.CENTER_VERTICAL);
		    mvOri.setLayoutParams(parm);
		}
		
		String page = getString(R.string.page);
		// E.g. curCameraIndex 2 with five cameras shows 3/5 after the page label.
		Toast.makeText(ctx, page + " " + (curCameraIndex+1) + "/" + connectedCameraNum, Toast.LENGTH_SHORT).show();
		
		initButton();
		
     	// After a rotation, the previous instance's last frame is shown at once and the progress
     	// bar hidden, so the screen is not blank while the new stream connects.
     	if(isOrientationChanged_restoreVideo && MotionJPEGView.lastMjpegBitmap != null){
    		Log.d(TAG,"disableProgressBar isOrientationChanged_restoreVideo " + isOrientationChanged_restoreVideo);
    		pB.setVisibility(View.INVISIBLE);
            Log.d(TAG,"setBackground() isOrientationChanged_restoreVideo " + isOrientationChanged_restoreVideo);
    	    BitmapDrawable drawableBitmap = new BitmapDrawable(null, MotionJPEGView.lastMjpegBitmap);
    	    drawableBitmap.setGravity(Gravity.FILL);
    	    mvOri.setBackground(drawableBitmap);
    	}
		
        Log.v(TAG," cpu core= " + cpuCore);		
	}
    
    public void drawCameraView(){

		mvOri.singleViewThread(						
				"http://"+ allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP() + avURL[0],
				"http://"+ allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP() + avURL[1],
				mvOri,this,
				allCheckedcamInfoTabArray.get(curCameraIndex).getCameraName(),
				curCameraIndex+1);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG,"onRestart");
		// Tells horizontalGalleryPreview, run next from onStart, to keep the existing thumbnail
		// cells instead of adding a fresh set of placeholders.
		onRestart = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();			
		
		Log.i(TAG,"onStart");			
		
		//reset flag
		clickThumbnail = false;				
		//for single view
		mvOri.setVisibility(View.VISIBLE);
		// Reset so postUpdateCurrentThumbnail can again refresh the strip after a stop.
		cancelHttpRequest = false;		
		audioStartTime = System.currentTimeMillis();
		bStopAudio = false;
		if (curCameraIndex < 0){
			Log.w(TAG," curCameraIndex < 0, reset to 0");
			curCameraIndex = 0;
		}
		
		mvOri.resumeVideoStreaming();
	
	    // With no cameras, the bad device image and disabled buttons are shown and getAVURL is
	    // skipped, since it would index an empty list.
	    if (allCheckedcamInfoTabArray.size() == 0){
	    	Log.e("MjpegCameraView","allCheckedcamInfoTabArray size is 0");
	    	msgHandler.sendEmptyMessage(addBadDeviceImage);
	    	msgHandler.sendEmptyMessage(disablePTButton);
	    	msgHandler.sendEmptyMessage(disableBadDeviceButton);
	    	msgHandler.sendEmptyMessage(disableProgressBar);
	    }else{
			avURL = getAVURL(allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP());
			drawCameraView();
	    }
		
	    // Any non-zero sequence mode setting turns on MotionJPEGView's sequence thread flag; zero
	    // turns it off.
	    if (CameraSettings.sequenceMode != 0){
			MotionJPEGView.threadSequenceRun = true;
		}else{
			MotionJPEGView.threadSequenceRun = false;
		}
	    
	    // Builds or reuses the thumbnail strip, then scrolls it so the current camera's cell is on
	    // screen.
	    horizontalGalleryPreview();
	    shiftCurCameraThumbnailVisible();
	}
	
	/**
	 * Looks up all controls, starts with everything disabled, queues disable messages for the
	 * pan-tilt and camera function buttons and lays out the pan-tilt cluster. msgHandler must
	 * already exist, which is why onCreate calls initHandler before this.
	 */
	public void initButton(){
		btnCapture = (ImageButton) findViewById(R.id.cameraScreenShot);
		btnRefresh = (ImageButton) findViewById(R.id.cameraRefresh);
		pB = (ProgressBar) findViewById(R.id.cameraLoading);
		btnBack = (ImageButton) findViewById(R.id.menuBack);
		btnMenu = (ImageButton) findViewById(R.id.cameraMenu);		
		btnNavi = (ImageView) findViewById(R.id.cameraNavi);
		
		btnUp = (ImageButton) findViewById(R.id.cameraUp);
		btnUp.setOnClickListener(this);
		btnLeft = (ImageButton) findViewById(R.id.cameraLeft);
		btnLeft.setOnClickListener(this);
		btnRight = (ImageButton) findViewById(R.id.cameraRight);
		btnRight.setOnClickListener(this);
		btnDown = (ImageButton) findViewById(R.id.cameraDown);
		btnDown.setOnClickListener(this);
		btnHome = (ImageButton) findViewById(R.id.cameraHome);
		btnHome.setOnClickListener(this);
		btnTopLeft = (ImageButton) findViewById(R.id.cameratopleft);
		btnTopLeft.setOnClickListener(this);
		btnTopRight = (ImageButton) findViewById(R.id.cameratopright);
		btnTopRight.setOnClickListener(this);
		btnDownLeft = (ImageButton) findViewById(R.id.cameradownleft);
		btnDownLeft.setOnClickListener(this);
		btnDownRight = (ImageButton) findViewById(R.id.cameradownright);
		btnDownRight.setOnClickListener(this);
		
		btnRecording = (ImageButton) findViewById(R.id.cameraRecording);
		btnAudio = (ImageButton) findViewById(R.id.receiveAudio);
		btnAudioTalk = (ImageButton) findViewById(R.id.cameraAudioTalkOn);
		btnCameraInfo = (ImageButton) findViewById(R.id.cameraInfo);

		menuBar = (RelativeLayout)findViewById(R.id.cameraViewTitleBar);
		cameraPreview = (LinearLayout)findViewById(R.id.horizontalScrollGallery);

		enableButton(false);
		
		msgHandler.sendEmptyMessage(disablePTButton);
		msgHandler.sendEmptyMessage(disableBadDeviceButton);
		
		// Refresh stays disabled and tinted for the first second.
		buttonDisabledTimer(btnRefresh, 1000, true);
		
		//calculate PT Layout Setting
		PTButtonLayout();
		
		//Button Touch Area Increase, from the buttons' places once they are laid out
		btnUp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				btnUp.getViewTreeObserver().removeGlobalOnLayoutListener(this); // the 160dp cluster keeps its places
				// Runs after the first layout pass because getHitRect gives an empty rectangle
				// before the buttons are placed; the listener is removed first so later layouts do
				// not install the delegates again.
				increaseButtonTouchArea();
			}
		});
	}
	
	/*increase specific button touch area*/
	private void increaseButtonTouchArea() {
		
		//add UP, DOWN, LEFT, RIGHT button
		ImageButton[] mainBtn = {btnUp, btnDown, btnLeft, btnRight};
		//add diagonal buttons
		ImageButton[] slaveBtn = {btnTopLeft, btnTopRight, btnDownLeft, btnDownRight};
		// Each hit rectangle grows on every side by a multiple of its icon width: e.g. a 48-pixel
		// up icon gives 120 pixels for the straight buttons (48 x 2.5) and a 48-pixel corner icon
		// gives 144 for the diagonal ones (48 x 3). If decoding fails, both margins fall back to
		// 50 pixels.
		int mainBtnExpandValue;
		int slaveBtnExpandValue;
		
		//icon bitmaps used to measure the button size
	    Bitmap mainBitmap;
	    Bitmap slaveBitmap;
		
	    //try to get button size if exist, also to calculate icon padding value
	    try{
		    mainBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.up); //only get top icon 
		    slaveBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.topleft); //only get top icon
		    Log.d(TAG,"ButtonTouchArea main button width " + mainBitmap.getWidth());
		    Log.d(TAG,"ButtonTouchArea main button height " + mainBitmap.getHeight());

		    Log.d(TAG,"ButtonTouchArea slave button width " + slaveBitmap.getWidth());
		    Log.d(TAG,"ButtonTouchArea slave button height " + slaveBitmap.getHeight());
	    
	    	mainBtnExpandValue = (int) (mainBitmap.getWidth()*2.5);
	    	slaveBtnExpandValue = slaveBitmap.getWidth()*3;	    		
		}catch(Exception e){
			Log.e(TAG,"increaseButtonTouchArea() BitmapFactory.decodeResource error",e);
			mainBtnExpandValue = 50;
			slaveBtnExpandValue = 50;
		}

	   	Log.d(TAG,"ButtonTouchArea mainBtnExpandValue "+ mainBtnExpandValue);
		Log.d(TAG,"ButtonTouchArea slaveBtnExpandValue "+ slaveBtnExpandValue);
		final int mainBtnLength = mainBtn.length;
	    for(int i =0; i < mainBtnLength; i++ ){
	    	
	    	// mainBtn and slaveBtn are walked in parallel, so index i pairs one straight button
	    	// with one diagonal button; both arrays must keep four entries.
	    	mainSlaveBtnCounter = i;
	    	Log.d(TAG,"ButtonTouchArea mainSlaveBtnCounter "+ mainSlaveBtnCounter);
	    	
		    Rect delegateArea = new Rect();
		    ImageButton delegate = mainBtn[mainSlaveBtnCounter];
		    
		    delegate.getHitRect(delegateArea);
		    delegateArea.top -= mainBtnExpandValue;
		    delegateArea.bottom += mainBtnExpandValue;
		    delegateArea.left -= mainBtnExpandValue;
		    delegateArea.right += mainBtnExpandValue;
		    // TouchDelegate forwards touches that land in the enlarged rectangle, given in the
		    // parent's coordinates, to the button, so it is installed on the parent view.
		    TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
		    //null pointer checker
		    if (View.class.isInstance(delegate.getParent())) {
		        ((View) delegate.getParent()).setTouchDelegate(expandedArea);
		    }	
		    
		    //for slave button
		    Rect delegateAreaSlave =  new Rect();
		    ImageButton delegateSlave  = slaveBtn[mainSlaveBtnCounter];
		    
		    delegateSlave.getHitRect(delegateAreaSlave);
		    delegateAreaSlave.top -= slaveBtnExpandValue;
		    delegateAreaSlave.bottom += slaveBtnExpandValue;
		    delegateAreaSlave.left -= slaveBtnExpandValue;
		    delegateAreaSlave.right += slaveBtnExpandValue;
		    TouchDelegate expandedAreaSlave = new TouchDelegate(delegateAreaSlave, delegateSlave);
		    
		    //null pointer checker
		    if (View.class.isInstance(delegateSlave.getParent())) {
		        ((View) delegateSlave.getParent()).setTouchDelegate(expandedAreaSlave);
		    }		    
	    }
		
	}
    
	/**
	 * Sets the static paid flag; onCameraRecordingClick shows the upgrade dialog while it is
	 * false.
	 */
	public static void setVersionType(boolean bool){
		PAY_VERSION = bool;
	}
	
	/**
	 * Rebuilds the URL list, adds placeholder cells unless this start follows onRestart, then on a
	 * background thread either fetches fresh snapshots on the first visit or loads the files
	 * already in the temp folder. The placeholder cells must exist first, because the later
	 * updates replace cells by index with removeViewAt.
	 */
	public void horizontalGalleryPreview(){
		imgURLArray.clear();

		//build snapshot url list of checked cameras
		final int allCheckedcamInfoTabArrayLength = allCheckedcamInfoTabArray.size();
		for (int i=0; i<allCheckedcamInfoTabArrayLength; i++){
			imageUrl = "http://" + allCheckedcamInfoTabArray.get(i).getCameraIP() + allCheckedcamInfoTabArray.get(i).getCameraImageUrl();
			Log.d(TAG," IP=" + allCheckedcamInfoTabArray.get(i).getCameraIP() + ", imageURL=" + imageUrl + ", index=" + i);
			imgURLArray.add(imageUrl); 
		}
		Log.v(TAG," imgURLArray= " + imgURLArray.size());
	
		if (!onRestart){
			//create camera preview screen here
			createDefaultCameraPreviewBackground();
		}
		// Cleared here so only the start directly after onRestart skips the placeholders.
		onRestart = false;
		
		//no thumbnail threads after back key
		if (backPress)
			return;
		
		if (firstTimeCreateCameraPreview){
			Log.i(TAG," createCameraPreview");
			threadCreateCameraPreview = new Thread(new Runnable(){
				@Override
				public void run() {
					createCameraPreview();
				}
			});
			threadCreateCameraPreview.start();
		}
		else{
			Log.i(TAG," createCameraPreview w/ exist file");
	    	threadCreateExistCameraPreview = new Thread(new Runnable(){
				@Override
				public void run() {
					createExistCameraPreview();
				}
			});
			threadCreateExistCameraPreview.start();
		}
	}
	
	/**
	 * Runs on the main thread because msgHandler is created there in onCreate. Every message is
	 * consumed by returning true, including codes with no case.
	 */
	Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case addCameraPreview:					
				break;
				
			case addBadDeviceImage:
				Log.v(TAG,"fill in bad device background");
				int destWidthHeight = 0;
	    		Bitmap bitmap = null;
	    		
	    		try{
					bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.connectionfailed);
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}
	    		
	            int SCREEN_DPI = Utility.getSCREEN_DPI();
	    		// Placeholder edge in pixels by screen density: e.g. 320 DPI gives 500 and 240 DPI
	    		// gives 300; below 120 DPI no range matches, the value stays 0 and the default of
	    		// 200 applies.
	    		if (SCREEN_DPI >= 480)
	    		{
	    			destWidthHeight = 1200;
	    		}else if (320 <= SCREEN_DPI && SCREEN_DPI < 480)
	    		{
	    			destWidthHeight = 500;
	    		}else if(240 <= SCREEN_DPI && SCREEN_DPI < 320 )
	    		{
	    			destWidthHeight = 300;
	    		}else if(160 <= SCREEN_DPI && SCREEN_DPI < 240 )
	    		{
	    			destWidthHeight = 200;
	    		}else if(120 <= SCREEN_DPI && SCREEN_DPI < 160 )
	    		{
	    			destWidthHeight = 100;
	    		}
	    		if (destWidthHeight == 0)
	    			destWidthHeight = 200; //set default height/width
	    		
	    		// If decoding ran out of memory the bitmap stays null, and only the progress bar
	    		// and upload flag are reset.
	    		if (bitmap != null){
	    			bitmap = Bitmap.createScaledBitmap(bitmap, destWidthHeight, destWidthHeight, false);
					BitmapDrawable drawableBitmap = new BitmapDrawable(null, bitmap);
					drawableBitmap.setGravity(Gravity.CENTER);
					mvOri.setBackground(drawableBitmap);
	    		}
	    		if (pB != null){
	    			pB.setVisibility(View.INVISIBLE);
	    		}
	    		// Turning off the upload flag ends any running readAudioData loop.
	    		audioUploadOn = false;
	    		break;
	    		
			case enableDisableFunctionBar:
				btnRecording.setImageResource((bVideoRecording)? R.drawable.recording : R.drawable.recording);
				// Each message flips functionsVisible, so two messages restore the earlier state.
				functionsVisible = !functionsVisible;
				setButtonVisibility(functionsVisible);
				break;
			
			case disablePTButton:
					// Passing a null listener detaches the activity, so taps on these buttons do
					// nothing until enablePTButton hands it back.
					setPTButtonEnable(disableBtnTransparentValueHC, disableBtnTransparentValue, false, null);
				break;
			
			case disableAudioIn:
				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnAudio, disableBtnTransparentValue, disableBtnTransparentValueHC);
				}
				else{
					setBtnAlpha(btnAudio, disableBtnTransparentValue, disableBtnTransparentValueHC);
				}
				btnAudio.setEnabled(false);
				btnAudio.setOnClickListener(null);				
				break;

			case disableSpeakerOut:
				
				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnAudioTalk, disableBtnTransparentValue, disableBtnTransparentValueHC);
				}
				else{
					setBtnAlpha(btnAudioTalk, disableBtnTransparentValue, disableBtnTransparentValueHC);
				}
				btnAudioTalk.setEnabled(false);
				btnAudioTalk.setOnClickListener(null);				
				break;

			case disableProgressBar:
				pB.setVisibility(View.INVISIBLE);
				break;
				
			case disableBadDeviceButton:
				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnCapture, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnRecording, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnAudio, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnAudioTalk, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnCameraInfo, disableBtnTransparentValue, disableBtnTransparentValueHC);
					btnCapture.setEnabled(false);
					btnRecording.setEnabled(false);
					btnAudio.setEnabled(false);
					btnAudioTalk.setEnabled(false);
					btnCameraInfo.setEnabled(false);
				}
				else{
					setBtnAlpha(btnCapture, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnRecording, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnAudio, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnAudioTalk, disableBtnTransparentValue, disableBtnTransparentValueHC);
					setBtnAlpha(btnCameraInfo, disableBtnTransparentValue, disableBtnTransparentValueHC);
					btnCapture.setEnabled(false);
					btnRecording.setEnabled(false);
					btnAudio.setEnabled(false);
					btnAudioTalk.setEnabled(false);
					btnCameraInfo.setEnabled(false);

				}
				audioUploadOn = false;
				break;

			case enablePTButton:
				// Gives the activity back as listener so onClick handles pan-tilt taps again.
				setPTButtonEnable(enableBtnTransparentValueHC, enableBtnTransparentValue, true, MjpegCameraView.this);
				break;
				
			case enableCommonButton:

				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnCapture, enableBtnTransparentValue, enableBtnTransparentValueHC);
					setBtnAlpha(btnRecording, enableBtnTransparentValue, enableBtnTransparentValueHC);
					setBtnAlpha(btnCameraInfo, enableBtnTransparentValue, enableBtnTransparentValueHC);
					btnCapture.setEnabled(true);
					btnRecording.setEnabled(true);
					btnCameraInfo.setEnabled(true);
				}
				else{
					setBtnAlpha(btnCapture, enableBtnTransparentValue, enableBtnTransparentValueHC);
					setBtnAlpha(btnRecording, enableBtnTransparentValue, enableBtnTransparentValueHC);
					setBtnAlpha(btnCameraInfo, enableBtnTransparentValue, enableBtnTransparentValueHC);
					btnCapture.setEnabled(true);
					btnRecording.setEnabled(true);
					btnCameraInfo.setEnabled(true);
				}				
				break;
				
			case enableTwoWayAudioButton:
				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnAudio, enableBtnTransparentValue, enableBtnTransparentValueHC);
					setBtnAlpha(btnAudioTalk, enableBtnTransparentValue, enableBtnTransparentValueHC);					
					btnAudio.setEnabled(true);
					btnAudioTalk.setEnabled(true);

				}
				else{
					setBtnAlpha(btnAudio, enableBtnTransparentValue, enableBtnTransparentValueHC);
					setBtnAlpha(btnAudioTalk, enableBtnTransparentValue, enableBtnTransparentValueHC);					
					btnAudio.setEnabled(true);
					btnAudioTalk.setEnabled(true);

				}
				break;
				
			case enableSpeakerOutButton:
				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnAudioTalk, enableBtnTransparentValue, enableBtnTransparentValueHC);
				}
				else{
					setBtnAlpha(btnAudioTalk, enableBtnTransparentValue, enableBtnTransparentValueHC);
				}				
				
				break;
				
			case enableAudioInButton:
				if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){
					setBtnAlpha(btnAudio, enableBtnTransparentValue, enableBtnTransparentValueHC);
					btnAudio.setEnabled(true);
					btnAudioTalk.setEnabled(true);					
				}
				else{
					setBtnAlpha(btnAudio, enableBtnTransparentValue, enableBtnTransparentValueHC);
					btnAudio.setEnabled(true);
					btnAudioTalk.setEnabled(true);					
				}
				break;
				
			case updateBackGround:
				// Removes any background image set earlier, such as the restored frame or the bad
				// device picture.
				mvOri.setBackground(null);
				break;
				
			case updateCurrentThumbnail:
				postUpdateCurrentThumbnail();
				break;
				
			case switchSpeakerIconOn:
				btnAudio.setImageResource(R.drawable.audioon);
				break;				
				
			case switchMicIconOn:
				btnAudioTalk.setImageResource(R.drawable.speakeron);
				break;				
				
			case sendPTButtonMsg:
				buttonDisabledTimer(buttonPT, buttonDisabledTime_PT, true);
				break;
				
			case refreshSingleView:
				refreshSingleViewActivity();
				break;					
			}
				
			return true;
		}
	};	
	
	/**
	 * From API 11 View.setAlpha takes a 0-1 float; before that ImageView.setAlpha takes a 0-255
	 * int, so callers pass both scales and this picks one.
	 */
	private void setBtnAlpha(ImageView btn, int intAlpha, float floatAlpha) {
		if (apiLevel >= android.os.Build.VERSION_CODES.HONEYCOMB){	
			btn.setAlpha(floatAlpha);
		}
		else{
			btn.setAlpha(intAlpha);
		}
	}
	
	/**
	 * Applies one alpha, enabled state and listener to the navigation image and the nine pan-tilt
	 * buttons; btnNavi is disabled in every call, whatever enable says.
	 */
	public void setPTButtonEnable(float floatAlpha, int intAlpha, boolean enable, View.OnClickListener listener){

			setBtnAlpha(btnNavi, intAlpha, floatAlpha);
			setBtnAlpha(btnUp, intAlpha, floatAlpha);
			setBtnAlpha(btnLeft, intAlpha, floatAlpha);
			setBtnAlpha(btnRight, intAlpha, floatAlpha);
			setBtnAlpha(btnDown, intAlpha, floatAlpha);
			setBtnAlpha(btnHome, intAlpha, floatAlpha);
			setBtnAlpha(btnTopLeft, intAlpha, floatAlpha);
			setBtnAlpha(btnTopRight, intAlpha, floatAlpha);
			setBtnAlpha(btnDownLeft, intAlpha, floatAlpha);
			setBtnAlpha(btnDownRight, intAlpha, floatAlpha);

			btnNavi.setEnabled(false);
			btnUp.setEnabled(enable);
			btnLeft.setEnabled(enable);
			btnRight.setEnabled(enable);
			btnDown.setEnabled(enable);
			btnHome.setEnabled(enable);
			btnTopLeft.setEnabled(enable);
			btnTopRight.setEnabled(enable);
			btnDownLeft.setEnabled(enable);
			btnDownRight.setEnabled(enable);

			btnNavi.setOnClickListener(listener);
			btnUp.setOnClickListener(listener);
			btnLeft.setOnClickListener(listener);
			btnRight.setOnClickListener(listener);
			btnDown.setOnClickListener(listener);
			btnHome.setOnClickListener(listener);
			btnTopLeft.setOnClickListener(listener);
			btnTopRight.setOnClickListener(listener);
			btnDownLeft.setOnClickListener(listener);
			btnDownRight.setOnClickListener(listener);
	}
	
	public void initHandler(){
		// The Handler binds to the looper of the calling thread, the main thread when called from
		// onCreate, so mCallback runs there.
		msgHandler = new Handler(mCallback);
	}
	
	//calculate PT main / slave button location
	public void PTButtonLayout(){
        // Chooses padding for the navigation image and pan-tilt buttons from orientation, screen
        // size and density. Large-screen and tablet cases scale fixed values by DPI/160, phones
        // use a fixed pixel table per density range. E.g. portrait with shortSideDP 800 at 320 DPI
        // gives ratio 2.0: navi 40, main 54, diagonal 84 vertical and 92 horizontal.
        int SCREEN_DPI = Utility.getSCREEN_DPI();
        int shortSideDP = Utility.shortSideDP(this);
		
		int naviPaddingValue = 0;
		int mainPaddingValueTopDown = 0;
		int mainPaddingValueLeftRight = 0;
		int slavePaddingValueVertical = 0;
		int slavePaddingValueHorizontal = 0;
		
		Log.v(TAG," DPI=" + SCREEN_DPI);
		Log.v(TAG," shortSideDP=" + shortSideDP);
		
		//screen density/160 = scaling factor
		double ratio = (double)SCREEN_DPI / (double)DisplayMetrics.DENSITY_DEFAULT;
		Log.v(TAG,"DPI ratio=" + ratio);
		
		switch(getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			if (shortSideDP >= 600){
				naviPaddingValue = (int)(20.0f *ratio);
				if (shortSideDP > 720){
					mainPaddingValueTopDown = (int)(27.0f*ratio);
					mainPaddingValueLeftRight = (int)(27.0f*ratio); 
					slavePaddingValueVertical = (int)(42.0f*ratio);
					slavePaddingValueHorizontal = (int)(46.0f*ratio);
				}
				else{
					mainPaddingValueTopDown = (int)(25.0f*ratio);
					mainPaddingValueLeftRight = (int)(27.0f*ratio);
					slavePaddingValueVertical = (int)(28.0f*ratio);
					slavePaddingValueHorizontal = (int)(31.0f*ratio);
				}
			}
			else{
				// Phone portrait: e.g. a 400 DPI screen falls in the 320-480 range and gets navi
				// 40, main 47, diagonal 42 and 45 pixels; below 120 DPI every value stays 0.
				naviPaddingValue = 0;
				if (SCREEN_DPI >= 480)
				{
					naviPaddingValue = 50;
					mainPaddingValueTopDown = 58;
					mainPaddingValueLeftRight = 58;
					slavePaddingValueVertical = 62;
					slavePaddingValueHorizontal = 69;
					
				}
				else if(320 <= SCREEN_DPI && SCREEN_DPI < 480 )
				{
					naviPaddingValue = 40;
					mainPaddingValueTopDown = 47;
					mainPaddingValueLeftRight = 47;
					slavePaddingValueVertical = 42;
					slavePaddingValueHorizontal = 45;
					
				}
				else if(240 <= SCREEN_DPI && SCREEN_DPI < 320 )
				{
					naviPaddingValue = 30;
					mainPaddingValueTopDown = 34;
					mainPaddingValueLeftRight = 36;
					slavePaddingValueVertical = 26;
					slavePaddingValueHorizontal = 29;
					
				}
				else if(160 <= SCREEN_DPI && SCREEN_DPI < 240 )
				{
					naviPaddingValue = 20;
					mainPaddingValueTopDown = 23;
					mainPaddingValueLeftRight = 23;
					slavePaddingValueVertical = 22;
					slavePaddingValueHorizontal = 23;
					
				}
				else if(120 <= SCREEN_DPI && SCREEN_DPI < 160 )
				{
					naviPaddingValue = 10;
					mainPaddingValueTopDown = 12;
					mainPaddingValueLeftRight = 12;
					slavePaddingValueVertical = 13;
					slavePaddingValueHorizontal = 15;
					
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// Landscape tablets also set function bar padding to 10; landscape phones set 20 at
			// 240 DPI and above and 10 below.
			if (Utility.isTablet()){
				naviPaddingValue = (int)(20.0f*ratio);
				mainPaddingValueTopDown = (int)(23.0f*ratio);
				mainPaddingValueLeftRight = (int)(23.0f*ratio);
				// shortSideDP of 552 or less picks the smaller diagonal padding.
				if (shortSideDP <= 552){
					slavePaddingValueVertical = (int)(19.0f*ratio);
					slavePaddingValueHorizontal = (int)(22.0f*ratio);
				}
				else{
					slavePaddingValueVertical = (int)(21.0f*ratio);
					slavePaddingValueHorizontal = (int)(23.0f*ratio);
				}
				
				//set function bar padding
				setFunctionBarPaddingValue(10);
			}
			else{
				naviPaddingValue = 0;
				if (SCREEN_DPI >= 480)
				{
					naviPaddingValue = 50;
					mainPaddingValueTopDown = 58;
					mainPaddingValueLeftRight = 58;
					slavePaddingValueVertical = 62;
					slavePaddingValueHorizontal = 69;
					
					//set function bar padding
					setFunctionBarPaddingValue(20);
				}
				else if(320 <= SCREEN_DPI && SCREEN_DPI < 480 )
				{
					naviPaddingValue = 40;
					mainPaddingValueTopDown = 47;
					mainPaddingValueLeftRight = 47;
					slavePaddingValueVertical = 42;
					slavePaddingValueHorizontal = 45;
					
					//set function bar padding
					setFunctionBarPaddingValue(20);
				}
				else if(240 <= SCREEN_DPI && SCREEN_DPI < 320 )
				{
					naviPaddingValue = 30;
					mainPaddingValueTopDown = 34;
					mainPaddingValueLeftRight = 34;
					slavePaddingValueVertical = 28;
					slavePaddingValueHorizontal = 30;
					
					//set function bar padding
					setFunctionBarPaddingValue(20);
				}
				else if(160 <= SCREEN_DPI && SCREEN_DPI < 240 )
				{
					naviPaddingValue = 20;
					mainPaddingValueTopDown = 23;
					mainPaddingValueLeftRight = 23;
					slavePaddingValueVertical = 25;
					slavePaddingValueHorizontal = 27;

					//set function bar padding
					setFunctionBarPaddingValue(10);
				}
				else if(120 <= SCREEN_DPI && SCREEN_DPI < 160 )
				{
					naviPaddingValue = 10;
					mainPaddingValueTopDown = 12;
					mainPaddingValueLeftRight = 12;
					slavePaddingValueVertical = 13;
					slavePaddingValueHorizontal = 15;

					//set function bar padding
					setFunctionBarPaddingValue(10);
				}
			}
			break;
		}
		
		
	    // Applies the chosen values; the views must already be found, which initButton does before
	    // calling this.
	    btnNavi.setPadding(naviPaddingValue, naviPaddingValue, naviPaddingValue, naviPaddingValue);
	    
	    setMainPTValueTopDown(mainPaddingValueTopDown);
	    setMainPTValueLeftRight(mainPaddingValueLeftRight);
	    
	    setSlavePTValue(slavePaddingValueVertical, slavePaddingValueHorizontal);
	    
		
	}
	//main button Left and Right padding value
	public void setMainPTValueLeftRight(int value){
		// btnLeft is padded on its left side and btnRight on its right, moving each icon away from
		// that side by the value.
		btnLeft.setPadding(value, 0, 0, 0);
		btnRight.setPadding(0, 0, value, 0);
	}
	//main button Top and Down padding value
	public void setMainPTValueTopDown(int value){
		// btnUp gets top padding and btnDown bottom padding, moving each icon away from that edge.
		btnUp.setPadding(0, value, 0, 0);
		btnDown.setPadding(0, 0, 0, value);
	}

	//slave (diagonal) button padding values
	public void setSlavePTValue(int valueVertical, int valueHorizontal){
		// Each diagonal button is padded on the two sides opposite its name: e.g. btnTopLeft on
		// right and bottom, which places its icon toward the top left of its padded area.
		btnTopLeft.setPadding(0, 0, valueHorizontal, valueVertical);
		btnTopRight.setPadding(valueHorizontal, 0, 0, valueVertical);
		btnDownLeft.setPadding(0, valueVertical, valueHorizontal, 0);
		btnDownRight.setPadding(valueHorizontal, valueVertical, 0, 0);
	}
	
	public void setFunctionBarPaddingValue(int value){
		setImageButtonPadding(btnMenu, value);
		setImageButtonPadding(btnCameraInfo, value);
		setImageButtonPadding(btnRefresh, value);
		setImageButtonPadding(btnAudio, value);
		setImageButtonPadding(btnAudioTalk, value);
		setImageButtonPadding(btnRecording, value);
		setImageButtonPadding(btnCapture, value);
		setImageButtonPadding(btnBack, value);
		
	}
	
	public static void setImageButtonPadding(ImageButton imgBtn, int value){
		
		imgBtn.setPadding(value, value, value, value);
		
	}
	
	/**
	 * Returns the video and audio paths stored for the current camera, or two nulls if either one
	 * is null or empty, so one path is not returned without the other. The cameraIp argument is
	 * only logged; lookups use curCameraIndex, which must be a valid index.
	 */
	public String[] getAVURL(String cameraIp){
		String URL[] = new String[2];
		Log.d(TAG,"curCameraIndex=" + curCameraIndex 
				+ ", curCameraID=" + allCheckedcamInfoTabArray.get(curCameraIndex).getID() + ", model name=" + allCheckedcamInfoTabArray.get(curCameraIndex).getCameraModelName()
				+ ", cameraIp=" + cameraIp + ", userName=" + allCheckedcamInfoTabArray.get(curCameraIndex).getUserName());
		if (allCheckedcamInfoTabArray.get(curCameraIndex).getCameraHttpUrl() == null 
				|| allCheckedcamInfoTabArray.get(curCameraIndex).getCameraHttpUrl().equals("") 
				|| allCheckedcamInfoTabArray.get(curCameraIndex).getCameraAudioWavUrl() == null
				|| allCheckedcamInfoTabArray.get(curCameraIndex).getCameraAudioWavUrl().equals("")){
			URL[0] = null;
			URL[1] = null;			
		}else{
			URL[0] = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraHttpUrl();
			URL[1] = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraAudioWavUrl();
		}
		return URL;
	}
	
	/**
	 * Copies the bitmap into a new RGB_565 bitmap of the same size: a filled round rectangle is
	 * drawn first, the source is drawn through SRC_IN, then a red 5-pixel stroke is drawn around
	 * the edge. Callers here pass 0 for pixels, giving square corners, so the result is the image
	 * with a red frame. Returns null when allocation runs out of memory.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

	    Bitmap output = null;
	    
	    try{
	    	output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
	                .getHeight(), Bitmap.Config.RGB_565);	    	
	    }catch(OutOfMemoryError e){
			Log.e(TAG,"getRoundedCornerBitmap() OutOfMemoryError");
			e.printStackTrace();
			System.gc();
	    }
	    
	    if (output == null)
	    	return null;

	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(Color.RED);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    
	    
        paint.setColor(Color.RED);  
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);  		
	    canvas.drawRoundRect(rectF, 5, 5, paint);

	    return output;
	}
	
    /**
     * Builds one thumbnail cell for camera index i from the JPEG at path, a quarter of the short
     * screen side wide with a 4:3 shape: e.g. dispWidth 1080 gives 270 by 202 pixels, as (270 x 3)
     * / 4 is 202 in integer division. Missing or undecodable files show the bad device image, and
     * the index is kept as the view tag for the click handler.
     */
    View insertPhoto(String path , int i){
        Bitmap bm = decodeBitmapFromStream(path, dispWidth/4, dispWidth/4*3/4);
        if (bm == null){
        	Log.e(TAG,"Image could not be decoded");
        }
        
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(dispWidth/4, dispWidth/4*3/4));
        layout.setGravity(Gravity.CENTER);
        
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(dispWidth/4, (dispWidth/4)*3/4));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (bm != null)
            imageView.setImageBitmap(bm);
        else{
        	Bitmap bitmap = MotionJPEGView.compressBitmap(ctx.getResources().openRawResource(R.drawable.baddevice), true);
        	if (bitmap != null)
        		imageView.setImageBitmap(bitmap);
        }

        imageView.setTag(i);
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Recorded even when the click is then ignored; onStart clears it.
				clickThumbnail = true;
				// Clicks are ignored while recording, so a recording is not cut by switching
				// cameras from here, and while the lock from an earlier click is still held.
				if (!bVideoRecording && !thumbnailClickingLock){
					//lock longer on a single core cpu
					if (cpuCore <= 1){
						thumbnailClickLockTimer(2500);
					}else{
						thumbnailClickLockTimer(1000);
					}	
					
					// The tag holds the index given to insertPhoto; the new instance picks it up
					// from the static curCameraIndex in onStart.
					curCameraIndex = Integer.valueOf(v.getTag().toString());
					refreshSingleViewActivity();
				}
			}
		});
        imageView.setPadding(5,5,5,5);
        
        // The current camera's cell gets the framed copy; bmRound keeps the last framed bitmap
        // made.
        if (i == curCameraIndex){
        	if (bm != null){
        		bmRound = getRoundedCornerBitmap(bm,0);
        		if (bmRound != null)
        			imageView.setImageBitmap(bmRound);
        	}else{
        		Bitmap bitmap = MotionJPEGView.compressBitmap(ctx.getResources().openRawResource(R.drawable.baddevice), true);
            	if (bitmap != null){
            		bmRound = getRoundedCornerBitmap(bitmap,0);
            		if (bmRound != null)
            			imageView.setImageBitmap(bmRound);
            	}	
        	}
        }
        
        layout.addView(imageView);
        return layout;
    }
    
    /**
     * Two-pass decode: the first pass reads only the image size into options, the second decodes
     * with the computed sample size so large snapshots are shrunk while reading.
     * BitmapFactory.decodeFile returns null for a missing or unreadable file, and insertPhoto then
     * shows the bad device image.
     */
    public static Bitmap decodeBitmapFromStream(String path, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        
        try{
        	
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            bm = BitmapFactory.decodeFile(path, options);    
        }catch(OutOfMemoryError e){
			Log.e(TAG,"decodeBitmapFromStream() OutOfMemoryError");
			e.printStackTrace();
			System.gc();
        }
        
        return bm;        
    }
    
    /**
     * Returns the rounded ratio of the shorter raw side to its target: e.g. a 640 by 480 snapshot
     * for a 270 by 202 cell has width above height, so the factor is round(480 / 202) =
     * round(2.38) = 2. An image within both limits keeps 1.
     */
    public static int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

	/**
	 * Writes the placeholder picture to snapShotDir/BG/BG as JPEG quality 50, then adds one
	 * placeholder cell per camera. Write failures are only printed and the cells are still added;
	 * insertPhoto then falls back to the bad device image.
	 */
	public void createDefaultCameraPreviewBackground(){
		
		try {
			if (backPress)
				return;
			
			Log.v(TAG," create camera preview background image");
			//create default camera preview background image
	        File bgfileFolder = new File(snapShotDir.getAbsolutePath() + "/"+ "BG");
	        if (!bgfileFolder.exists())
	        	bgfileFolder.mkdirs();
			Bitmap bitmap = MotionJPEGView.compressBitmap(getResources().openRawResource(R.drawable.cameraviewbackground), true);
			if (bitmap != null){
				BitmapDrawable bd = new BitmapDrawable(null, bitmap);
				bd.setGravity(Gravity.FILL);
				Bitmap bm = bd.getBitmap();
				File bgfile = new File(bgfileFolder.toString(), "BG");
				FileOutputStream out = new FileOutputStream(bgfile);
				bm.compress(Bitmap.CompressFormat.JPEG, 50, out); //set image quality
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//add camera preview view
		addDefaultCameraPreviewBackground();
	}
	
	/**
	 * Adds cells in URL order, so cell positions equal camera indexes; the fetch threads rely on
	 * this when they replace the cell at their index. Stops early once back has been pressed.
	 */
	public void addDefaultCameraPreviewBackground(){
		
		File file = new File(snapShotDir.getAbsolutePath() + "/"+ "BG" + "/"+"BG");
		if (file != null){
			final int imgURLArrayLength = imgURLArray.size();
			for (int i=0; i<imgURLArrayLength; i++){
				if (file == null || backPress)
					break;
				Log.i(TAG," add camera preview into layout" + i);
				cameraPreview.addView(insertPhoto(file.getAbsolutePath(), i)); 
			}
			createPreviewBackground = false;
		}
		
	}

	/**
	 * Posted to the scroll view so it runs after layout, then picks an offset from the saved
	 * scrollX: stay if the current cell is already in view, move back so it sits at the left edge,
	 * or move forward so it sits at the right edge. E.g. width 1080, 270-pixel cells, scrollX 0,
	 * index 5: 6 x 270 - 1080 = 540, so it scrolls forward to 540.
	 */
	private void shiftCurCameraThumbnailVisible() {
        scrollView.post(new Runnable() {
            public void run() {
            	int widthPixels = Utility.getSCREEN_widthPixels(activity);
            	
            	int eachThumbnailWidth;
            	//orientation
            	if (getResources().getConfiguration().orientation ==
            			Configuration.ORIENTATION_PORTRAIT){  
            		eachThumbnailWidth = Utility.getSCREEN_widthPixels(activity)/4;
            	}else{
            		eachThumbnailWidth = Utility.getSCREEN_heightPixels(activity)/4;
            	}
        		int scrollValues = (curCameraIndex + 1) * eachThumbnailWidth - widthPixels;
        		Log.d(TAG,"scrollValues " + scrollValues);
    			Log.d(TAG,"scrollX " + scrollX);
        		// E.g. scrollX 540, index 3: the value 0 is below 540 but not below 540 + 270 -
        		// 1080 = -270, so the offset stays 540 and cell 3 remains in view.
        		if (scrollValues < scrollX && scrollValues >= scrollX+eachThumbnailWidth-widthPixels){
        			Log.d(TAG,"scrollX stay original");
        			scrollValues = scrollX;
        		}
        		else if (scrollValues < scrollX && scrollValues < scrollX+eachThumbnailWidth-widthPixels){
        			Log.d(TAG,"scrollX move back ");
        			scrollValues = eachThumbnailWidth * curCameraIndex; 
        		}else{
        			Log.d(TAG,"scrollX move forward ");
        		}
        		scrollView.scrollTo(scrollValues, 0);  
            }
        });

	}
	
	/**
	 * Writes a camera's thumbnail file into snapShotDir, named by index: the bad device image when
	 * isBadDevice, the decoded HTTP body when a response is given, or the current video frame when
	 * useCaptureImg. Synchronized because one fetch thread per camera may call it at the same
	 * time, and they share fileThumbnail and the static stream field. An undecodable body falls
	 * back to the bad device image; every image is stored as JPEG quality 50.
	 */
	public synchronized void createThumbnailImage(boolean isBadDevice, int curIndex, HttpResponse res, boolean useCaptureImg) throws FileNotFoundException, MalformedURLException, SocketException, IOException{
		
		FileOutputStream out;
		Bitmap bm;
		BufferedHttpEntity bufHttpEntity;
		
		if (backPress)
			return;
		
		// Sized here too, for a call that arrives before createCameraPreview has made the array.
		if (fileThumbnail == null)
			fileThumbnail = new File[connectedCameraNum];
		
		if (isBadDevice){
			Log.v(TAG," create bad device image at i= " + curIndex);
			bm = MotionJPEGView.compressBitmap(getResources().openRawResource(R.drawable.baddevice), true);
			if (bm != null){
				fileThumbnail[curIndex] = new File(snapShotDir.toString(), String.valueOf(curIndex));
				out = new FileOutputStream(fileThumbnail[curIndex]);
				Log.v(TAG,"1. curindex=" + curIndex + ", file path: " + fileThumbnail[curIndex].getAbsolutePath() + ", file name= " + fileThumbnail[curIndex].getName());
				bm.compress(Bitmap.CompressFormat.JPEG, 50, out); //set image quality
				out.flush();
				out.close();
			}
		}
		else{
			
			if (!useCaptureImg){
				bm = null;
				fileThumbnail[curIndex] = new File(snapShotDir.toString(), String.valueOf(curIndex));
				out = new FileOutputStream(fileThumbnail[curIndex]);
				if (res != null){
					bufHttpEntity = null;
					try{
						// Buffering reads the whole body into memory so decodeStream gets a
						// repeatable stream; a failure leaves bufHttpEntity null and leads to the
						// bad device image.
						bufHttpEntity = new BufferedHttpEntity(res.getEntity());
					}catch(Exception e){
						Log.e(TAG,"httpclient out of memory error");
						e.printStackTrace();
						System.gc();
					}
					
					if (bufHttpEntity != null){
						is = bufHttpEntity.getContent();	
						try{
							bm = BitmapFactory.decodeStream(is);
						}catch(OutOfMemoryError e){
							Log.e(TAG,"OutOfMemoryError when decode thumbnail stream");
							e.printStackTrace();
							System.gc();
						}
					}
				}
				if (bm == null){
					bm = MotionJPEGView.compressBitmap(getResources().openRawResource(R.drawable.baddevice), true);
					Log.v(TAG," create bad device image at i= " + curIndex);
				}
				else{
					Log.v(TAG," create normal image at i= " + curIndex);
				}
				Log.v(TAG,"2. curindex=" + curIndex + ", file path: " + fileThumbnail[curIndex].getAbsolutePath() + ", file name= " + fileThumbnail[curIndex].getName());
				if (bm != null)
					bm.compress(Bitmap.CompressFormat.JPEG, 50, out); //set image quality
			}else{
				fileThumbnail[curIndex] = new File(snapShotDir.toString(), String.valueOf(curCameraIndex));
				out = new FileOutputStream(fileThumbnail[curIndex]);
				if (mvOri.mjpegBitmap != null){
					mvOri.mjpegBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out); //set image quality
				}
			}
			out.flush();
			out.close();
		}
	}

    /**
     * Runs on threadCreateCameraPreview and starts one more thread per camera; each fetches that
     * camera's snapshot with its stored credentials, writes the thumbnail file and replaces the
     * placeholder cell on the UI thread. It returns without waiting for them.
     * firstTimeCreateCameraPreview is cleared at once, so later starts in this visit reuse the
     * files through createExistCameraPreview.
     */
    private void createCameraPreview(){
	   
    	firstTimeCreateCameraPreview = false; //thread create first time here, the remaining time go to else
    	
 		// Reallocated on each fresh fetch, dropping entries from an earlier visit.
 		fileThumbnail = new File[connectedCameraNum];
    	
		if (!snapShotDir.exists())
			snapShotDir.mkdirs();
		
		for (int i = 0; i <imgURLArray.size(); i++ ){
			tmpThumbnailIndex = i;
			if (backPress)
				return;

			new Thread() {
				// The field initializer runs when the anonymous thread is constructed inside this
				// loop iteration, so each thread keeps its own index even though tmpThumbnailIndex
				// changes on the next iteration.
				int curIndex = tmpThumbnailIndex; //index of the camera for this thread
				@Override
				public void run() {
					super.run();
					try {	
						// Set HTTP parameters
						HttpGet httpImageRequest = new HttpGet(URI.create(imgURLArray.get(curIndex)));
						HttpParams httpParameters = new BasicHttpParams();
						// E.g. thumbnailRequestTimeout 10 gives a 10000 ms connection timeout.
						HttpConnectionParams.setConnectionTimeout(httpParameters, thumbnailRequestTimeout * 1000); //sec	        
						HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufSize);
						DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
						// Credentials are scoped to the request's host and port only.
						httpclient.getCredentialsProvider().setCredentials(
								new AuthScope(httpImageRequest.getURI().getHost(), httpImageRequest.getURI().getPort()),
								new UsernamePasswordCredentials(allCheckedcamInfoTabArray.get(curIndex).getUserName(), allCheckedcamInfoTabArray.get(curIndex).getUserPw()));
						
						HttpResponse res = null;
						try{
							res = httpclient.execute(httpImageRequest);
						}catch(OutOfMemoryError e){
							Log.e(TAG,"httpclient out of memory error");
							e.printStackTrace();
							System.gc();
						}catch(Exception e){
							e.printStackTrace();
						}
						
						// Status stays 0 when no response came back, which counts as a failure
						// below and triggers the retries.
						int status = 0;
						if (res!=null){
							try{
								status = res.getStatusLine().getStatusCode();
							}catch(OutOfMemoryError e){
								Log.e(TAG,"httpclient out of memory error");
								e.printStackTrace();
								System.gc();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT){
							Log.v(TAG,"retry query image snapshot: " + imgURLArray.get(curIndex));
							// Any non-null retry result already has status 200 or 204, since
							// retryQueryImageSnapShot only returns those.
							res = retryQueryImageSnapShot(httpclient, httpImageRequest);
							if (res != null)
								status = HttpStatus.SC_OK;
						}
						
						Log.v(TAG," current camera index=" + curIndex + ", image URL=" 
								+ imgURLArray.get(curIndex) + ", username: "  + allCheckedcamInfoTabArray.get(curIndex).getUserName() + ", http respond: " + status);
						
						//bad device jpeg stream	
						if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT){
							createThumbnailImage(true, curIndex, null, false);							
						}else{
				  			createThumbnailImage(false, curIndex, res, false);
						}
						httpclient.getConnectionManager().shutdown();
												
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
					
					// The UI runnable checks backPress and the fields again because it runs later,
					// possibly after the user has left.
					synchronized (cameraPreview) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (!backPress && fileThumbnail != null && cameraPreview != null && fileThumbnail[curIndex] != null){
									Log.v(TAG,"update thumbnail " + curIndex + ", path: " + fileThumbnail[curIndex].getAbsolutePath());
									try{
										// Removes the placeholder at this index and inserts the
										// new cell at the same position, keeping positions equal
										// to camera indexes.
										cameraPreview.removeViewAt(curIndex);
										cameraPreview.addView(insertPhoto(fileThumbnail[curIndex].getAbsolutePath(), curIndex), curIndex);
										cameraPreview.refreshDrawableState();
									}catch (NullPointerException e){
										Log.e(TAG," remove view error when create thumbnail at :" + curIndex);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						});				
					}					
				}
			}.start();
		}
		
		// The placeholder cells were already built from the BG file, so it is deleted right after
		// the fetch threads start.
		deleteFileOrFolder(new File(snapShotDir.toString() + "/" + "BG"));
	}
	
    /**
     * Rebuilds the strip from files left by an earlier fetch in this visit. The folder is listed
     * before BG is deleted, so the BG folder can appear in the list; it is skipped because it is
     * not a file, as is any name that does not parse as an integer. Each file replaces the cell at
     * the index its name gives.
     */
    private void createExistCameraPreview(){
    	
        synchronized (cameraPreview) {
        	if (!backPress){
        	   		
        		final File [] files = snapShotDir.listFiles();
        		deleteFileOrFolder(new File(snapShotDir.toString() + "/" + "BG"));
        		
        		runOnUiThread(new Runnable() {
        			
        			@Override
        			public void run() {
        				
        				if (files != null){
        					for (File file : files)
        			        {
        						if (backPress)
        							return;
        						
        						if (cameraPreview != null){
        							final int curIndex;
        				            if (file.isFile()){
        				            
        				            	try{
        				            		curIndex = Integer.valueOf(file.getName());
        				            	}catch(NumberFormatException e){  
        				            		e.printStackTrace();
        				            		continue;
        				            	} 
        				            
        				            	Log.v(TAG," insert exist file name: " + file.getName());
        						    	try{
        						    		cameraPreview.removeViewAt(curIndex);
        						    		cameraPreview.addView(insertPhoto(file.getAbsolutePath(), curIndex), curIndex);
        						    		cameraPreview.refreshDrawableState();
        						    	}catch (NullPointerException e){
        						    		Log.e(TAG," remove view error when add exist thumbnail at :" + Integer.valueOf(file.getName()));
        						    	}catch(Exception e){
        						    		e.printStackTrace();
        						    	}
        				            }   
        						}        						
        			        }
        				}
        			}
        		});
        	}
		}
		
	}

	/**
	 * Repeats the same request up to three times, sleeping 500 ms after each failed try, and
	 * returns the first 200 or 204 response, or null when all three fail. Errors, including
	 * running out of memory, count as a failed try.
	 */
	private HttpResponse retryQueryImageSnapShot(DefaultHttpClient httpclient, HttpGet httpImageRequest) {
		
		HttpResponse res;
		for (int i=0; i<3; i++){
			try{
				res = httpclient.execute(httpImageRequest);
				if (res!=null){
					int status = res.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK || status == HttpStatus.SC_NO_CONTENT)
						return res;
				}
			}catch(OutOfMemoryError e){
				Log.e(TAG,"httpclient out of memory error when retry query image snapshot");
				e.printStackTrace();
				System.gc();
			}catch(Exception e){
				e.printStackTrace();
			}	
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		return null;
	}

	/*update main view Camera's thumbnail at Single View*/
	@SuppressWarnings("deprecation")
	public void postUpdateCurrentThumbnail(){
		try{
			// Saves the current camera's thumbnail from the live stream: the bad device image if
			// the last video request status was not 200, otherwise the frame now in mvOri. The
			// strip cell at curCameraIndex is then replaced on the UI thread, unless onStop has
			// cancelled the stream.
			Log.v(TAG,"update current thumbnail: " + curCameraIndex + ", http request status= " + mvOri.httpRequestStatus);
			if ( mvOri.httpRequestStatus != HttpStatus.SC_OK){
				createThumbnailImage(true, curCameraIndex, null, false);
			}else{
				createThumbnailImage(false, curCameraIndex, null, true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		synchronized (cameraPreview) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (!backPress && cameraPreview != null && !cancelHttpRequest && fileThumbnail != null && fileThumbnail[curCameraIndex] != null){
						try{
							cameraPreview.removeViewAt(curCameraIndex);
							cameraPreview.addView(insertPhoto(fileThumbnail[curCameraIndex].getAbsolutePath(), curCameraIndex), curCameraIndex);
							cameraPreview.refreshDrawableState();
						}catch(NullPointerException e){
							Log.e(TAG," remove view error when post update thumbnail at :" + curCameraIndex);
						}catch(Exception e){
							e.printStackTrace();							
						}		
					}
				}
			});				
		}			
	}
	
	/**
	 * Deletes children before the parent, because File.delete does not remove a non-empty
	 * directory; a null argument does nothing. Being synchronized on the activity like
	 * createThumbnailImage, a delete and a thumbnail write do not run at the same time.
	 */
	public synchronized void deleteFileOrFolder(File fileOrFolder) { 
		if (fileOrFolder != null){
		    if (fileOrFolder.isDirectory()){
		        for (File child : fileOrFolder.listFiles())
		        	deleteFileOrFolder(child);
		    }
		    fileOrFolder.delete();
		}
    }
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.i(TAG,"onPause");
		
		scrollX = scrollView.getScrollX(); //get scroll position for resume
		
		// Only mutes the track here; playback itself stops in onStop.
		if (track != null){
			track.setStereoVolume(0, 0);
			audioOn = false;
			btnAudio.setContentDescription("audiooff");
			btnAudio.setImageResource(R.drawable.audiooff);
		}
		
		if (audioUploadOn){ //if upload on, stop it!
			audioUploadOn = false;
			btnAudioTalk.setImageResource(R.drawable.speakeroff);		
			stopAudioUpload();
		}
		
		if (bVideoRecording){
			stopVideoRecording();
		}

		// Only a back press clears the temp folder and forces a fresh fetch on the next visit;
		// other pauses keep the files for createExistCameraPreview.
		if (backPress) {
			Log.v(TAG," delete temp folder");
			//delete temp
			deleteFileOrFolder(snapShotDir);
			firstTimeCreateCameraPreview = true;
		}
		
		MotionJPEGView.threadSequenceRun = false;
		Utility.unregisterReceiver(this);

		// The screen-off receiver is registered in onResume only below API 11, so it is
		// unregistered under the same test.
		if (apiLevel < android.os.Build.VERSION_CODES.HONEYCOMB){
			//screen receiver
			Utility.unregisterScreenOffReceiver(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG,"onStop");
		
		// the video goes on while the screen is only paused, as onStart starts it again
		//for single view						
		Log.v(TAG,"send cancel signal in single view");
		// Cancels the stream task, aborts the video and audio requests, closes the stream and
		// stops audio; onStart later starts a new stream through drawCameraView.
		if (mvOri.doSingleViewThread != null){
			mvOri.doSingleViewThread.cancel(true);
			mvOri.doSingleViewThread = null;
			// Blocks the pending strip refresh in postUpdateCurrentThumbnail until onStart clears
			// it.
			cancelHttpRequest = true;
		}
		
		//cancel httpClient on all case
		if (mvOri.httpVideoRequest != null){
			try{
				mvOri.httpVideoRequest.abort();
				mvOri.httpVideoRequest = null;
			}catch(Exception e){ //possible NetworkOnMainThreadException
				Log.e(TAG,"Exception (possible NetworkOnMainThreadException)");
				e.printStackTrace();
			}
		}
		if (mvOri.httpAudioRequest != null){
			try{
				mvOri.httpAudioRequest.abort();
				mvOri.httpAudioRequest = null;
			}catch(Exception e){ //possible NetworkOnMainThreadException
				Log.e(TAG,"Exception (possible NetworkOnMainThreadException)");
				e.printStackTrace();
			}			
		}
		
		if (mvOri != null){
			mvOri.closeMotionJPEGStream();
		}
		
		if (audioUploadOn){
			audioUploadOn = false;
			stopAudioUpload();
		}
				
		// Ends the playAudio loop at its next check; the track is stopped and released here.
		bStopAudio = true;
		if (track != null){
			try{
				track.flush();
				track.stop();
				track.release();
			}catch(IllegalStateException e){
				Log.e(TAG,"track.stop() IllegalStateException");
				e.printStackTrace();
			}
		}		
		
		if (mvOri != null){
			mvOri.stopVideoStreaming();
		}
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"onDestroy");
		if (mIabManager != null){
			mIabManager.destroy();
			mIabManager = null;
		}
		
		// Static view state is reset only when checkNetworkStatus returns false.
		if (!Utility.checkNetworkStatus(ctx, false, this, false)){
			Utility.resetCameraViewStaticVariable();
		}
		
		if (orientationListener != null){
			orientationListener.disable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");		

        if (apiLevel < android.os.Build.VERSION_CODES.HONEYCOMB){
    		// Below API 11, a screen-off seen by the receiver makes the screen restart when it
    		// comes back, reconnecting the stream.
    		if (Action.ACTION_SCREEN_OFF){
    			Action.ACTION_SCREEN_OFF = false;
    			refreshSingleViewActivity();
    		}    		
        }

		//restore function bar visibility in landscape
		if (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE){
			setButtonVisibility(functionsVisible);
		}
		
		Utility.registerReceiver(this);
		
		if (apiLevel < android.os.Build.VERSION_CODES.HONEYCOMB){
			Utility.registerScreenOffReceiver(this);
		}
		
		//listener for small angle changed
		orientationListener = new OrientationListener(ctx);
		if (orientationListener != null && orientationListener.canDetectOrientation()){
			orientationListener.enable();
		}

		AppRating.checkIfShowAppRatingDialog(ctx, activity);
		mvOri.setZoomEnable(true);
	}
	
	/**
	 * Constants for the G.711 u-law decoder in ulaw2linear: sign bit, 4-bit step field, 3-bit
	 * segment field with its shift, and the bias 0x84 (132) added before the shift and removed
	 * after.
	 */
	private static final int	SIGN_BIT	= 0x80;			/* Sign bit for a u-law byte. */
	private static final int	QUANT_MASK	= 0xf;			/* Quantization field mask. */
	private static final int	SEG_SHIFT	= 4;			/* Left shift for segment number. */
	private static final int	SEG_MASK	= 0x70;			/* Segment field mask. */
	private static final int	cBias		= 0x84;
	

	/**
	 * Decodes one u-law byte to a 16-bit sample. E.g. 0xFF inverts to 0x00: t = 0 + 132, shift 0,
	 * sign clear, giving 132 - 132 = 0. 0x00 inverts to 0xFF: t = (15 << 3) + 132 = 252, shifted
	 * by segment 7 to 32256, sign set, giving 132 - 32256 = -32124.
	 */
	private short ulaw2linear(byte u_val) {
	    int		t;

	    /* Complement to obtain normal u-law value. */
	    u_val = (byte) ~u_val;

	    /*
	     * Extract and bias the quantization bits. Then
	     * shift up by the segment number and subtract out the bias.
	     */
	    t = ((u_val & QUANT_MASK) << 3) + cBias;
	    t <<= (u_val & SEG_MASK) >> SEG_SHIFT;
	    boolean s;
	    s = (u_val & SIGN_BIT) == SIGN_BIT ? true : false;
	    return (short)(s ? (cBias - t) : (t - cBias));
	}
	
	/**
	 * Decodes the first dataLength bytes; pcm must hold at least that many samples.
	 */
	public void mulaw2pcm(short[] pcm, byte[] ulaw, int dataLength){
		for (int i = 0; i < dataLength; i++){
			pcm[i] = ulaw2linear(ulaw[i]);
		}
	}
	
	/**
	 * Reads the camera's audio stream in fixed-size blocks and writes them to an AudioTrack until
	 * bStopAudio is set or the stream ends. Vendor and model choose the header length, whether a
	 * header comes before every block, and the block size; two branches carry u-law that is
	 * expanded to 16-bit samples, the rest are written as raw 16-bit PCM bytes. Each block also
	 * goes to the video recorder while recording, and reads block the calling thread.
	 */
	public void playAudio(InputStream in){

		int audioBuff;
		boolean skipHeader;
		int header_len;
		int total;
		boolean repeatHeader;
		
		String modelName = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraModelName();
		String IP = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP();
		String userName = allCheckedcamInfoTabArray.get(curCameraIndex).getUserName();
		String userPW = allCheckedcamInfoTabArray.get(curCameraIndex).getUserPw();
		String vendor;

		vendor = NIPCA.getIPCamVendor(modelName);
		// Kept in a field because onCameraRecordingClick passes it on to the recorder.
		sampleRate = nipca.getSampleRate(modelName, IP, userName, userPW);
		// AudioTrack's minimum buffer for mono 16-bit at this rate is used as the track's buffer
		// size.
		audioBuff = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.w(TAG,"playAudio() audioBuff " + audioBuff);
		
		Log.v(TAG,"playAudio() Vendor: " + vendor + " sampleRate: " + sampleRate);
		
		Log.v(TAG,"new AudioTrack()");
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, audioBuff, AudioTrack.MODE_STREAM);
		

		// Branch choices: the first two repeat a 66- or 61-byte header before every block, the
		// model branch repeats a 40-byte header, the fourth has no header and 333-byte u-law
		// blocks, and the default skips a 60-byte header once and then reads 1024-byte blocks.
		if (vendor.contains("FITIVISION")){
			Log.i(TAG,"playAudio vendor = FITIVISION");
			skipHeader = true;
			repeatHeader = true;
			header_len = 66;
			total = 3840;
		}else if (vendor.contains("HUNT")){
			Log.i(TAG,"playAudio vendor = HUNT");
			skipHeader = true;
			repeatHeader = true;
			header_len = 61;
			if (modelName.equals("TV-IP302PI"))
				total = 1024;
			else
				total = 320;
		}else if (modelName.equals("TV-IP522P")){
			Log.i(TAG,"playAudio modelName = TV-IP522P");
			skipHeader = true;
			repeatHeader = true;
			header_len = 40;
			total = 1024;
		}else if (vendor.equals("HIKVISIONwithPTZ")){
			Log.i(TAG,"playAudio modelName = TV-IP450P series");
			//use ulaw
			skipHeader = true;
			repeatHeader = false;
			header_len = 0;
			total = 333;
		}
		else{
			Log.i(TAG,"playAudio exclusive vendor FITIVISION & HUNT & TV-IP522P");			
			skipHeader = true;
			repeatHeader = false;
			header_len = 60;
			total = 1024;
		}

		byte[] buf = new byte[total];
		int dataLength = 0;
	    int rest;
		
		// Starts muted so audio is only heard once audioOn is set, either already here or later by
		// the audio button.
		track.setStereoVolume(0, 0);		
		
		boolean isTrackPlay = false;
		
		if (audioOn == true){
			Log.d(TAG," audio volume on");
			track.setStereoVolume(1, 1);
		}
		
		do{
			try {
				//******** for header
				if (skipHeader){
					Log.i(TAG,"playAudio skipHeader = true");
					rest = header_len;
					// Reads until the header length is consumed, since each read may return fewer
					// bytes than asked.
					do{
						dataLength = in.read(buf, 0, rest);
						if (dataLength < 0) return; // the camera closed the audio stream
						if (vendor.contains("HUNT") && !modelName.equals("TV-IP302PI")){
							// In the second branch, except one model, a 0x18 at byte 5 sets the
							// remaining count to 77, and the bytes just read are then still
							// subtracted from it.
							if (buf[5] == 0x18){
								rest = 77;
							}
						}
						rest = rest - dataLength;
					}while(rest > 0 && bStopAudio == false);	
					
					skipHeader = repeatHeader; //some streams repeat the header once in a while
					// In the second branch, headers after the first are 20 bytes instead of 61.
					if (vendor.contains("HUNT") && header_len == 61)
						header_len = 20;
				}
				//******* For body
				rest = total;
				dataLength = 0;
				do{
					// Fills buf from offset total - rest, so a short read continues where it
					// stopped: e.g. total 1024 with a 600-byte read leaves rest 424 and the next
					// read starts at 600.
					dataLength = in.read(buf, total - rest, rest);
					// A negative count means end of stream, which ends playback.
					if (dataLength < 0) return;
					rest = rest - dataLength;
				}while(rest > 0 && bStopAudio == false);
			} catch (IOException e) {
				e.printStackTrace();
			}
			//******* For play
			
			if (isTrackPlay == false){
				isTrackPlay = true;
				try{
					track.play();
				}catch(IllegalStateException e){
					Log.w(TAG,"playAudio() track.play() IllegalStateException, dataLength " + dataLength);
					e.printStackTrace();
				}
			}
			
			if (dataLength > 0){
				if (vendor.contains("HUNT") || vendor.equals("HIKVISIONwithPTZ")){
					short[] pcm = new short[total];
					
					// Each u-law byte becomes one 16-bit sample, so a 333-byte block gives 333
					// samples.
					mulaw2pcm(pcm, buf, total);
					
					track.write(pcm, 0, total);
					
					if (bVideoRecording) {
						if(videoRecorder.getAudioInRecorder() != null){
							// The recorder takes bytes, so samples are packed little-endian at two
							// bytes each: 333 samples become 666 bytes.
							final int newDataLength = total*2;
							byte[] buf2 = new byte[newDataLength]; //Short.SIZE
							ByteBuffer.wrap(buf2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
							
							videoRecorder.getAudioInRecorder().writeAudioInDataToFile(buf2, 0, newDataLength);
						}
					}
					
				}else{
					// Other streams are taken as 16-bit PCM already and written as bytes: 1024
					// bytes hold 512 samples.
					track.write(buf, 0, total);
					
					if (bVideoRecording) {
						if(videoRecorder.getAudioInRecorder() != null)
							videoRecorder.getAudioInRecorder().writeAudioInDataToFile(buf, 0, total);
					}
				}
			
			}
		}while(bStopAudio != true);

	}
	
	public void loading(){
		pB.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sets one enabled state on the capture, pan-tilt, recording, audio and info buttons; alpha is
	 * left as it is.
	 */
	public void enableButton(boolean bool){
		btnCapture.setEnabled(bool);
		btnUp.setEnabled(bool);
		btnDown.setEnabled(bool);
		btnLeft.setEnabled(bool);
		btnRight.setEnabled(bool);
		btnHome.setEnabled(bool);
		btnTopLeft.setEnabled(bool);
		btnTopRight.setEnabled(bool);
		btnDownLeft.setEnabled(bool);
		btnDownRight.setEnabled(bool);
		btnRecording.setEnabled(bool);
		btnAudio.setEnabled(bool);
		btnAudioTalk.setEnabled(bool);
		btnCameraInfo.setEnabled(bool);
	}
	
	/**
	 * Shows or hides every control and the thumbnail strip together; the title bar turns dark grey
	 * when shown and transparent when hidden.
	 */
	public void setButtonVisibility(boolean bool){
		int visibility = View.INVISIBLE;
		int menuBarColor = android.R.color.transparent;
		if (bool){
			visibility = View.VISIBLE;
			menuBarColor = R.color.title_bar_dark_grey;
		}
		
		btnNavi.setVisibility(visibility);
		btnUp.setVisibility(visibility);
		btnDown.setVisibility(visibility);
		btnLeft.setVisibility(visibility);
		btnRight.setVisibility(visibility);
		btnHome.setVisibility(visibility);
		btnTopLeft.setVisibility(visibility);
		btnTopRight.setVisibility(visibility);
		btnDownLeft.setVisibility(visibility);
		btnDownRight.setVisibility(visibility);
		btnCapture.setVisibility(visibility);
		btnRecording.setVisibility(visibility);
		btnAudio.setVisibility(visibility);
		btnAudioTalk.setVisibility(visibility);
		btnCameraInfo.setVisibility(visibility);
		btnRefresh.setVisibility(visibility);
		btnMenu.setVisibility(visibility);
		btnBack.setVisibility(visibility);
		cameraPreview.setVisibility(visibility);
		menuBar.setBackgroundColor(menuBarColor);
	}
	
	/**
	 * Acts only when the last video request returned 200: stops sequence mode, locks the button
	 * for 500 ms, calls mvOri.shootSound and saves the frame into albumDir as Image- plus the
	 * local time in yyyyMMdd_HHmmss form plus .jpg.
	 */
	public void onScreenShotClick(View view){
		if(mvOri.httpRequestStatus == HttpStatus.SC_OK){
			MotionJPEGView.stopSequenceMode();
			buttonDisabledTimer(btnCapture, 500, true);
			System.out.println(" on Screen Shot click");
			mvOri.shootSound();
			String imgName = "Image-" + sdf1_yyyyMMdd_HHmmss.format(new Date()) + ".jpg";
			mvOri.saveImage(albumDir.toString(), imgName, "image/jpeg", true);
			Log.v(TAG,"save " + albumDir.toString() + "/" + imgName);
		}
	}

	@Override
	public void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Called only for configuration changes the activity is declared to handle; landscape
		// stretches the video to the whole screen and portrait keeps its aspect ratio.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			Log.d(TAG," screen landscape");
			mvOri.setDisplayMode(MotionJPEGView.STRETCH_TO_FULLSCREEN);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG," screen portrait");
			mvOri.setDisplayMode(MotionJPEGView.KEPP_RATIO);
		}
	}

	public void onCameraInfoClick(View view){
		if (mvOri.httpRequestStatus == HttpStatus.SC_OK){
			btnCameraInfo.setContentDescription("infoon");
			buttonDisabledTimer(btnCameraInfo, 300, true);
			// Each tap flips the overlay shown through MotionJPEGView.setShowFPS.
			showInfo = (showInfo)? false : true;
			MotionJPEGView.setShowFPS(showInfo);
		}
	}
	
	public void onBackClick(View view){
		cameraBackKeyClick();
	}

	/**
	 * Shows a two-item menu dialog, settings and about, placed at the top right just below the
	 * title bar. Both items start their activity with request code 1, which onActivityResult uses
	 * to restart this screen when no data comes back.
	 */
	public void onMenuClick(View view){
		
		//display up-right alert dialog
		String settingString = ctx.getString(R.string.menu_settings); 
		String aboutString = ctx.getString(R.string.title_activity_about);
		CharSequence[] cameraMenuArray = new CharSequence[] { settingString, aboutString };
		
		AlertDialog.Builder builder = Utility.getAlertDialogBuilder(ctx);
		
		builder.setItems(cameraMenuArray, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int pos) {

                switch (pos) {
	                case 0:
	        	    	Intent intentSetting = new Intent(ctx, CameraSettings.class);
	        	    	MjpegCameraView.this.startActivityForResult(intentSetting, 1);
	                    break;
	                case 1:
	                	Intent intentAbout = new Intent(ctx, About.class);
	                	MjpegCameraView.this.startActivityForResult(intentAbout, 1);
	                	break;
	                default: 
	                	break;
                }
			}
        });
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		//adjust position
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();

		wlp.copyFrom(window.getAttributes());
		
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;
        int SCREEN_DPI = Utility.getSCREEN_DPI();		
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.cameraViewTitleBar);  
		int functionBarHeight = relativeLayout.getHeight();
		wlp.x = 0;
		wlp.y = functionBarHeight;
		
		if (SCREEN_DPI >= 480){
	        wlp.width = 400;
	        wlp.height = 350;
	        wlp.y = functionBarHeight;
		}
		else if(320 <= SCREEN_DPI && SCREEN_DPI < 480 )
		{
			wlp.width = 300;
			wlp.height = 300;
			wlp.y = functionBarHeight;
		}
		else if(240 <= SCREEN_DPI && SCREEN_DPI < 320 )
		{
			wlp.width = 250;
			wlp.height = 300;
			wlp.y = functionBarHeight;			
		}
		
        wlp.dimAmount = 0.1f;
         
        window.setAttributes(wlp);
		
	}
	
	/**
	 * Toggles recording only when the stream is up and the paid flag is set, otherwise the upgrade
	 * dialog is shown. A start hands the view, the last audio sample rate and the paid flag to the
	 * recorder; the button is locked 500 ms after a start and 1000 ms after a stop.
	 */
	public void onCameraRecordingClick(View view){
		if(mvOri.httpRequestStatus == HttpStatus.SC_OK){
			MotionJPEGView.stopSequenceMode();
			if (!PAY_VERSION){
				Log.v(TAG,"not upgrade yet");
				mIabManager.showUpgradeDialog(getString(R.string.upgrade_content), this);
			}else{
				btnRecording.setContentDescription("recon");
				//video recording
				bVideoRecording = !bVideoRecording;
				if(bVideoRecording){
					Log.i(TAG,"start Video recording ");
					buttonDisabledTimer(btnRecording, 500, true);
					videoRecorder.setMvOri(mvOri);
					videoRecorder.setSampleRate(sampleRate);
					videoRecorder.setPAY_VERSION(PAY_VERSION);		
					videoRecorder.startRecording();
				}
				else{
					buttonDisabledTimer(btnRecording, 1000, true);
					stopVideoRecording();
				}
			}
		}	
	}
	
	public void stopVideoRecording(){
		Log.i(TAG,"stop Video recording");
		videoRecorder.stopRecording();
	}
	
	/**
	 * Toggles microphone upload; the button is locked for 500 ms without the grey tint.
	 */
	public void onTwoWayAudioClick(View view){
		if (mvOri.httpRequestStatus == HttpStatus.SC_OK){
			MotionJPEGView.stopSequenceMode();
			buttonDisabledTimer(btnAudioTalk, 500, false);
			audioUploadOn = !audioUploadOn;
			if (audioUploadOn){
				Log.d(TAG," start audio uploading");
				btnAudioTalk.setContentDescription("speakeron");
				btnAudioTalk.setImageResource(R.drawable.speakeron);
				micStatus = true;
				startAudioUpload();
			}else{
				Log.d(TAG," stop audio uploading");
				btnAudioTalk.setContentDescription("speakeroff");
				btnAudioTalk.setImageResource(R.drawable.speakeroff);
				micStatus = false;
				stopAudioUpload();
			}
		}

	}
	
	/**
	 * Records mono 16-bit audio at 8000 Hz with an 8192-byte buffer and runs readAudioData on its
	 * own thread. If recording cannot start, the recorder is released and no thread is started.
	 */
	public void startAudioUpload(){
		audioUploadRecorder = 
				new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try{
			audioUploadRecorder.startRecording();
		}catch(IllegalStateException e){
			Log.d(TAG, "less happen, but still catch it");
			e.printStackTrace();
			audioUploadRecorder.release(); // no microphone: nothing to upload
			audioUploadRecorder = null;
			return;
		}
		
		audioUploadThread = new Thread(new Runnable() {
			public void run() {
				readAudioData();
			}
		},"AudioRecorder Thread");
		
		audioUploadThread.start();
	}
	
	/**
	 * Stops and releases the recorder; the upload thread ends by itself when it sees audioUploadOn
	 * false, so its reference is only dropped here.
	 */
	public void stopAudioUpload(){
		
		if (audioUploadRecorder != null){
			audioUploadRecorder.stop();
			audioUploadRecorder.release();
			audioUploadRecorder = null;
		}
		
		if (audioUploadThread != null){
			audioUploadThread = null;
		}
		
	}
	
	//send buffer Audio data to IP cam
	public void readAudioData(){
		// Loops on the upload thread: reads up to 8192 bytes from the microphone and passes them,
		// with the current camera's address and credentials, to nipca.uploadAudio until
		// audioUploadOn goes false; one more call with length 0 follows the loop.
		int readLength;
		byte [] data = new byte[bufferSize];
		String IP = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP();
		String modelName = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraModelName();
		String userName = allCheckedcamInfoTabArray.get(curCameraIndex).getUserName();
		String userPW = allCheckedcamInfoTabArray.get(curCameraIndex).getUserPw();
		AudioRecord recorder = audioUploadRecorder; // stopAudioUpload releases and clears the field
		while(audioUploadOn){
			readLength = recorder.read(data, 0, bufferSize);
			nipca.uploadAudio(modelName, IP, userName, userPW, data, readLength);
		}
		Log.d(TAG," upload Audio off");
		readLength = 0;
		nipca.uploadAudio(modelName, IP, userName, userPW, data, readLength);
	}
	
	/**
	 * Toggles hearing the camera audio by track volume, not by starting or stopping the track.
	 * Turning on works even before playAudio has made a track, since playAudio applies audioOn
	 * when it starts; turning off only happens once a track exists.
	 */
	public void onAudioOnClick(View view){
		if (mvOri.httpRequestStatus == HttpStatus.SC_OK){
			MotionJPEGView.stopSequenceMode();
			buttonDisabledTimer(btnAudio, 500, false);
			
			if (audioOn == false){
				try{
					Log.d(TAG," audio on");
					audioOn = true;
					speakerStatus = true;
					btnAudio.setContentDescription("audioon");
					btnAudio.setImageResource(R.drawable.audioon);	
					if (track != null)
						track.setStereoVolume(1, 1);
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
			}
			else{
				if (track != null){
					Log.d(TAG," audio off");		
					track.setStereoVolume(0, 0);
					audioOn = false;
					speakerStatus = false;
					btnAudio.setContentDescription("audiooff");
					btnAudio.setImageResource(R.drawable.audiooff);	
				}		
			}
		}
	}
	
	/**
	 * Restarts the screen by starting a new instance and finishing this one; static fields such as
	 * curCameraIndex carry the choice across, and the new instance reconnects to the camera.
	 */
	private void refreshSingleViewActivity() {
		Intent intent = new Intent();
		intent.setClass(MjpegCameraView.this, MjpegCameraView.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The listener is cleared and the button locked for a second so a double tap does not start
	 * two restarts.
	 */
	public void onRefreshClick(View view){
		Log.i(TAG," onRefreshClick");
		btnRefresh.setOnClickListener(null);
		buttonDisabledTimer(btnRefresh, 1000, false);
		refreshSingleViewActivity();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean processed;
		// Only the first down event of a back press counts; repeats from holding the key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			cameraBackKeyClick();
			processed = true;
		}
		else{
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	/**
	 * Sets backPress first so running thumbnail threads and the coming onPause see it; the temp
	 * folder is deleted, streaming stopped and audio and rotation flags reset, so the next visit
	 * starts from scratch.
	 */
	public void cameraBackKeyClick(){
		multiView = false;
		backPress = true;
		
		//delete temp and preview screen
		deleteFileOrFolder(snapShotDir);
		threadCreateCameraPreview = null;
		threadCreateExistCameraPreview = null;
		
		//stop network 
		mvOri.stopVideoStreaming();
		speakerStatus = false;
		micStatus = false;
		isOrientationChanged = false;	
		isOrientationChanged_restoreVideo = false;
		finish();
	}
	
	/* support Single View PT function */
	@Override
	public void onClick(View viewPT) {	
		
		// Any pan-tilt tap ends sequence mode.
		if (CameraSettings.sequenceMode != 0){
			MotionJPEGView.stopSequenceMode();
		}
		
		// Each accepted press makes its own HandlerThread and posts PT_Job to it; PT_Job quits
		// that looper when done.
		if (!isPT_Button_Pressed){
			isPT_Button_Pressed = true;
			onClickViewID = viewPT.getId();
			mThread = new HandlerThread("setPanTilt");
			mThread.start();
			mThreadHandler = new Handler(mThread.getLooper());
			mThreadHandler.post(PT_Job);
		}
	}
	
	/**
	 * Runs on the HandlerThread from onClick: finds the pressed button by comparing onClickViewID
	 * with each button's id, locks that button for 100 ms and sends the matching direction string
	 * to nipca.setPanTilt for the current camera. An id matching no button sends nothing and logs
	 * a null status; clearing isPT_Button_Pressed lets the next press through.
	 */
	Runnable PT_Job = new Runnable() {

		@Override
		public void run() {
			String ip = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP();
			String model = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraModelName();
			String userName = allCheckedcamInfoTabArray.get(curCameraIndex).getUserName();
			String userPw = allCheckedcamInfoTabArray.get(curCameraIndex).getUserPw();
			String status = null;
			
			//add a small button disabled timer
			if (onClickViewID == btnUp.getId()){
				Log.v(TAG," btnUp Button pressed ");
				// buttonDisabledTimer posts its view changes to the UI thread, so it can be called
				// from this background thread.
				buttonDisabledTimer(btnUp, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "UP", userName, userPw);
			}else if (onClickViewID == btnDown.getId()){
				Log.v(TAG," btnDown Button pressed ");
				buttonDisabledTimer(btnDown, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "DOWN", userName, userPw);
			}else if (onClickViewID == btnLeft.getId()){
				Log.v(TAG," btnLeft Button pressed ");
				buttonDisabledTimer(btnLeft, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "LEFT", userName, userPw);
			}else if (onClickViewID == btnRight.getId()){
				Log.v(TAG," btnRight Button pressed ");
				buttonDisabledTimer(btnRight, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "RIGHT", userName, userPw);
			}else if (onClickViewID == btnHome.getId()){
				Log.v(TAG," btnHome Button pressed ");
				buttonDisabledTimer(btnHome, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "HOME", userName, userPw);
			}else if (onClickViewID == btnTopLeft.getId()){
				Log.v(TAG," btn top left Button pressed ");
				buttonDisabledTimer(btnTopLeft, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "upperLeft" , userName, userPw);
			}else if (onClickViewID == btnTopRight.getId()){
				Log.v(TAG," btn top right Button pressed ");
				buttonDisabledTimer(btnTopRight, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "upperRight", userName, userPw);
			}else if (onClickViewID == btnDownLeft.getId()){
				Log.v(TAG," btn down left Button pressed ");
				buttonDisabledTimer(btnDownLeft, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "lowerLeft", userName, userPw);
			}else if (onClickViewID == btnDownRight.getId()){
				Log.v(TAG," btn down right Button pressed ");
				buttonDisabledTimer(btnDownRight, buttonDisabledTime_PT, true);
				status = nipca.setPanTilt(model, ip, "lowerRight", userName, userPw);
			}
			Log.v(TAG, "setPanTile status: " + status + ", ip=" + ip + ", modelName=" + model);
			
			isPT_Button_Pressed = false;
			Looper.myLooper().quit(); // each press has its own thread
		}
		
	};
	
	private void checkIfIPCamSupportOpticalZoom() {
		String modelName = "";
		if (allCheckedcamInfoTabArray.size() == 0) return;
		// curCameraIndex is -1 on a first launch because onCreate runs before onStart resets it,
		// hence the clamp to 0.
		modelName = allCheckedcamInfoTabArray.get(Math.max(curCameraIndex, 0)).getCameraModelName();
		
		// Only these three model names turn on optical zoom support in mvOri; nothing here turns
		// it off.
		if ((modelName.equals("TV-IP450P")) || (modelName.equals("TV-IP450PI")) || (modelName.equals("TV-IP430PI"))){
			mvOri.setOpticalZoomSupport(true);
		}
	}
	
	/**
	 * Stores the direction, then runs OpticalZoom_Job on a new HandlerThread made for this call.
	 */
	public void opticalZoomIn(boolean flag){
		opticalZoomIn  = flag;
		mThread = new HandlerThread("setOpticalZoom");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		mThreadHandler.post(OpticalZoom_Job);
	}
	
	/**
	 * Sends zoomIn or zoomOut to nipca.setPanTilt for the current camera, chosen by opticalZoomIn,
	 * then quits its thread's looper.
	 */
	Runnable OpticalZoom_Job = new Runnable() {
		@Override
		public void run() {		
			String ip = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraIP();
			String model = allCheckedcamInfoTabArray.get(curCameraIndex).getCameraModelName();
			String userName = allCheckedcamInfoTabArray.get(curCameraIndex).getUserName();
			String userPw = allCheckedcamInfoTabArray.get(curCameraIndex).getUserPw();
			String status = null;
			
			if (opticalZoomIn){
				Log.v(TAG," optical zoom in ");
				status = nipca.setPanTilt(model, ip, "zoomIn", userName, userPw);
			}
			else{
				Log.v(TAG," optical zoom out ");
				status = nipca.setPanTilt(model, ip, "zoomOut", userName, userPw);
			}			
			Log.v(TAG, "optical zoom status: " + status + ", ip=" + ip + ", modelName=" + model);
			Looper.myLooper().quit(); // each zoom has its own thread
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"onActivityResult");
		// The billing manager sees the result first; the default handling runs only when it does
		// not claim it.
		if (!mIabManager.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		// Results with data are read for LAST_ACTION; a result without data and with request code
		// 1, which both menu items use, restarts the screen.
		if (data != null){
			LAST_ACTION = data.getExtras().getInt("LAST_ACTION");
			Log.d(TAG,"MjpegCameraView LAST_ACTION=" + LAST_ACTION);
			// When the returned LAST_ACTION extra equals 80, network and version status are
			// checked again.
			if (LAST_ACTION == 80){
				//re-evaluate the permission of pay / free version
				Utility.checkNetworkStatus(ctx, false, this, true);
			}
		}         
        else if (requestCode == 1){  
            //handles requests initiated from menu resources
        	refreshSingleViewActivity();
        }
	}

	/**
	 * Disables btn and optionally tints it dark grey, then re-enables it and clears the tint after
	 * milliSec, e.g. 100 ms after a pan-tilt press. The Handler is made inside the UI runnable so
	 * it belongs to the main looper; the Timer fires on its own thread and only sends message 1,
	 * so the view changes run on the UI thread.
	 */
	private void buttonDisabledTimer(final ImageButton btn, final int milliSec, final boolean animation){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Handler handler = new Handler(new Handler.Callback() { 
				      public boolean handleMessage(Message msg) { 
					      switch(msg.what) { 
					          case 1:
					        	  Log.d(TAG,btn.toString() + " enabled");						  
					        	  btn.setEnabled(true);
								  btn.setColorFilter(Color.TRANSPARENT);
					          default:  
					              break; 
				          } 
				     return true; 
				     } 
				});
				
				btn.setEnabled(false);
				if (animation)
					btn.setColorFilter(Color.DKGRAY);
				// A new Timer, with its own thread, is made for each call.
				Timer disabledTimer = new Timer();
				disabledTimer.schedule(new TimerTask(){
					
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
					}
				}, milliSec);		

			}
		});
	}
	
	/**
	 * Keeps the display rotation, 0 to 3 from Display.getRotation, in the static
	 * curScreenOrientation, read from the window manager on each sensor callback; the angle
	 * argument itself is not used.
	 */
	class OrientationListener extends OrientationEventListener {

		Context context;

		public OrientationListener(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void onOrientationChanged(int orientation) {
			int lastScreenOrientation = curScreenOrientation;
			curScreenOrientation = getWindowManager().getDefaultDisplay().getRotation();
			if (lastScreenOrientation != curScreenOrientation){
			}
		}
		
	}
	
	/**
	 * Sets thumbnailClickingLock and clears it after milliSec, e.g. 1000 ms on multi-core devices
	 * and 2500 ms on one core. The Handler binds to the calling thread's looper, the UI thread
	 * from the thumbnail click, so the flag is cleared there.
	 */
	private void thumbnailClickLockTimer(final int milliSec){
		
		final Handler handler = new Handler(new Handler.Callback() { 
		      public boolean handleMessage(Message msg) { 
			      switch(msg.what) { 
			          case 1:
			        	  thumbnailClickingLock = false;	
			          default:  
			              break; 
		          } 
		     return true; 
		     } 
		});
		
		thumbnailClickingLock = true;
		
		Timer disabledTimer = new Timer();
			disabledTimer.schedule(new TimerTask(){
			
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, milliSec);		
	}
	
}
