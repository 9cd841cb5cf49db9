/*
 * Shows a live Motion JPEG camera feed on a SurfaceView and drives the single-view and multi-view
 * camera activities through their message handlers. An AsyncTask (DoRead) finds the camera's IP,
 * model and credentials in the cameraInfo table and opens the video request. In single view it
 * also starts an audio request on a separate thread, and it hands the open stream to
 * onPostExecute, which starts the render thread. MotionJPEGThread then loops while mRun is true:
 * it decodes frames, fits them into the view, draws FPS and REC overlays, and checks camera
 * capabilities once about a second in. Gesture listeners switch between single and multi view,
 * page by fling, and zoom digitally or optically; many fields are static, so views, activities and
 * threads coordinate through that shared state.
 */
package com.mivarex.securview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivarex.securview.common.CameraInfoTable;
import com.mivarex.securview.common.DBHelper;
import com.mivarex.securview.common.NIPCA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements SurfaceHolder.Callback so that surface creation, resizing and destruction toggle
 * mSurfaceCreate, update the draw size and stop the render loop.
 */
public class MotionJPEGView extends SurfaceView implements SurfaceHolder.Callback {

	private final static String TAG = "MotionJPEGView";
	/** The View will draw on the entier given View-Size at the playerView */
	public final static int STRETCH_TO_FULLSCREEN = 2;
	/** The View will draw in his Ratio in the entier given View-Size at the playerView */
	public final static int KEPP_RATIO = 1;
	
	/**
	 * Corner codes read by drawFPS to place the FPS bitmap inside the destination rectangle; any
	 * value other than 1 to 3 is treated as lower right.
	 */
	public static final int OVERLAY_UPPER_LEFT = 1; 
	public static final int OVERLAY_UPPER_RIGHT = 2; 
	public static final int OVERLAY_LOWER_LEFT = 3; 
	public static final int OVERLAY_LOWER_RIGHT = 4; 
	
	/** Minimum Zoom Level as 1:1 */
	public static final float MIN_ZOOM_LEVEL = 1f;
	
	/** Maximum Zoom Level */
	public static final float MAX_ZOOM_LEVEL = 4f;
	
	/**
	 * Digital zoom multiplier applied around the view center in run(); values below 1.01 draw
	 * without scaling, and MyScaleListener clamps it between MIN_ZOOM_LEVEL and MAX_ZOOM_LEVEL.
	 */
	private float mZoomScaleFactor = 1.0f;
	private boolean mZoomEnable = true;
	
	/**
	 * With optical zoom, a pinch sends one zoom command per gesture instead of scaling;
	 * mOpticalZoomCommandSent is cleared in onScaleBegin and set after the first command.
	 */
	private boolean mOpticalZoomSupport = false;
	private boolean mOpticalZoomCommandSent = false;
	
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;
	
	/** Standard View-Mode (default) */
	private int mViewDisplayMode ;
	/**
	 * Draw area size, written from surfaceChanged through setViewSize and read on the render
	 * thread, hence volatile; both start at 0 because getWidth and getHeight are 0 before layout.
	 */
	private volatile int mViewWidth;
	private volatile int mViewHeight;
	/**
	 * Static, so one setShowFPS call affects every instance; multiViewThread turns it on.
	 */
	private static boolean mShowFPS = false;
	/** Paint Text in View */ 
	private Paint mDrawFPSPaint ;
	private Paint overlayRecPaint, overlayRecDotPaint;
	private int mFPSTextColor;
	private int mViewBackgroundColor;
	private int mFpsTextSize;
	private int mOverlayPosition;
	
	/**
	 * Frame source set by onPostExecute and nulled by closeMotionJPEGStream; startVideoStreaming
	 * does nothing while it is null.
	 */
	private MotionJPEGStream mMJPEGStream = null;
	private MotionJPEGThread mMJPEGThread = null;
	/**
	 * Loop flag of the render thread; volatile because stopVideoStreaming and the render loop
	 * itself clear it from different threads.
	 */
	private volatile boolean mRun = false;
	/**
	 * True between surfaceCreated and surfaceDestroyed; the render loop only locks the canvas
	 * while it is set and otherwise keeps looping without drawing.
	 */
	private boolean mSurfaceCreate = false;
	
	/**
	 * Latest decoded frame; saveImage compresses this bitmap and the FPS label uses its
	 * dimensions.
	 */
	Bitmap mjpegBitmap = null;
	
	DoRead doSingleViewThread;
	DoRead doMultiViewThread;
	
	/**
	 * Static links to the owning activities, used to post handler messages and start activities;
	 * the last assigned instance is the one every view uses.
	 */
	static MjpegCameraMultiView mjpegCameraMultiView;
	static MjpegCameraView mjpegCameraView;
	static Context ctx;
	MotionJPEGView mv;
	HttpGet httpVideoRequest;
	HttpGet httpAudioRequest;
	
	static HttpResponse audioRes;
	int audioQueryStatus;
	String audioSupport;
	
	/**
	 * Camera name cut to shrinkedLength characters plus "..." and used for landscape multi-view
	 * FPS labels.
	 */
	String shrinkedCameraName;
	
	/**
	 * Camera position; multi view takes it modulo 4 in landscape or 2 in portrait to pick a grid
	 * slot, and the FPS label shows it in brackets.
	 */
	int cameraIndex;
	String cameraName;
	
	private int apiLevel =	Build.VERSION.SDK_INT;
	
	/**
	 * Queried in checkCameraStatus for the PTZ and audio capability strings, using modelName, ip,
	 * userName and userPw.
	 */
	private NIPCA nipca = new NIPCA();

	String ptz;
	/**
	 * Status code of the video request, set in doInBackground; checkCameraStatus acts only when it
	 * is 200, and updateBadDeviceThumbnail resets it to 0.
	 */
	int httpRequestStatus;
	/**
	 * Seconds per step in sequence mode, chosen from CameraSettings.sequenceMode;
	 * startSequenceTime is the reference time the sequence thread measures against.
	 */
	int sequenceModeSec;
	long startSequenceTime;

	/**
	 * Turns on the blinking REC text and dot overlay in the render loop.
	 */
	boolean showRec = false; 

	/**
	 * Camera details filled by doInBackground from the matching cameraInfo row; they stay null
	 * when no row's IP matches the URL host.
	 */
	String modelName = null;
	String ip = null;
	String userName = null;
	String userPw = null;
	/**
	 * Time the render thread started; camera status is checked once at least 1000 ms later.
	 */
	private long cameraStatusCheckStart;
	DBHelper dbHelper;
	
	/**
	 * Each constructor delegates to initialize, so all three register the surface callback and
	 * create an unstarted render thread.
	 */
	public MotionJPEGView(Context context) {
		super(context);
		initialize(context);
	}
	
	public MotionJPEGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public MotionJPEGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Decodes a stream into a bitmap, halving each dimension when doReSize is set (inSampleSize 2
	 * turns a 640x480 source into 320x240, a quarter of the pixels). An OutOfMemoryError is caught
	 * and null is returned, and the stream is closed in every case, so callers must not reuse it.
	 */
	public static Bitmap compressBitmap(InputStream inputStream, boolean doReSize){
		Bitmap myBitmap = null ;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds stays false so decodeStream returns pixels rather than only measuring
		// the image.
		if(doReSize)
			options.inJustDecodeBounds = false;

		int sampleSize = 1;
		if(doReSize)
			sampleSize = 2;
		options.inSampleSize=sampleSize;
		try{
			if(doReSize)
				myBitmap = BitmapFactory.decodeStream(inputStream,null,options);
			else
				myBitmap = BitmapFactory.decodeStream(inputStream);
		}catch (java.lang.OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
		}finally{
			try{ inputStream.close(); }catch(IOException e){ e.printStackTrace(); }
		}
		return myBitmap;
	}
	
	/**
	 * Call for BAD Device
	 * @param c
	 */
	public void drawBadDeviceWithCanvas(Canvas c) {
		// Clears the locked canvas to transparent before asking the activity for the bad-device
		// image; the buttons are disabled even when there is no canvas.
		if (c != null) {
			c.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			drawBadDeviceImage();
		}
		disableBadDeviceButton();
	}
	
	public void drawBadDeviceImage(){
		// Multi view sends the camera index itself as the message code, so the multi-view handler
		// can tell which tile failed; single view sends addBadDeviceImage.
		if (MjpegCameraView.multiView) {
			// by activity
			if (mjpegCameraMultiView != null) {
				if(mjpegCameraMultiView.msgHandler != null)mjpegCameraMultiView.msgHandler.sendEmptyMessage(cameraIndex);
			}
		} else {
			// by activity
			if (mjpegCameraView != null){
				if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.addBadDeviceImage);
			}
		}
	}
	
	/**
	 * Call for BAD Device to disable progressbar and buttons
	 */
	public static void disableBadDeviceButton() {
		// Only single view has buttons to disable here; in multi view no message is sent.
		if (MjpegCameraView.multiView) {
			// by activity in multi view activity
		} else {
			// by activity
			if (mjpegCameraView != null){
				if(mjpegCameraView.msgHandler != null){
					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disablePTButton);
					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableBadDeviceButton);
				}
			}
		}
	}
	
	/**
	 * Called from the render loop once, about a second after drawing starts, and does anything
	 * only when the video request returned 200. In multi view it tells the activity which tile
	 * slot is live and, on the last page, fills empty slots with default backgrounds. In single
	 * view it enables the common buttons, then makes blocking network queries for PTZ and audio
	 * support and enables or disables the matching buttons.
	 */
	public void checkCameraStatus() {
		Log.d(TAG, " checkCameraStatus");
		if (httpRequestStatus == HttpStatus.SC_OK) {
			if (MjpegCameraView.multiView) {
				// by activity
				int msg = -1;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// The switch maps each remainder to the same number, so msg equals cameraIndex
					// % 4; for example, camera 6 gives slot 2, and a negative index leaves msg at
					// -1.
					switch (cameraIndex % 4) {
					case 0:
						msg = 0;
						break;
					case 1:
						msg = 1;
						break;
					case 2:
						msg = 2;
						break;
					case 3:
						msg = 3;
						break;
					}
				} else {
					switch (cameraIndex % 2) {
					case 0:
						msg = 0;
						break;
					case 1:
						msg = 1;
						break;
					}
				}
				if (mjpegCameraMultiView != null) {
					if(mjpegCameraMultiView.updateDisplayHandler != null)mjpegCameraMultiView.updateDisplayHandler.sendEmptyMessage(msg);
				}

				// Default backgrounds are sent only when the current page is the last page and
				// remainCameraNum is positive.
				if (mjpegCameraMultiView
						.curMultiViewIndex == mjpegCameraMultiView.multiViewPageNum) {
					if (mjpegCameraMultiView.remainCameraNum > 0) {
						if (mjpegCameraMultiView != null){
							if(mjpegCameraMultiView.drawDefaultBGHandler == null){
								
							}else{
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									// Cases 1 and 2 have no break, so a value of 1 sends BG2, BG3
									// and BG4, a value of 2 sends BG3 and BG4, and a value of 3
									// sends only BG4; portrait always sends only BG2.
									switch (mjpegCameraMultiView.remainCameraNum) {
									case 1: 
										mjpegCameraMultiView.drawDefaultBGHandler.sendEmptyMessage(MjpegCameraMultiView.drawDefaultBG2);
									case 2: 
										mjpegCameraMultiView.drawDefaultBGHandler.sendEmptyMessage(MjpegCameraMultiView.drawDefaultBG3);
									case 3: 
										mjpegCameraMultiView.drawDefaultBGHandler.sendEmptyMessage(MjpegCameraMultiView.drawDefaultBG4);
										break;
									}
								}else{
									mjpegCameraMultiView.drawDefaultBGHandler.sendEmptyMessage(MjpegCameraMultiView.drawDefaultBG2);
								}
							}
						}
					}
				}

			} else {
				// by activity
		
				if (mjpegCameraView != null) {
					if(mjpegCameraView.msgHandler != null){
						mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.updateBackGround);
						mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enableCommonButton);
					}
				}
				
				// Blocking capability query made on the render thread, so drawing pauses until it
				// returns; the answer is then compared with equals.
				ptz = nipca.getPTZSupport(modelName, ip, userName, userPw);

				// Only send the command when the camera has ptz support

				if (mjpegCameraView != null && mjpegCameraView.msgHandler != null) {
					// PTZ buttons are enabled for any non-empty answer other than "000" and "001".
					if (!ptz.equals("") && !ptz.equals("000") && !ptz.equals("001")) {
						mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enablePTButton);
					}else{
						mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disablePTButton);
					}
					
					audioSupport = nipca.getAudioSupport(modelName, ip, userName,
							userPw);
					Log.d(TAG, "audioSupport " + audioSupport);
					if (mjpegCameraView != null) {
						if(mjpegCameraView.msgHandler != null){
							// 00: no support, 
							// 10: video only, 
							// 01: audio only, 
							// 11: Video & audio both
							if (audioSupport.equals("11")) {
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enableAudioInButton);
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enableSpeakerOutButton);
							}else if (audioSupport.equals("10")) {
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableSpeakerOut);
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enableAudioInButton);
							}else if (audioSupport.equals("01")) {
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableAudioIn);
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enableSpeakerOutButton);
							}else{
								// Anything other than the three listed codes, "00" or an empty
								// answer included, disables both audio in and speaker out.
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableAudioIn);
								mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableSpeakerOut);
							}
						}
					}
					
				}

			}
		}
	}
	
	/**
	 * After an orientation change, re-applies the speaker and microphone states saved in
	 * MjpegCameraView's static flags and then clears the change flag; without a change, the saved
	 * flags are reset to false.
	 */
	private void restoreAudioStatus(){
		if(MjpegCameraView.isOrientationChanged){
			MjpegCameraView.isOrientationChanged = false;
			Log.d(TAG, "speakerstatus="+MjpegCameraView.speakerStatus+", micStatus="+MjpegCameraView.micStatus);
			
			if(MjpegCameraView.speakerStatus){
				try {
					Log.d(TAG, " spaker on at restore audio status");
					
					mjpegCameraView.audioOn = true;
					if (mjpegCameraView != null){
						if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.switchSpeakerIconOn);
					}
					
					if (mjpegCameraView.track != null) {
						// Setting both channels to full volume turns the restored speaker back on.
						mjpegCameraView.track.setStereoVolume(1.0f, 1.0f);
					}

				} catch (IllegalStateException e) {

					e.printStackTrace();
				}
			}
			if(MjpegCameraView.micStatus){
				Log.d(TAG, " start audio uploading at restore audio status");
				
				mjpegCameraView.audioUploadOn = true;
				
				if (mjpegCameraView != null){
					if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.switchMicIconOn);
				}
				
				// Upload restarts after audioUploadOn is set, matching the mic icon switched on
				// just above.
				mjpegCameraView.startAudioUpload();
			}
		}else{
			MjpegCameraView.speakerStatus = false;
			MjpegCameraView.micStatus = false;
		}
		
		
	}
	
	/**
	 * Registers this view for surface callbacks and creates the render thread without starting it;
	 * startVideoStreaming starts it later. It also sets STRETCH_TO_FULLSCREEN, white FPS text on
	 * black, the lower-right overlay corner, and the paints for the REC text and its dot.
	 */
	private void initialize(Context context) {
		Log.i(TAG, "initialize");
		// SurfaceHolder initialize
		SurfaceHolder mjpegViewHolder = getHolder();
		mjpegViewHolder.addCallback(this);
		mMJPEGThread = new MotionJPEGThread(mjpegViewHolder, context);
		setFocusable(true);
		
		
		// Both are 0 here because layout has not happened yet; surfaceChanged supplies the real
		// size.
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		mViewDisplayMode = STRETCH_TO_FULLSCREEN;
		
		// create a FPS paint
		mDrawFPSPaint = new Paint();
		mDrawFPSPaint.setTextSize(30);
		mDrawFPSPaint.setTextAlign(Align.LEFT);
		mDrawFPSPaint.setTypeface(Typeface.DEFAULT);
		mFPSTextColor = Color.WHITE;
		mViewBackgroundColor = Color.BLACK;
		mOverlayPosition = OVERLAY_LOWER_RIGHT;
		
		//This overlay paint displays the "rec" text
		overlayRecPaint = new Paint();
		overlayRecPaint.setTextAlign(Align.LEFT);
		overlayRecPaint.setTextSize(20);
		overlayRecPaint.setTypeface(Typeface.DEFAULT);
		
		//This overlay paint displays the dot text
		overlayRecDotPaint = new Paint();
		overlayRecDotPaint.setTextAlign(Align.LEFT);
		overlayRecDotPaint.setTextSize(40);
		overlayRecDotPaint.setTypeface(Typeface.DEFAULT);

		
	}

	/**
	 * Starts the render thread once a stream is set. A Java Thread can run only once, so a
	 * TERMINATED thread is not restarted; instead the owning activity is asked to refresh. start
	 * is reached for any other state, so this is expected to be called while the thread is still
	 * NEW.
	 */
	public void startVideoStreaming() {
		Log.i(TAG, "startVideoStreaming");
		if(mMJPEGStream != null ){
			mRun = true;
			if(mMJPEGThread != null){
				if(mMJPEGThread.getState() == Thread.State.TERMINATED){
					Log.d(TAG, "mMJPEGThread.getState() = Thread.State.TERMINATED");
					if(!(MjpegCameraView.multiView)){
						if (mjpegCameraView != null){
							if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.refreshSingleView);
						}
					}else{
						if(mjpegCameraMultiView != null){
							if(mjpegCameraMultiView.refreshHandler != null)mjpegCameraMultiView.refreshHandler.sendEmptyMessage(MjpegCameraMultiView.refreshMultiView);
						}
					}	
				}else{
					mMJPEGThread.start();
					Log.d(TAG, "mMJPEGThread.start()");
				}
			}
			
		}
	}
	
	/**
	 * Only clears the flag; the render thread exits at its next loop check, after any frame read
	 * in progress returns.
	 */
	public void stopVideoStreaming() {
		Log.v(TAG, "stopVideoStreaming");
		mRun = false;
	}
	
	/**
	 * Recreates the render thread after surfaceDestroyed nulled it, using the static ctx; it does
	 * not start the thread.
	 */
	public void resumeVideoStreaming() {
		if(mMJPEGThread == null){
			SurfaceHolder mjpegViewHolder = getHolder();
			mjpegViewHolder.addCallback(this);
			mMJPEGThread = new MotionJPEGThread(mjpegViewHolder, ctx);
			setFocusable(true);
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged [width,height]=["+this.getWidth()+","+this.getHeight()+"]");
		// A null render thread means surfaceDestroyed ran or no thread exists, and that case is
		// shown as a bad device.
		if(mMJPEGThread != null)
			mMJPEGThread.setViewSize(width, height);
		else{ // BAD Device Handling
			drawBadDevice(); //by button
			updateBadDeviceThumbnail();
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		mSurfaceCreate = true;
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the render loop and drops the references to the audio, sequence and render
		// threads; the threads themselves are not interrupted.
		Log.i(TAG, "surfaceDestroyed");
		mSurfaceCreate = false;
		stopVideoStreaming();
		threadPlayAudio = null;
		threadCameraSequenceMode = null;
		mMJPEGThread = null;
	}
	
	/**
	 * The new mode is read by drawArea on the next frame.
	 */
	public void setDisplayMode(int type) 
	{
		Log.i(TAG, ((type == KEPP_RATIO)?"KEPP_RATIO":"STRETCH_TO_FULLSCREEN"));
		mViewDisplayMode = type;
	}
	
	public static void setShowFPS(boolean ret)
	{
		Log.v(TAG, ((ret)?"Show FPS":"Don't Shoaw FPS"));
		mShowFPS = ret;
	}
	
	/**
	 * Only stores the stream; startVideoStreaming must run afterwards to draw it, as onPostExecute
	 * does.
	 */
	public void setMotionJPEGStream(MotionJPEGStream stream) 
	{
		mMJPEGStream = stream;
	}
	
	/**
	 * Closing a network stream may touch the socket, so it can fail when called on the main
	 * thread; any exception is logged and the field is nulled regardless.
	 */
	public void closeMotionJPEGStream() {
		if(mMJPEGStream != null){
			try 
			{
				mMJPEGStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG, "Exception (possible NetworkOnMainThreadException)");
				e.printStackTrace();
			}
			finally {
				mMJPEGStream = null;
			}
		}
	}
	
	/**
	 * Render loop that pulls frames from mMJPEGStream and draws them into the locked surface
	 * canvas; it owns the FPS frame counter and the REC overlay bitmaps.
	 */
	public class MotionJPEGThread extends Thread 
	{
		/**
		 * Start of the current one-second window for FPS counting and REC blinking.
		 */
		private long start;
		private int frameCounter = 0;
		
		private SurfaceHolder mMJPEGSurfaceHolder;
		
		private Bitmap recOvl;
		private Bitmap recOvlDot;
		
		/**
		 * Constructor of the Thread, the SurfaceHolder are needed to get the Surface of the View
		 * @param holder
		 */
		public MotionJPEGThread(SurfaceHolder holder, Context context) {
			// Also sets the static ctx and fetches the DB helper, so building this thread is what
			// makes both available to DoRead, the gesture listeners and stopSequenceMode.
			mMJPEGSurfaceHolder = holder;
			ctx = context;
			
			dbHelper = DBHelper.getInstance(context);
			
			// For example, a value of 320 gives 26 px, while 160 gives 13, which is raised to the
			// 20 px floor.
			mFpsTextSize = Utility.getSCREEN_DPI() / 12; // scale font size for screen density
			mFpsTextSize = ( mFpsTextSize >= 20 ) ? mFpsTextSize : 20; // but not allow the size be letter than 20
			
			Log.d("MotionJPEGView", "UI: mFpsTextSize = "+mFpsTextSize);
		}
		
		/**
		 * This Method creates the Destination Rectangle for the Bitmap, it does the logic to
		 * keep the ratio and scale. If the Display Mode STRETCH_TO_FULLSCREEN are set it
		 * will scale to the full width.
		 * @param destinationWidth
		 * @param destinationHeight
		 * @return
		 */
		private Rect drawArea(int destinationWidth, int destinationHeight) {
			// For KEPP_RATIO, fits the frame's aspect ratio into the view and centers it: a
			// 640x480 frame (ratio 1.333) in a 1080x1920 view gives width 1080 and height 810, top
			// 555, so the rect is (0,555,1080,1365).
			Rect mTempDrawRect = null;
			if(mViewDisplayMode == KEPP_RATIO)
			{
				float ratio = (float)destinationWidth / destinationHeight;
				int newDrawWidth = mViewWidth;
				int newDrawHeight = (int)(mViewWidth / ratio);
				// When the height overflows, height is pinned and width scaled instead: a 640x480
				// frame in a 1920x1080 view gives 1440 > 1080, so 1440x1080 with left 240.
				if(newDrawHeight > mViewHeight) {
					newDrawHeight = mViewHeight;
					newDrawWidth = (int) (mViewHeight * ratio);
				}
				int newDrawLeftPos = (mViewWidth/2)-(newDrawWidth/2);
				int newDrawTopPos = (mViewHeight/2)-(newDrawHeight/2);
				mTempDrawRect = new Rect(newDrawLeftPos, newDrawTopPos, newDrawLeftPos + newDrawWidth,newDrawTopPos + newDrawHeight);
			} 
			else if(mViewDisplayMode == STRETCH_TO_FULLSCREEN) 
			{
				mTempDrawRect = new Rect(0,0, mViewWidth,mViewHeight);
			}
			return mTempDrawRect;
		}
		
		/**
		 * Called from surfaceChanged; drawArea reads these values on the next frame.
		 */
		public void setViewSize(int width, int height) {
			mViewWidth = width;
			mViewHeight = height;
		}
		
		/**
		 * Renders the label into a bitmap sized to its text bounds plus 2 px and filled with the
		 * view background color. Each call sets the paint's text size to mFpsTextSize, overriding
		 * the 30 set in initialize.
		 */
		private Bitmap makeFPS(Paint p, String t) {
			Rect b = new Rect();
			p.setTextSize(mFpsTextSize);
			p.getTextBounds(t, 0, t.length(), b);
			int bwidth = b.width()+2;
			int bheight = b.height()+2;
			Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			p.setColor(mViewBackgroundColor);
			c.drawRect(0, 0, bwidth, bheight, p);
			p.setColor(mFPSTextColor);
			// The x offset -b.left+1 removes the glyph's left bearing; y centers the text by
			// subtracting the midpoint of ascent (negative) and descent from half the height.
			c.drawText(t, -b.left+1, (bheight/2)-((p.ascent()+p.descent())/2)+1, p);
			return bm;
		}
		
		/**
		 * Same sizing as makeFPS but without a background fill, so the bitmap is transparent apart
		 * from red text; the text size comes from the paint (20 for REC, 40 for the dot).
		 */
		private Bitmap makeRecOverlay(Paint p, String s) 
		{
			Rect b = new Rect();
			p.getTextBounds(s, 0, s.length(), b);
			int bwidth = b.width()+2;
			int bheight = b.height()+2;
			Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			p.setColor(Color.RED);
			c.drawText(s, -b.left+1, (bheight/2)-((p.ascent()+p.descent())/2)+1, p);
			return bm;
		}
		
		/**
		 * Places the bitmap in a corner of the destination rect rather than the view, so in
		 * KEPP_RATIO the label sits on the video, not in the black bars.
		 */
		private void drawFPS(Canvas c, Rect r, Bitmap b) 
		{
			int left ;
			int top;
			if(mOverlayPosition == OVERLAY_UPPER_LEFT) {
				left = r.left;
				top = r.top;
			} else if(mOverlayPosition == OVERLAY_UPPER_RIGHT) {
				left = r.right - b.getWidth();
				top = r.top;
			} else if(mOverlayPosition == OVERLAY_LOWER_LEFT) {
				left = r.left;
				top = r.bottom - b.getHeight();
			} else { //mOverlayPosition == OVERLAY_LOWER_RIGHT
				left = (r.right - b.getWidth());
				top = (r.bottom - b.getHeight());
			}
			c.drawBitmap(b, left, top, null);
		}
		
		/**
		 * Each pass locks the canvas, gets a frame, draws it with overlays and posts the canvas in
		 * finally. The frame is the cached lastMjpegBitmap right after an orientation change and
		 * otherwise a new one from the stream. A null frame, read failure or OutOfMemoryError
		 * breaks out of the loop, ending this thread for good.
		 */
		@Override
		public void run() {
			start = System.currentTimeMillis();
			cameraStatusCheckStart = System.currentTimeMillis();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Bitmap bm;
			Rect destRect;
			Canvas c = null;
			Paint p = new Paint();
			Bitmap fpsBitmap = null;
			// bShowRec_New toggles once per second to blink the REC overlay; the overlays are
			// rebuilt when it differs from bShowRec_Old.
			boolean bShowRec_Old = false;
			boolean bShowRec_New = false;
			String fps = "";
			String bps = "";
			String fpsString = ctx.getString(R.string.fps);
			String bpsString = ctx.getString(R.string.kbs);
			String recString = ctx.getString(R.string.rec);
			// cameraChecked makes checkCameraStatus run once per thread; stopProgressBar makes the
			// progress-bar hide message go out once, after the first drawn frame.
			boolean cameraChecked = false;
			boolean stopProgressBar = false;
			while (mRun) {
				// A back press ends the loop without drawing.
				if(MjpegCameraView.backPress)
					mRun = false;
				else{
					if(mSurfaceCreate  ){
						if(MjpegCameraView.isOrientationChanged_restoreVideo)
							Log.w(TAG, "MjpegCameraView.isOrientationChanged_restoreVideo " + MjpegCameraView.isOrientationChanged_restoreVideo);
						
						bm = null;
						try {
							// lockCanvas may return null; that case ends the loop below once a
							// frame is available.
							c = mMJPEGSurfaceHolder.lockCanvas();
							synchronized (mMJPEGSurfaceHolder) {
								try {
									// Right after a rotation, the last frame is drawn once instead
									// of reading the stream; lastMjpegBitmap is static, so it
									// outlives the view that produced it.
									if(MjpegCameraView.isOrientationChanged_restoreVideo && lastMjpegBitmap != null){
										Log.d(TAG, "mjpegBitmap = lastMjpegBitmap, and soon after this set MjpegCameraView.isOrientationChanged_restoreVideo = false");
										mjpegBitmap = lastMjpegBitmap;
									}else if(mMJPEGStream != null) {
										mjpegBitmap = mMJPEGStream.retrieveMJPEG();
										// Updates the static cache, and mFrameRefreshed tells
										// saveImage that a new frame exists.
										lastMjpegBitmap = mjpegBitmap;
										mFrameRefreshed = true;
									}
									// Cleared after one pass, so only the first frame comes from
									// the cache.
									MjpegCameraView.isOrientationChanged_restoreVideo =  false;
									
									// Dropping the cache after a thumbnail tap keeps a later view
									// from reusing this camera's frame.
									if(MjpegCameraView.clickThumbnail){
										lastMjpegBitmap = null;
									}
									
									bm = mjpegBitmap;
									if( bm != null ) {
										if (c == null) {
											Log.w(TAG, "canvas is null");
											mRun = false;
										} else {
											destRect = drawArea(bm.getWidth(),bm.getHeight());
											
											c.drawColor(Color.BLACK);
											
											// Below 1.01 counts as unzoomed. Otherwise the canvas
											// is scaled about the view center; for example, factor
											// 2 in a 1080x1920 view keeps (540,960) fixed and
											// shows the middle half of each dimension.
											if (mZoomScaleFactor < 1.01) {
												// mZoomScaleFactor has not been set
												c.drawBitmap(bm, null, destRect, p);
											} else {
												c.save();
												// scale at view center of x, y
												int x = mViewWidth/2;
												int y = mViewHeight/2;
												
												c.scale(mZoomScaleFactor, mZoomScaleFactor, x, y);
												c.drawBitmap(bm, null, destRect, p);
												c.restore();
											}
											
											// Hidden only once a frame is actually drawn; in
											// single view the flag is set only when the handler
											// exists, so a later frame retries.
											if(!stopProgressBar){
												
												Log.d(TAG, " stop progress bar before start drawing");
												
												if (MjpegCameraView.multiView) {
													disableMultiViewProgress();
													stopProgressBar = true;
												}else{
													if (mjpegCameraView != null) {
														if(mjpegCameraView.msgHandler != null){
															mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableProgressBar);
															stopProgressBar = true;
														}
													}
													
												}	
											}
											
											if(!cameraChecked){
												// Waits at least 1000 ms from thread start before
												// running the capability queries in
												// checkCameraStatus.
												if((System.currentTimeMillis()- cameraStatusCheckStart) >= 1000){
													checkCameraStatus();
													
													
													if (mjpegCameraView != null) {
														if (!MjpegCameraView.multiView) {
															Log.d(TAG, "update current thumbnail in check camera status");
															if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.updateCurrentThumbnail);
														}
													}
													
													// single view audio status handling
													if (!MjpegCameraView.multiView) {
														restoreAudioStatus();
													}
													
													cameraChecked = true;
												}
											}

											
											// Once per second, toggles the blink state and, if
											// enabled, rebuilds the FPS label from the frames
											// counted in that window.
											if((System.currentTimeMillis()-start) >= 1000) // for seconds
											{
												start = System.currentTimeMillis();
												if (bShowRec_New == false)
													bShowRec_New = true;
												else
													bShowRec_New = false;
												if (bShowRec_Old != bShowRec_New)
												{
													if (mShowFPS == true)
													{// show FPS
														p.setXfermode(null);
														String prefix = "[" + String.valueOf(cameraIndex) + "] ";
														fps = String.valueOf(frameCounter) + " " + fpsString;
														// The second figure is width*height*frames/8000; for
														// example, 640x480 with 10 frames gives 3072000/8000
														// = 384.
														bps = String.valueOf((mjpegBitmap.getWidth()*mjpegBitmap.getHeight()*frameCounter)/8000) + " " + bpsString;
														frameCounter = 0;
														// Landscape multi-view tiles use the shortened name;
														// orientation here is the one captured when the view
														// was built.
														if (MjpegCameraView.multiView && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
															fpsBitmap = makeFPS(mDrawFPSPaint, prefix+shrinkedCameraName+", " + fps + ", " + bps);
														}else{
															fpsBitmap = makeFPS(mDrawFPSPaint, prefix+cameraName+", " + fps + ", " + bps);
														}
													}
													if (showRec == true)
													{// show REC
														p.setXfermode(null);
														// Blink on shows the REC text and a dot; blink off
														// renders blank strings, which give small bitmaps
														// with nothing visible.
														if (bShowRec_New == true)
														{
															recOvl = makeRecOverlay(overlayRecPaint, recString);
															recOvlDot = makeRecOverlay(overlayRecDotPaint, "●");
														}
														else
														{
															recOvl = makeRecOverlay(overlayRecPaint, "   ");
															recOvlDot = makeRecOverlay(overlayRecDotPaint, " ");
														}
													}
													bShowRec_Old = bShowRec_New;
												}
											} 
											if (mShowFPS == true)
											{// draw FPS
												// Counted only while FPS is shown, and reset to 0
												// each time the label is rebuilt.
												frameCounter++;
												p.setXfermode(mode);
												if (fpsBitmap != null)
													drawFPS(c, destRect, fpsBitmap);
												p.setXfermode(null);
											}
											if (showRec == true)
											{// draw REC
												// REC sits 1/50 of the width in from the left and
												// 1/15 (portrait) or 1/5 (landscape) of the height
												// down; for example, a 1080x810 rect at top 555
												// gives x 21 and y 555+54 = 609 in portrait. The dot
												// is drawn 40 px to its right.
												int ovlx = destRect.left + (destRect.width() / 50), ovly;
												if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
												{
													ovly = destRect.top + (destRect.height() / 15);
												}
												else
												{
													ovly = destRect.top + (destRect.height() / 5);
												}
												p.setXfermode(mode);
												if (recOvl != null)
													c.drawBitmap(recOvl, (float)ovlx, (float)ovly, null);
												if (recOvlDot != null)
													c.drawBitmap(recOvlDot, (float)ovlx+40, (float)ovly-1, null);
												p.setXfermode(null);
											}
										}
									} else {
										// A null frame switches the tile or view to the bad-device
										// image and ends the loop.
										Log.e(TAG, "MotionJPEGViewThread got NULL bitmap");
										updateBadDeviceThumbnail();
										drawBadDeviceWithCanvas(c);
										break;
									}
								} catch (OutOfMemoryError e) {
									// Out-of-memory and socket errors end the loop without showing
									// the bad-device image.
									System.gc();
									break;
								} catch (SocketException e) {
									Log.v(TAG, "Socket exception in readMjpegFrame ",e);
									e.getStackTrace();
									break;
								} catch (IOException e) {
									Log.e(TAG, "catch IOException hit in run",e);
									e.getStackTrace();
									Log.v(TAG, " clickThumbnail= "+ MjpegCameraView.clickThumbnail);
									// IO errors show the bad-device image unless a thumbnail tap
									// or a rotation restore is in progress.
									if(!MjpegCameraView.clickThumbnail && !MjpegCameraView.isOrientationChanged_restoreVideo){
										updateBadDeviceThumbnail();
										drawBadDeviceWithCanvas(c);
									}
									break;
								} catch (Exception e) {
									Log.e(TAG, "catch Exception ",e);
									
									break;
								}
							}
						} finally {
							// Runs even after a break, so the locked canvas is always posted; an
							// IllegalArgumentException from posting is only logged.
							if (c != null) 
								try {
									mMJPEGSurfaceHolder.unlockCanvasAndPost(c);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the latest frame as a JPEG at quality 90 to albumDir/imgName, replacing any existing
	 * file, and can ask the media scanner to index it. Returns false when no new frame has arrived
	 * since the last call, because mFrameRefreshed is cleared after every attempt, or when writing
	 * fails.
	 */
	public Boolean saveImage(String albumDir, String imgName, String mimeType, boolean ifScanPhoto) {
		FileOutputStream out = null;
		Bitmap img;
		Boolean ret;
					
		if(mFrameRefreshed) {
			File file = new File(albumDir, imgName);
			if(file.exists()){ file.delete(); }
			try{
				out =  new FileOutputStream(file);
				img = mjpegBitmap;
				img.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				if(ifScanPhoto){ 
					scanPhoto(file.toString(),mimeType);
				}
				ret = true;
			}catch(Exception e){
				e.printStackTrace();
				ret = false;
			}finally{
				try{ if(out != null) out.close(); }catch(IOException e){ e.printStackTrace(); }
			}
			mFrameRefreshed = false;
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Held in a field so the callbacks can reach the connection; each scan replaces it.
	 */
	MediaScannerConnection msc;
	/**
	 * Connects asynchronously; the file is scanned once connected, and the connection is closed
	 * when that scan completes.
	 */
	public void scanPhoto(final String imageFileName,final String mimeType){
		
		msc = new MediaScannerConnection(ctx, new MediaScannerConnectionClient()
    	{
    		@Override
			public void onMediaScannerConnected()
    		{
				try{
					msc.scanFile(imageFileName,mimeType);
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
			}

			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				msc.disconnect();
			}
    	});
    	msc.connect();
	}
	
	/**
	 * Plays the shutter sound only when the notification stream volume is nonzero; the player
	 * releases itself when playback completes.
	 */
	public void shootSound() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        if (volume != 0) {
	        MediaPlayer mp;
	        mp = MediaPlayer.create(ctx, R.raw.camera_click);
	        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        	public void onCompletion(MediaPlayer player) { player.release(); }
	        });
	        mp.start();
        }
    }
	
	/**
	 * Gesture callbacks: double tap toggles single and multi view, single tap toggles the function
	 * bar, and fling pages. nopage is read from ctx when the listener is created, so ctx must be
	 * set first.
	 */
	class MyListener implements OnGestureListener,OnDoubleTapListener {
    	String nopage = ctx.getString(R.string.nopage);
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			Log.d(TAG, "onDoubleTap touchCameraIndex="+cameraIndex);
			// The static lock blocks further double taps until gestureLockTimer clears it, after
			// 2.5 s on single-core devices or 1 s otherwise.
			if(!doubleTapLock){ // prevent multiple Double tap Event in intervals
				doubleTapLock = true;
				if(cpuCore<=1)
					gestureLockTimer(2500);
				else
					gestureLockTimer(1000);
				
				
				// Switching views needs paid, set through setVersionType; otherwise the tap is
				// only logged.
				if(paid){
					if(cameraIndex<=MjpegCameraView.connectedCameraNum){
						// single view double tap
						if(!MjpegCameraView.multiView){
							Log.d(TAG, "multiView is true");
							MjpegCameraView.multiView = true;
							
							// get the page number
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								// Page that holds this camera, counting from 1: camera 5 in
								// landscape gives 5/4+1 = 2, camera 8 gives 8/4 = 2, and camera 3
								// in portrait gives 3/2+1 = 2.
								MjpegCameraMultiView.curMultiViewIndex = (cameraIndex%4)>0?cameraIndex/4+1:cameraIndex/4;
							}else{
								MjpegCameraMultiView.curMultiViewIndex = (cameraIndex%2)>0?cameraIndex/2+1:cameraIndex/2;
							}
							
							
							
							Intent i = new Intent(ctx, MjpegCameraMultiView.class);
							mjpegCameraView.startActivity(i);
							mjpegCameraView.finish();
						}else{ // multi view double tap
							Log.d(TAG, "multiView is false");
							MjpegCameraView.multiView = false;
							
							Intent i = new Intent(ctx, MjpegCameraView.class);
							// Multi-view indices are 1-based while curCameraIndex is 0-based,
							// hence the minus one.
							MjpegCameraView.curCameraIndex = cameraIndex-1;
							Log.d(TAG, "set lastMjpegBitmap = null in the doubleTap");
							// Clears the static frame cache so the single view does not start with
							// another camera's image.
							lastMjpegBitmap = null;
							
							mjpegCameraMultiView.startActivity(i);
							mjpegCameraMultiView.finish();
						}
					}
				}else{
					Log.v(TAG, "not upgrade yet");
				}				
	
			}
			return false;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what makes GestureDetector keep delivering the rest of
            // the gesture.
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e) {
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	Log.v(TAG, "onSingleTapUp, x="+e.getX()+", y="+e.getY()+", tap camera="+cameraIndex);

			// by activity
			if (MjpegCameraView.multiView) {
				// by multi view activity
				if(mjpegCameraMultiView != null){
					if(mjpegCameraMultiView.functionBarHandler != null)mjpegCameraMultiView.functionBarHandler.sendEmptyMessage(MjpegCameraMultiView.enableDisableFunctionBar);
				}
				
			}else{
				// In single view the function bar is toggled only in landscape.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// by activity
					if (mjpegCameraView != null){
						if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.enableDisableFunctionBar);
					}
				}
			}
	           		
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
        /*
         *  handles fast scroll across multiple pages
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        	// With one camera there are no pages, so any fling only shows the no-page toast.
        	if (MjpegCameraView.connectedCameraNum == 1) {
        		Toast.makeText(mjpegCameraView, nopage, Toast.LENGTH_SHORT).show();
        	}else{
        		Log.d(TAG, "set lastMjpegBitmap = null in the gesture fling");
        		lastMjpegBitmap = null;
        		
        		// A left fling faster than flingSpeed (1500 px/s) moves to the next camera or page
        		// and a right fling moves back; slower flings do nothing.
        		if(velocityX<-flingSpeed){ 
        			Log.v(TAG, "<<<<<<<<<<<<<<<<<<<<< |");
        			// single view fling next page
        			if(!(MjpegCameraView.multiView)){
        				// Single view is at the last camera when curCameraIndex+1 equals
        				// connectedCameraNum, for example index 3 of 4 cameras.
        				if((MjpegCameraView.curCameraIndex+1)==MjpegCameraView.connectedCameraNum){
        					Toast.makeText(mjpegCameraView, nopage, Toast.LENGTH_SHORT).show();
        				}else{
        					MjpegCameraView.curCameraIndex++;
        					startSingleViewActivity();
        				}

        			}else{// multi view fling to next page
        				Log.v(TAG, " curMultiViewIndex="+MjpegCameraMultiView.curMultiViewIndex+", multiViewPageNum="+MjpegCameraMultiView.multiViewPageNum);
        				if(MjpegCameraMultiView.curMultiViewIndex == MjpegCameraMultiView.multiViewPageNum){
        					Toast.makeText(mjpegCameraView, nopage, Toast.LENGTH_SHORT).show();
        				}else{
        					MjpegCameraMultiView.curMultiViewIndex++;
        					startMultiViewActivity();
        				}
        			}
        		}
        		else if(velocityX>flingSpeed){ 
        			Log.v(TAG, "| >>>>>>>>>>>>>>>>>>>>>");
        			// single view fling previous page
        			if(!(MjpegCameraView.multiView)){
        				Log.v(TAG, " multiview is false");
        				if(MjpegCameraView.curCameraIndex<1){
            				Toast.makeText(mjpegCameraView, nopage, Toast.LENGTH_SHORT).show();
            			}else{
            				MjpegCameraView.curCameraIndex--;
            				startSingleViewActivity();
            			}
        			}else{// multi view fling to previous page
        				Log.v(TAG, " multiview is true, curMultiViewIndex="+MjpegCameraMultiView.curMultiViewIndex);
        				// Pages count from 1, so page 1 has no previous page.
        				if((MjpegCameraMultiView.curMultiViewIndex-1)<1){
        					Toast.makeText(mjpegCameraView, nopage, Toast.LENGTH_SHORT).show();
        				}else{
        					MjpegCameraMultiView.curMultiViewIndex--;
        					startMultiViewActivity();
        				}
        			}
        		}
        	} 
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {
        }
     }
	
	/**
	 * Restarts the single-view activity, which reads the updated curCameraIndex, and finishes the
	 * current one.
	 */
	private void startSingleViewActivity(){
		Intent i = new Intent(ctx, MjpegCameraView.class);
		mjpegCameraView.startActivity(i);
		mjpegCameraView.finish();
	}
	
	private void startMultiViewActivity(){
		Intent i = new Intent(ctx, MjpegCameraMultiView.class);
		mjpegCameraMultiView.startActivity(i);
		mjpegCameraMultiView.finish();
	}
	
	/**
	 * Null is ignored, so the previously registered activity stays.
	 */
	public static void passSingleViewParm(MjpegCameraView mcv){
		if(mcv != null )
			mjpegCameraView = mcv;
	}
	
	/**
	 * The multi-view reference is static, so assigning it here changes it for every view.
	 */
	public void passMultiViewParm(MjpegCameraMultiView mcmv, int camIndex){
		this.cameraIndex = camIndex;
		if(mcmv != null){
			this.mjpegCameraMultiView = mcmv;
		}
	}
	
	/**
	 * Thread that switches camera after the sequence interval; surfaceDestroyed drops the
	 * reference.
	 */
	Thread threadCameraSequenceMode;
	/**
	 * Stores the camera's identity, builds the shortened name and starts DoRead on the video and
	 * audio URLs; the stream reaches this view in onPostExecute. name must be non-null.
	 */
	public void singleViewThread(String videoURL,String audioURL,MotionJPEGView mv,MjpegCameraView mvm, String name, int camIndex){
		this.mv = mv;
		this.mjpegCameraView = mvm;
		this.cameraName = name;
		this.cameraIndex = camIndex;
		
		// For example, a 20-character name becomes its first 16 characters plus "..."; names of 16
		// or fewer are kept as they are.
		if(name.length()>shrinkedLength){
			shrinkedCameraName = name.substring(0, shrinkedLength)+"...";
		}else{
			shrinkedCameraName = name;
		}
		
		doSingleViewThread = new DoRead();
		doSingleViewThread.execute(videoURL,audioURL);
	
	}
	
	/**
	 * When videoURL, audioURL and name are all null, the tile is empty: it gets the default
	 * background decoded at half size, its progress bar is hidden and no request is made.
	 * Otherwise it connects as singleViewThread does and turns on FPS labels, which applies to
	 * every view because mShowFPS is static.
	 */
	public void multiViewThread(String videoURL,String audioURL,MotionJPEGView mv,MjpegCameraMultiView mcv, String name, int camIndex,ProgressBar pb){
		this.mv = mv;
		if( videoURL == null && audioURL == null && name == null ){ 
			Bitmap bm = compressBitmap(ctx.getResources().openRawResource(R.drawable.cameraviewbackground), true);
			if (bm != null){
				BitmapDrawable drawableBitmap = new BitmapDrawable(null, bm);
				drawableBitmap.setGravity(Gravity.CENTER);
				Log.v(TAG, "it's my setBackground in MotionJPEGView");
				mv.setBackground(drawableBitmap);
			}
			if(pb != null) pb.setVisibility(View.INVISIBLE);
		}else{ //submit asynctask only when Video parameters are not null.
			this.mjpegCameraMultiView = mcv;
			this.cameraName = name;
			this.cameraIndex = camIndex;
			
			if(name.length()>shrinkedLength){
				shrinkedCameraName = name.substring(0, shrinkedLength)+"...";
			}else{
				shrinkedCameraName = name;
			}
			
			doMultiViewThread = new DoRead();
			doMultiViewThread.execute(videoURL,audioURL);
			setShowFPS(true);
		}
	}
	
	/**
	 * Turns sequence mode off both in memory and in the shared preferences, and clears
	 * threadSequenceRun so a running sequence loop exits; needs the static ctx.
	 */
	public static void stopSequenceMode(){
		CameraSettings.sequenceMode = 0;
		threadSequenceRun = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sequenceMode", 0);
		editor.commit();
	}
	
	/**
	 * setBackground exists only from API 16 (JELLY_BEAN); older devices use setBackgroundDrawable.
	 */
	public void setBackground(BitmapDrawable drawableBitmap){
		if(apiLevel >= Build.VERSION_CODES.JELLY_BEAN){
			super.setBackground(drawableBitmap);
			Log.v(TAG, "it's my setBackground - JELLY_BEAN");
		}else{
			super.setBackgroundDrawable(drawableBitmap);
			Log.v(TAG, "it's my setBackground - under JELLY_BEAN");
		}
	}
	
	/**
	 * Starts a thread that waits for the chosen interval, then moves to the next camera (single
	 * view) or page (multi view) by restarting the activity, wrapping to the first. Mode values 1
	 * to 5 map to 5, 10, 15, 30 and 60 s; any other nonzero value leaves sequenceModeSec
	 * unchanged. The loop runs only while threadSequenceRun is true.
	 */
	public void sequenceMode(){
		if(CameraSettings.sequenceMode!=0){
			startSequenceTime = System.currentTimeMillis();
			switch(CameraSettings.sequenceMode){
			case 1:sequenceModeSec = 5;break;
			case 2:sequenceModeSec = 10;break;
			case 3:sequenceModeSec = 15;break;
			case 4:sequenceModeSec = 30;break;
			case 5:sequenceModeSec =60;break;
			}
	        threadCameraSequenceMode = new Thread(new Runnable(){
				@Override
				public void run() {
					if(CameraSettings.sequenceMode != 0){
						// Polls the clock without sleeping until the interval has passed; each
						// thread makes at most one switch and then returns.
						while(threadSequenceRun){		
							if((((System.currentTimeMillis()-startSequenceTime)) > sequenceModeSec*1000)){
								if(MjpegCameraView.multiView){
									// In multi view only the view whose index gives remainder 1,
									// the first slot of its page, advances the page, so the page
									// turns once rather than once per tile.
									if( (MjpegCameraMultiView.lastORIENTATION_LANDSCAPE ? cameraIndex%4 : cameraIndex%2) == 1 ){
										MjpegCameraMultiView.curMultiViewIndex++;
										
										Log.i(TAG, " multi view sequence mode: curMultiViewIndex="+MjpegCameraMultiView.curMultiViewIndex +", multiViewPageNum="+MjpegCameraMultiView.multiViewPageNum);
										
										// Going past the last page wraps to page 1.
										if(MjpegCameraMultiView.curMultiViewIndex>MjpegCameraMultiView.multiViewPageNum) MjpegCameraMultiView.curMultiViewIndex=1;
										
										startMultiViewActivity();
									}
									return;
								}else{
									MjpegCameraView.curCameraIndex++;
									Log.i(TAG, " single view sequence mode: curCameraIndex:"+MjpegCameraView.curCameraIndex);
									// Wraps from the last camera back to index 0.
									if(MjpegCameraView.curCameraIndex==MjpegCameraView.connectedCameraNum) MjpegCameraView.curCameraIndex=0;
									startSingleViewActivity();
									return;

								}
							}
						}
					}
				}
	        });
	        threadCameraSequenceMode.start();
		}

	}
	
    /**
     * Digital zoom multiplies mZoomScaleFactor by each step's factor and clamps it to 1..4; with
     * optical zoom, one in or out command is sent per gesture.
     */
    class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	
        	float newScaleFactor = detector.getScaleFactor();
        	
        	if(mZoomEnable && !mOpticalZoomSupport) {
				// For example, a factor of 2.0 with a step of 1.5 gives 3.0, and a further 1.5
				// gives 4.5, which is clamped to 4.
				mZoomScaleFactor *= newScaleFactor;
				mZoomScaleFactor = Math.max(MIN_ZOOM_LEVEL, Math.min(mZoomScaleFactor, MAX_ZOOM_LEVEL));
				// The render thread reads the new factor when it draws its next frame.
				invalidate();
			}
        	
        	if (mOpticalZoomSupport && !mOpticalZoomCommandSent) {
				// Steps within 2% of 1 are ignored so a barely moving pinch sends nothing; a
				// later, larger step decides the direction.
				if (newScaleFactor > 0.98 && newScaleFactor < 1.02) {
					// Limit too much sensitive gesture difference
				} else if (newScaleFactor > 1.02) {
					mOpticalZoomCommandSent = true;
					mjpegCameraView.opticalZoomIn(true);
				} else {
					mOpticalZoomCommandSent = true;
					mjpegCameraView.opticalZoomIn(false);
				}
        	}
        	
            return true;
        }

       @Override
       public boolean onScaleBegin(ScaleGestureDetector detector) {
    	   if(mOpticalZoomSupport) mOpticalZoomCommandSent = false;
           return true;
       }

       @Override
       public void onScaleEnd(ScaleGestureDetector detector) {
       }
    }
    
    /**
     * Feeds every touch to both detectors and consumes it; ctx must already be set because the
     * detectors and MyListener use it.
     */
    public void addTouchListener(MotionJPEGView v){
    	mv = v;
    	gestureDetector = new GestureDetector(ctx, new MyListener());
    	scaleGestureDetector = new ScaleGestureDetector(ctx, new MyScaleListener());
    	
    	mv.setOnTouchListener(new View.OnTouchListener() {
 
            public boolean onTouch(View v, MotionEvent event) {
            	gestureDetector.onTouchEvent(event);
            	scaleGestureDetector.onTouchEvent(event);
            	
                return true;
            }
        });
    }
    
    /*
     * The flag of locking onDoubleTap gesture
     * Once lock is true, it can't turn to single view<->multi view until it's restored to false
     * Handler is responsible for do the task of changing the status
     */
    static boolean doubleTapLock = false;
    // set the power of fling gesture
    static final int flingSpeed = 1500;
    
    public void setZoomEnable(boolean enable) {
		mZoomEnable = enable;
	}
    
    /**
     * Captured when the view is constructed and never updated.
     */
    private int currentOrientation = getResources().getConfiguration().orientation;
   
    private void sendDisableMultiviewProgressBar(int msgIndex){
		if (mjpegCameraMultiView != null) {
			if(mjpegCameraMultiView.functionBarHandler != null)mjpegCameraMultiView.functionBarHandler.sendEmptyMessage(msgIndex);
		}
    }
    
    /**
     * Maps the camera index to its tile's progress bar: in portrait, remainder 1 is bar 1 and 0 is
     * bar 2; in landscape, remainders 1 to 3 map to bars 1 to 3 and 0 maps to bar 4, so camera 8
     * hides bar 4.
     */
    public void disableMultiViewProgress() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mjpegCameraMultiView != null) {
				if(mjpegCameraMultiView.functionBarHandler != null){
					switch (cameraIndex % 2) {
					case 0:
						Log.v(TAG, " disable progressbar 2");
						sendDisableMultiviewProgressBar(MjpegCameraMultiView.disableProgressBar2);
						break;
					case 1:
						Log.v(TAG, " disable progressbar 1");
						sendDisableMultiviewProgressBar(MjpegCameraMultiView.disableProgressBar1);
						break;
					}
				}
			}
		}else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mjpegCameraMultiView != null) {
				if(mjpegCameraMultiView.functionBarHandler != null){
					switch (cameraIndex % 4) {
					case 0:
						sendDisableMultiviewProgressBar(MjpegCameraMultiView.disableProgressBar4);
						break;
					case 1:
						sendDisableMultiviewProgressBar(MjpegCameraMultiView.disableProgressBar1);
						break;
					case 2:
						sendDisableMultiviewProgressBar(MjpegCameraMultiView.disableProgressBar2);
						break;
					case 3:
						sendDisableMultiviewProgressBar(MjpegCameraMultiView.disableProgressBar3);
						break;
					}
				}

			}
		}

	}
    
    /**
     * Called from DoRead's background thread and from surfaceChanged; it only posts handler
     * messages, so the UI work happens on each handler's thread.
     */
    public void drawBadDevice() {
		if (MjpegCameraView.multiView) {
			disableMultiViewProgress();
			// by activity in multi view activity
			if (mjpegCameraMultiView != null){
				if(mjpegCameraMultiView.msgHandler != null)mjpegCameraMultiView.msgHandler.sendEmptyMessage(cameraIndex);
			}
		} else {
			if (mjpegCameraView != null) {
				if(mjpegCameraView.msgHandler != null){
					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.addBadDeviceImage);
					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disablePTButton);
					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableBadDeviceButton);
					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableProgressBar);
				}
			}
		}
	}
    
    /**
     * Thread that fetches and plays audio in single view; surfaceDestroyed drops the reference.
     */
    Thread threadPlayAudio;
    /**
     * On a new thread, resets the status code of the view held in mv and asks the single-view
     * activity to refresh its thumbnail; multi view gets nothing, and mv must be set.
     */
    public void updateBadDeviceThumbnail(){
    	Log.v(TAG, "updateBadDeviceThumbnail");
    	new Thread(){
    		@Override
    		public void run() {
    			super.run();
    			if(mjpegCameraView != null){
    				if(mjpegCameraView.msgHandler != null){
    					mv.httpRequestStatus = 0;
    					mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.updateCurrentThumbnail);
    				}
    			}
    		}
    		
    	}.start();
    }

    /**
     * Static flag that gates double-tap view switching; set through setVersionType.
     */
    static boolean paid = false;
    
    public static void setVersionType(boolean type){
    	paid = type;
    }
    
    public void setOpticalZoomSupport(boolean enable) {
		mOpticalZoomSupport = enable;
	}
    
    /**
     * Background setup for one camera: loads the saved aspect-ratio and sequence settings, finds
     * credentials by URL host, issues the video request and, in single view, starts audio. Returns
     * the open MJPEG stream, or null after showing the bad-device state on failure.
     */
    public class DoRead extends AsyncTask<String, Void, MotionJPEGStream> {
    
	    @Override
	    protected MotionJPEGStream doInBackground(String... url) {
	    	Log.i(TAG, " doInBackground");

	    	if(!isCancelled()){
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				

		    	// -1 marks a missing preference and is mapped to 0 below.
		    	int videoAR = prefs.getInt("videoAspectRatio", -1);	
		    	int sequenceMode = prefs.getInt("sequenceMode", -1);	
		    	
		    	Log.i(TAG, " video AR ="+videoAR+", sequence mode="+sequenceMode);
		    	
				if(videoAR == -1) videoAR = 0;
				CameraSettings.videoAspectRatio = videoAR;
				
				if(sequenceMode == -1) sequenceMode = 0;
				CameraSettings.sequenceMode = sequenceMode;
				
				CameraInfoTable camInfoTab;
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				Cursor cursor = db.query("cameraInfo", DBHelper.columns, null, null, null, null ,null, null);
				while (cursor.moveToNext()) {
					camInfoTab = new CameraInfoTable(cursor);
					if (url[0].split("/")[2].equalsIgnoreCase(camInfoTab.getCameraIP())) {
						ip = camInfoTab.getCameraIP();
						modelName = camInfoTab.getCameraModelName();
						userName = camInfoTab.getUserName();
						userPw = camInfoTab.getUserPw();
						
						break;
					}
				}
				cursor.close();
				
				Log.v(TAG, " url[0]="+url[0]+", url[1]="+url[1]);
				// A URL containing the text "null" is treated as a bad device; url must hold at
				// least two entries.
				if(url[0].contains("null")||url[1].contains("null")){
					drawBadDevice();
					return null;
				}
				
				MotionJPEGStream	stream = null;
				HttpParams httpRequestParameters = new BasicHttpParams();
				// The constants are in seconds and converted to milliseconds: video waits 30 s to
				// connect and 35 s per read, audio 10 s and 15 s.
				HttpConnectionParams.setConnectionTimeout(httpRequestParameters, httpVideoRequestTimeout*1000);
				HttpConnectionParams.setSoTimeout(httpRequestParameters, httpVideoSocketTimeout*1000);
				HttpConnectionParams.setSocketBufferSize(httpRequestParameters, socketBufSize);
		        
				HttpParams httpAudioRequestParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpAudioRequestParameters, httpAudioRequestTimeout*1000);
				HttpConnectionParams.setSoTimeout(httpAudioRequestParameters, httpAudioSocketTimeout*1000);
				HttpConnectionParams.setSocketBufferSize(httpAudioRequestParameters, socketBufSize);
		        
		       
		        
		        DefaultHttpClient httpVideoclient = new DefaultHttpClient(httpRequestParameters);
				DefaultHttpClient httpAudioclient = new DefaultHttpClient(httpAudioRequestParameters);
				HttpResponse res = null;

			    Log.d(TAG, "Connect model name="+modelName+", userName="+userName);

		        
		        try {
					URI videoUri = URI.create(url[0]);
					URI audioUri = URI.create(url[1]);
					httpVideoRequest = new HttpGet(videoUri);
					httpAudioRequest = new HttpGet(audioUri);
					
					// Credentials are scoped to each URI's host and port; getPort() is -1 when the
					// URI has no port, which AuthScope treats as any port.
					httpVideoclient.getCredentialsProvider().setCredentials(
							new AuthScope(videoUri.getHost(), videoUri.getPort()),
							new UsernamePasswordCredentials(userName, userPw));
					
					httpAudioclient.getCredentialsProvider().setCredentials(
							new AuthScope(audioUri.getHost(), audioUri.getPort()),
							new UsernamePasswordCredentials(userName, userPw));
					
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					drawBadDevice();
					return null;
				}
				
				// Only one view per multi-view page (remainder 1) starts the sequence timer,
				// matching the check inside sequenceMode.
				if(MjpegCameraView.multiView){
					if( (MjpegCameraMultiView.lastORIENTATION_LANDSCAPE ? cameraIndex%4 : cameraIndex%2) == 1){
						sequenceMode();
					}
				}else{ // single view
					sequenceMode();
				}
				
				Log.v(TAG, "1. Sending http request");
				Log.v(TAG, "url[0]="+url[0]+", url[1]"+url[1]);
				
				httpVideoclient.setParams(httpRequestParameters);
				
		        try {
		        	// A failure leaves res null and httpRequestStatus unchanged; the second
		        	// attempt adds a preemptive Basic Authorization header built from the same
		        	// credentials.
		        	res = httpVideoclient.execute(httpVideoRequest);
					httpRequestStatus = res.getStatusLine().getStatusCode();
		        } catch (Exception e) {
		        	Log.e(TAG,"httpVideoclient.execute(httpVideoRequest) Exception 1 ",e);
		        	System.gc();
		        }
		        
		        if(res == null){
		        	try {
			        	httpVideoRequest.addHeader(BasicScheme.authenticate(
							new UsernamePasswordCredentials(userName, userPw),
							"UTF-8", false));
			        	res = httpVideoclient.execute(httpVideoRequest);
						httpRequestStatus = res.getStatusLine().getStatusCode();
			        } catch (Exception e) {
			        	Log.e(TAG,"httpVideoclient.execute(httpVideoRequest) Exception 2 ",e);
			        	System.gc();
			        }
		           
		        }
		        
		        
		        Log.v(TAG, " video request status: "+httpRequestStatus);
		        
		        // Any status other than 200 ends setup with the bad-device state, unless the task
		        // was cancelled meanwhile.
		        if(!isCancelled()){
		        	if(httpRequestStatus != HttpStatus.SC_OK){
		        		drawBadDevice();
		    	        Log.v(TAG, "1. updateBadDeviceThumbnail");
		    	        updateBadDeviceThumbnail();
			        	return null;
			        }
		        }
		        
		        // disable audio of multi view thread
		        if(!(MjpegCameraView.multiView)){
		        	// Audio uses the same two-attempt approach on its own thread, so the video
		        	// stream below is returned without waiting for it.
		        	threadPlayAudio = new Thread(new Runnable(){
				        public void run() {
				        	 httpAudioclient.setParams(httpAudioRequestParameters);
			            	 try {
									audioRes = httpAudioclient.execute(httpAudioRequest);
									audioQueryStatus = audioRes.getStatusLine().getStatusCode();
									
									Log.v(TAG, "PlayAudio 1 audioQueryStatus="+audioQueryStatus);
								} catch (Exception e) {
									Log.e(TAG,"PlayAudio 1 Exception ",e);
									audioRes = null;
								}
			            	 Log.d(TAG, "PlayAudio audioRes "+audioRes);
				            if(audioRes == null ){
				            	try {
				            		httpAudioRequest.addHeader(BasicScheme.authenticate(
										new UsernamePasswordCredentials(userName, userPw),
										"UTF-8", false));
				            		audioRes = httpAudioclient.execute(httpAudioRequest);
				            		audioQueryStatus = audioRes.getStatusLine().getStatusCode();
				            		Log.v(TAG, "PlayAudio 2 audioQueryStatus="+audioQueryStatus);
								} catch (Exception e) {
									Log.e(TAG,"PlayAudio 2 Exception ",e);
								}
				            
				            }
				            // audioQueryStatus keeps its earlier value if both attempts throw;
				            // only a 200 with a response plays, and any other status disables
				            // audio in.
				            if ( audioQueryStatus == HttpStatus.SC_OK ){
				            	
				            	if (mjpegCameraView!=null && audioRes != null) {
				            		try{
				            			mjpegCameraView.playAudio(audioRes.getEntity().getContent());
				            		}catch(Exception e){
										Log.e(TAG,"PlayAudio Exception mjpegCameraView.playAudio()",e);
									}
				            		
				            	}
				            }
				            
				            if(audioQueryStatus != HttpStatus.SC_OK){
				            	
				            	if (mjpegCameraView!=null) {
				            		if (mjpegCameraView!=null) {
										if(mjpegCameraView.msgHandler != null)mjpegCameraView.msgHandler.sendEmptyMessage(MjpegCameraView.disableAudioIn);
									}
				            		
				            	}
				            }
				        }});
		        	threadPlayAudio.start();
		        }
		        
		        try {
		        	if(res!=null){
		        		// Wraps the response body; the connection stays open so MotionJPEGStream
		        		// can keep reading frames.
		        		stream = new MotionJPEGStream(res.getEntity().getContent());
		        		return stream;
		        	}else{
		        		return null;
		        	}
				} catch (Exception e1) {
					e1.printStackTrace();
					System.gc();
					drawBadDevice();
					updateBadDeviceThumbnail();
					return null;
				}

			}else{
				Log.v(TAG, "cancel asynctask in beginning of doInBackground");
				return null;
			}
	    }
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		Log.i(TAG, " onPreExecute");
    	}
    	@Override
    	protected void onPostExecute(MotionJPEGStream mjs) {

    		Log.i(TAG, " onPostExecute");
    		// Runs on the UI thread; a null stream is stored too, and startVideoStreaming then
    		// does nothing.
    		setMotionJPEGStream(mjs);
    		startVideoStreaming();
    		
			// Applies the saved aspect-ratio setting to mv; other values keep the current mode.
			switch (CameraSettings.videoAspectRatio) {
			case CameraSettings.videoStretchAR:
				mv.setDisplayMode(STRETCH_TO_FULLSCREEN);
				break;
			case CameraSettings.videoOriginalAR:
				mv.setDisplayMode(KEPP_RATIO);
				break;
			}
			mjpegCameraView.enableButton(true);
			
    	}
    	
    	@Override
		protected void onCancelled() {
    		Log.v(TAG, "onCancelled in asyncTask");
    		// Aborting unblocks any request in progress, and the fields are nulled so a later
    		// cancel does not abort them again.
    		if (httpVideoRequest != null) {
    			httpVideoRequest.abort();
    			httpVideoRequest = null;
    		} 
    		
    		if (httpAudioRequest != null) {
    			httpAudioRequest.abort();
    			httpAudioRequest = null;
    		} 
    		

			super.onCancelled();
		}
    }
    
    /**
	 * timer for onDouble Tap gesture lock
	 * @param time: the milliseconds to unlock gesture
	 */
	private void gestureLockTimer(int time){
		// A one-shot Timer waits the given milliseconds, then posts to a Handler that clears
		// doubleTapLock. The Handler is built along with the task on the calling gesture thread,
		// so the unlock runs on that thread's looper.
		final Timer disabledTimer = new Timer();
		disabledTimer.schedule(new TimerTask() {
			Handler handler = new Handler(new Handler.Callback() {
	            @Override
	            public boolean handleMessage(Message msg) {
	                switch (msg.what) {
	                case 1:
	                	if(doubleTapLock) doubleTapLock=false;
	                    break;
	                }
	                return true;
	            }
	        });
			public void run() {
	            handler.sendEmptyMessage(1);
	            disabledTimer.cancel(); // its thread ends with its one task
	        }
		}, time);
	}
	
	/**
	 * Core count read when the view is built; 1 or fewer selects the longer double-tap lock.
	 */
	int cpuCore = Utility.getCpuCores();
	
	/**
	 * Static so the last frame survives the activity being recreated after rotation.
	 */
	static Bitmap lastMjpegBitmap;
	
	static final int httpVideoRequestTimeout = 30;
	static final int httpVideoSocketTimeout = 35;
	
	static final int httpAudioRequestTimeout = 10;
	static final int httpAudioSocketTimeout = 15;
	
	/**
	 * Socket buffer size in bytes for both the video and audio clients.
	 */
	static final int 	socketBufSize 	= 8192; 
	private static final int shrinkedLength = 16;
	
	/**
	 * Loop condition of the sequence thread; stopSequenceMode clears it.
	 */
	static boolean threadSequenceRun = false;
	
	/**
	 * Set by the render thread for each stream frame and cleared by saveImage, so one frame is
	 * saved at most once.
	 */
	volatile boolean mFrameRefreshed = false;
	
	
}
