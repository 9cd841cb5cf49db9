/*
 * Shows live streams from the cameras checked in the database as a paged grid, with four tiles per
 * page in landscape and two in portrait. onCreate loads the checked camera list, remaps the
 * current page if the orientation changed since the last visit, and counts the pages. onStart then
 * resumes the tile streams and calls drawCameraMultiView, which starts each tile's stream with a
 * URL built from the camera's IP and its stored video and audio paths. Page position, page count
 * and last orientation live in static fields, so they survive when the activity restarts itself
 * through refreshMultiViewActivity. Handlers created in initHandler toggle the title bar, hide
 * progress bars, paint or clear tile backgrounds and restart the activity, while onStop aborts the
 * HTTP requests and onDestroy closes the streams.
 */
package com.mivarex.securview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivarex.securview.common.CameraInfoTable;
import com.mivarex.securview.common.DBHelper;

import java.util.ArrayList;

/**
 * An activity that function as multi-view
 */
public class MjpegCameraMultiView extends Activity {
	
	private static final String TAG = "MjpegCameraMultiView";
	
	/**
	 * whether showing function bar
	 */
	static boolean functionVisible = false;
	
	/**
	 * check if this is first time show multi-view
	 */
	static boolean isFirstTime = true;
	
	/**
	 * show how many page in multi-view
	 */
	static int multiViewPageNum = 0;
	
	/**
	 * current shown index in multi-view(first page is 1, second page is 2 and so on)
	 */
	static int curMultiViewIndex = 1;
	
	/**
	 * number of cameras on the last, not completely filled page in multi-view
	 */
	static int remainCameraNum;
	
	/**
	 * show last time is landscape mode or not?
	 */
	static boolean lastORIENTATION_LANDSCAPE;
	
	/**
	 * handle for function bar
	 */
    Handler functionBarHandler;
    
    /**
     * handle message
     */
    Handler msgHandler;
    
    /**
     * handle refresh activity
     */
    Handler refreshHandler;
    
    /**
     * handle for load default on background
     */
    Handler drawDefaultBGHandler;
    
    /**
     * handle for clearing the background of a view
     */
    Handler updateDisplayHandler;
    
    /**
     * message codes for the handlers
     */
    static final int enableDisableFunctionBar = 5;
    /**
     * Codes 5 to 9 are read by functionBarHandler, 10 to 12 by drawDefaultBGHandler and 30 by
     * refreshHandler; each handler dispatches on msg.what alone, so codes must stay distinct
     * within one handler.
     */
    static final int disableProgressBar1 = 6;
    static final int disableProgressBar2 = 7;
    static final int disableProgressBar3 = 8;
    static final int disableProgressBar4 = 9;
    static final int drawDefaultBG2 = 10;
    static final int drawDefaultBG3 = 11;
    static final int drawDefaultBG4 = 12;
    static final int drawCameraMultiView = 21;
    static final int refreshMultiView = 30;
    
    /**
     * context
     */
	Context ctx;
	
	/**
	 * DBHelper which function as database
	 */
	DBHelper dbHelper;
	
	/**
	 * thumbnail view of multi-screen
	 */
	ImageView imageThumbView;
	
	/**
	 * function bar and its menu buttons
	 */
	RelativeLayout menuBar;
	/**
	 * These buttons and menuBar are looked up in initMultiviewMenuBar, which runs from onStart, so
	 * they stay null until then; setButtonVisibility and functionBarHandler dereference them.
	 */
	ImageButton btnBack;
    ImageButton btnMenu;
    
    /**
     * multi-view thread for landscape mode
     */
    Thread landscapeMultiThread1;
    /**
     * fullPortraitMultiView reuses landscapeMultiThread1 and landscapeMultiThread2 for its two
     * tiles, so in portrait these fields hold the portrait threads; only the third and fourth are
     * landscape-only.
     */
    Thread landscapeMultiThread2;
	Thread landscapeMultiThread3;
	Thread landscapeMultiThread4;
    
    /**
     * progress bar for loading camera image
     */
	ProgressBar pB;
	/**
	 * pB to pB4 pair with mv to mv4 by position; functionBarHandler hides them on codes 6 to 9,
	 * and drawDefaultBGHandler hands pB2 to pB4 to the empty tiles.
	 */
	ProgressBar pB2;
	ProgressBar pB3;
	ProgressBar pB4;
    
    /**
     * camera views in multi-view
     */
	public MotionJPEGView mv,mv2,mv3,mv4;
	
	/**
	 * list to save each checked camera information
	 */
	ArrayList<CameraInfoTable> allCheckedcamInfoTabArray;
	
	/**
	 * android version API
	 */
    private int apiLevel = Build.VERSION.SDK_INT;
    
    /**
     * Set from the Intent returned to onActivityResult; it stays -1 until a result that carries
     * data arrives.
     */
    private int LAST_ACTION = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		ctx = this;
		dbHelper = DBHelper.getInstance(this);

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mjpegcameramultiview);
		
		/**
		 * initialize view and progress bars in multi-view
		 */
		initViewAndProgressBar();
		
		/**
		 * initialize all handlers in multi-view
		 */
		initHandler();
		
		/* set touch listeners and camera indexes of the views */
		setTouchListener(mv,mv2,mv3,mv4);
		
		// setTouchListener runs before this and before countMultiPageNum, so any page remapped for
		// an orientation change is clamped below to the pages that actually exist.
		allCheckedcamInfoTabArray = DBHelper.getCameraInfoTableArray(dbHelper, true);
        int allCheckedcamInfoTabArrayLength = allCheckedcamInfoTabArray.size();
        for (int i = 0; i < allCheckedcamInfoTabArrayLength; i++)
        {
			Log.d(TAG, " IP="+ allCheckedcamInfoTabArray.get(i).getCameraIP() +
					", id="+ allCheckedcamInfoTabArray.get(i).getID() +
					", userName="+ allCheckedcamInfoTabArray.get(i).getUserName() +
					", index="+ i);
        }
        
    	// The checked camera count is stored in MjpegCameraView's static field, which
    	// countMultiPageNum reads.
    	MjpegCameraView.connectedCameraNum = allCheckedcamInfoTabArray.size();
    	
    	// The segment here (4 in landscape, 2 in portrait) must match the per-page arithmetic in
    	// setTouchListener and drawCameraMultiView.
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		countMultiPageNum(4);
    	} else {	
    		countMultiPageNum(2);	
    	} 	

		Log.d(TAG, " multi toast");
    	// The toast shows the page as current over total, for example the page label followed by
    	// 2/3.
    	String page = getString(R.string.page);
    	Toast.makeText(ctx, page + " " + curMultiViewIndex + "/" + multiViewPageNum, Toast.LENGTH_SHORT).show();		
  
	}
	
    public String[] getAVURL(String cameraIp, int cameraIndex) {
    	String URL[] = new String[2];
        Log.d(TAG, "curCameraIndex="+ cameraIndex +", curCameraID="+ allCheckedcamInfoTabArray.get(cameraIndex).getID() + ", model name=" + allCheckedcamInfoTabArray.get(cameraIndex).getCameraModelName() + ", cameraIp=" + cameraIp +", userName="+ allCheckedcamInfoTabArray.get(cameraIndex).getUserName());
  		if (allCheckedcamInfoTabArray.get(cameraIndex).getCameraHttpUrl()!=null && !allCheckedcamInfoTabArray.get(cameraIndex).getCameraHttpUrl().equals("") && allCheckedcamInfoTabArray.get(cameraIndex).getCameraAudioWavUrl()!=null && !allCheckedcamInfoTabArray.get(cameraIndex).getCameraAudioWavUrl().equals("")) {
  			URL[0] = allCheckedcamInfoTabArray.get(cameraIndex).getCameraHttpUrl();
  			URL[1] = allCheckedcamInfoTabArray.get(cameraIndex).getCameraAudioWavUrl();
  		} else {
    		URL[0] = null;
    		URL[1] = null;		
  		}
  		return URL;
  	}	

	/**
     * initialize view and progress bar in multi-view
     */
    public void initViewAndProgressBar() {
    	pB = (ProgressBar) findViewById(R.id.cameraLoading);
		pB2 = (ProgressBar) findViewById(R.id.cameraLoading2);
		pB3 = (ProgressBar) findViewById(R.id.cameraLoading3);
		pB4 = (ProgressBar) findViewById(R.id.cameraLoading4);
		mv = (MotionJPEGView) findViewById(R.id.surfaceView);
    	mv2 = (MotionJPEGView) findViewById(R.id.surfaceView2);
    	mv3 = (MotionJPEGView) findViewById(R.id.surfaceView3);
    	mv4 = (MotionJPEGView) findViewById(R.id.surfaceView4);
    }
    
    /**
     * count multi-view page number
     * @param segment how many divide part in multi-view(4 in landscape and 2 in portrait)
     */
    public static void countMultiPageNum(int segment) {
    	// This is ceiling division of the camera count by segment. For example, 7 cameras in
    	// landscape give 7 / 4 = 1 with remainder 3, so 2 pages with 3 tiles on the last; 8
    	// cameras give 2 pages with remainder 0.
    	multiViewPageNum = MjpegCameraView.connectedCameraNum / segment;
    	remainCameraNum = MjpegCameraView.connectedCameraNum % segment;

    	if(remainCameraNum != 0) {
    		multiViewPageNum++;
    	}
    	
    	// Clamps the current page when fewer pages now exist, for example after rotating to
    	// landscape; with no cameras, both the page count and the index become 0.
    	if(curMultiViewIndex > multiViewPageNum) {
    		curMultiViewIndex =  multiViewPageNum;
    	}
    }
	
    /**
     * add touch listeners, disable zoom and pass the camera index to each view in multi-view
     */
    public void setTouchListener(MotionJPEGView mv, MotionJPEGView mv2, MotionJPEGView mv3, MotionJPEGView mv4) {
		// Each view registers itself as its own touch listener, and zoom is turned off for every
		// tile.
		mv.addTouchListener(mv);
		mv2.addTouchListener(mv2);
		mv3.addTouchListener(mv3);
		mv4.addTouchListener(mv4);
		
		mv.setZoomEnable(false);
		mv2.setZoomEnable(false);
		mv3.setZoomEnable(false);
		mv4.setZoomEnable(false);
		
		// Skipped on the first entry, since there is no earlier orientation to convert from.
		if(!isFirstTime) {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		if(!lastORIENTATION_LANDSCAPE) {
        			// Portrait page p holds cameras 2p-1 and 2p, which lie on landscape page
        			// ceil(p/2): page 3 (cameras 5 and 6) and page 4 (cameras 7 and 8) both map to
        			// landscape page 2 (cameras 5 to 8).
        			if((curMultiViewIndex % 2) == 1) {
        				curMultiViewIndex = (curMultiViewIndex / 2) + 1;
        			} else {
        				curMultiViewIndex = curMultiViewIndex / 2;
        			}
        		}
			} else {
    			if(lastORIENTATION_LANDSCAPE) {
    				// Landscape page q starts with camera 4q-3, the first camera of portrait page
    				// 2q-1, so page 2 maps to page 3.
    				curMultiViewIndex = curMultiViewIndex * 2 - 1;
    			}
    		}
		}
		
    	int cameraIndex;
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
    		// cameraIndex is the 0-based list position of the page's first camera; for example,
    		// landscape page 2 gives 4.
    		cameraIndex = (curMultiViewIndex - 1) * 4;
    		// Records the orientation so that the next entry knows whether a remap is needed.
    		lastORIENTATION_LANDSCAPE = true;
    	} else {	
    		cameraIndex = (curMultiViewIndex - 1) * 2;
    		lastORIENTATION_LANDSCAPE = false;
    	}
    	isFirstTime = false;
    	 
    	// Tiles receive 1-based camera numbers, for example 5 to 8 on landscape page 2; all four
    	// tiles get numbers whatever the orientation or camera count.
    	mv.passMultiViewParm(this, (cameraIndex + 1) );
    	mv2.passMultiViewParm(this, (cameraIndex + 2) );
    	mv3.passMultiViewParm(this, (cameraIndex + 3) );
		mv4.passMultiViewParm(this, (cameraIndex + 4) );
    }
    
	/**
	 * Launches a fresh instance of this activity and finishes the current one; the static page
	 * state carries over, so the new instance redraws the same page.
	 */
	private void refreshMultiViewActivity() {
    	Intent intent = new Intent();
    	intent.setClass(this, MjpegCameraMultiView.class);
    	startActivity(intent); 
    	finish();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		Log.i(TAG, "onStart");
		
		// Resumes streaming on the tiles in use before drawCameraMultiView starts the page's
		// streams; this is where streams return after onStop aborted them.
		resumeVideoStream();
		
		/* first time entry "MjpegCameraMultiView" or re-entry from landscape to portrait or portrait to landscape */
		drawCameraMultiView();
		
		/* re-entry from landscape to portrait or portrait to landscape */		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mv.setVisibility(View.VISIBLE);
			mv2.setVisibility(View.VISIBLE);
			mv3.setVisibility(View.VISIBLE);
			mv4.setVisibility(View.VISIBLE); 
		} else {
			// In portrait only mv and mv2 are made visible; mv3 and mv4 keep whatever visibility
			// the layout gives them.
			mv.setVisibility(View.VISIBLE);
			mv2.setVisibility(View.VISIBLE);
		}
		
		// Sequence running in the tiles follows CameraSettings.sequenceMode each time the screen
		// starts; onPause clears it again.
		if(CameraSettings.sequenceMode != 0) {
			MotionJPEGView.threadSequenceRun = true;
		} else {
			MotionJPEGView.threadSequenceRun = false;
		}	
		/* initialize menu function menu bar in multi-view */
		initMultiviewMenuBar();	
    }
    
    private void resumeVideoStream() {
		// Portrait drives mv and mv2, landscape drives all four; the array order matches the tile
		// positions.
		int viewCounter = 2;
		MotionJPEGView[] motionJPEGView = {mv, mv2, mv3, mv4};
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
    		viewCounter = 4;
		}

		for (int i = 0; i < viewCounter; i++) {
			motionJPEGView[i].resumeVideoStreaming();
		}
    }
    
    /**
     * initialize menu function menu bar in multi-view
     */
    public void initMultiviewMenuBar() {
		// Runs from onStart, so the bar fields are set only after the first onStart. The bar
		// starts hidden here, and onResume then restores the saved functionVisible state.
		menuBar = (RelativeLayout) findViewById(R.id.cameraViewTitleBar);
		btnBack = (ImageButton) findViewById(R.id.menuBack);
	    btnMenu = (ImageButton) findViewById(R.id.cameraMenu);	
	    
	    setButtonVisibility(false);
    }
    
    /**
     * initialize all handlers in multi-view
     */
    public void initHandler()
    {
      // Paints the connection-failed image on one tile. msg.what is treated as the 1-based camera
      // number used by passMultiViewParm, and its remainder picks the tile: in landscape, camera 6
      // gives 6 % 4 = 2, so mv2, and multiples of 4 go to mv4. In portrait, odd numbers go to mv
      // and even numbers to mv2.
      msgHandler = new Handler(new Handler.Callback()
      {
        public boolean handleMessage(Message msg)
        {
          Log.d(TAG, " msg.what=" + msg.what);
          
          Bitmap bitmap = null;
          try
          {
        	  // If decoding runs out of memory, the error is caught, bitmap stays null and no
        	  // background is painted for this message.
        	  bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.connectionfailed);
          } catch (OutOfMemoryError e) {
        	  e.printStackTrace();
        	  System.gc();
          }  
          
					int destWidthHeight = 0;
	        		// Picks a square target size in pixels by screen density bucket; for example,
	        		// a 320 dpi screen gets 500, and below 120 dpi the size stays 0.
	        		int SCREEN_DPI = Utility.getSCREEN_DPI();
					if(SCREEN_DPI >= 480) {
						destWidthHeight = 1000;
					} else if(320 <= SCREEN_DPI && SCREEN_DPI < 480) {
						destWidthHeight = 500;
					} else if(240 <= SCREEN_DPI && SCREEN_DPI < 320) {
						destWidthHeight = 300;
					} else if(160 <= SCREEN_DPI && SCREEN_DPI < 240) {
						destWidthHeight = 200;
					} else if(120 <= SCREEN_DPI && SCREEN_DPI < 160) {
						destWidthHeight = 100;
					}
          
          if (bitmap != null) {
              // Scaled without filtering; a centred BitmapDrawable draws the image at its own size
              // in the middle of the tile instead of filling it.
              bitmap = Bitmap.createScaledBitmap(bitmap, destWidthHeight, destWidthHeight, false);	 				 
              BitmapDrawable drawableBitmap = new BitmapDrawable(null, bitmap);
              drawableBitmap.setGravity(Gravity.CENTER);
        	 	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        			switch(msg.what % 4) {
        			case 0:
        				mv4.setBackground(drawableBitmap);
        				break;
        			case 1:
        				mv.setBackground(drawableBitmap);
        				break;
        			case 2:
        				mv2.setBackground(drawableBitmap);
        				break;
        			case 3:
        				mv3.setBackground(drawableBitmap);
        				break;
        			}
        		} else {
        			switch(msg.what % 2) {
        			case 0:
        				mv2.setBackground(drawableBitmap);
        				break;
        			case 1:
        				mv.setBackground(drawableBitmap);
        				break;
        			}
        		}
	        }
	         return true;
        }
      });
      
    	// Code 5 flips the shared functionVisible flag and applies it, so each message toggles the
    	// title bar and resets the back icon; codes 6 to 9 hide pB to pB4.
    	functionBarHandler = new Handler(new Handler.Callback() {
    		public boolean handleMessage(Message msg) {	
    			if(msg.what == enableDisableFunctionBar) {
    				btnBack.setImageResource(R.drawable.back);
    				functionVisible = !functionVisible;
    				setButtonVisibility(functionVisible);
    			} else if(msg.what == disableProgressBar1) {
					setPBVisibility(pB, false);
	      	  	} else if(msg.what == disableProgressBar2) {
					setPBVisibility(pB2, false);
				} else if(msg.what == disableProgressBar3) {
					setPBVisibility(pB3, false);
				} else if(msg.what == disableProgressBar4) {
					setPBVisibility(pB4, false);
				}
    			return true;
    		}
    	});
    	
    	// Removes a tile's background, undoing what msgHandler painted, with the same
    	// camera-number-to-tile remainder mapping.
    	updateDisplayHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {     
          if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch(msg.what % 4) {
              case 0:
                mv4.setBackground(null);
                break;
              case 1:
                mv.setBackground(null);
                break;
              case 2:
                mv2.setBackground(null);
                break;
              case 3:
                mv3.setBackground(null);
                break;
            }
          } else {
            switch(msg.what % 2) {
              case 0:
                mv2.setBackground(null);
                break;
              case 1:
                mv.setBackground(null);
                break;
            }
          }
          return true;
        }
      });
      
    	// Fills tiles that have no camera on the last page: multiViewThread gets no URLs, no name
    	// and camera number 0, together with that tile's progress bar, whereas real cameras are
    	// started with a null progress bar.
    	drawDefaultBGHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
          switch(msg.what) {
            case drawDefaultBG2:
              mv2.multiViewThread(null, null, mv2, MjpegCameraMultiView.this, null, 0, pB2);
              break;
            case drawDefaultBG3:
              mv3.multiViewThread(null, null, mv3, MjpegCameraMultiView.this, null, 0, pB3);
              break;
            case drawDefaultBG4:
              mv4.multiViewThread(null, null, mv4, MjpegCameraMultiView.this, null, 0, pB4);
              break;
          }
          return true;
        }
      });
      
    	// Restarts the activity on code 30 and ignores other codes.
    	refreshHandler = new Handler(new Handler.Callback() {
      	public boolean handleMessage(Message msg) {
    	    switch(msg.what) {
              case refreshMultiView:
                refreshMultiViewActivity();
                break;
    	    }
    	    return true;
      	}
    	});
    }
  
    /**
     * Does nothing for a null bar; hiding uses INVISIBLE, so the bar keeps its layout space.
     */
    public static void setPBVisibility(ProgressBar pb, boolean visible) {
		if(pb != null) {
			if(visible) {
				pb.setVisibility(View.VISIBLE);
			} else {
				pb.setVisibility(View.INVISIBLE);
			}
		}
    }
        
    /**
	 * Draw camera in multi-view
	 * 
	 * First time entry "MjpegCameraMultiView" or re-entry from landscape to portrait or portrait to landscape
	 */
    public void drawCameraMultiView()
	{
    	// Full pages start all tiles through fullLandscapeMultiView or fullPortraitMultiView. A
    	// partial last page starts only remainCameraNum tiles and sends default-background
    	// messages for the rest.
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		
    		/* camera index in list */
        	int cameraIndex = (curMultiViewIndex - 1) * 4;
        	Log.d(TAG, "multiview cameraIndex=" + cameraIndex);
        	
	        // Every page before the last is full by the ceiling division in countMultiPageNum; the
	        // last page is full only when the remainder is 0.
	        if(curMultiViewIndex != multiViewPageNum) {
	        	fullLandscapeMultiView(cameraIndex);
	        } else {
	        	if(remainCameraNum == 0) {
	        		fullLandscapeMultiView(cameraIndex);
	        	} else {
	        		// The cases have no break until case 1. Remainder 3 starts mv3, then mv2, then
	        		// mv; remainder 2 starts mv2 and mv; remainder 1 starts only mv. These calls
	        		// run on the calling thread, unlike the full-page path, which starts new
	        		// threads.
	        		switch(remainCameraNum) {
	        		case 3:
						String[] avURLArray = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraIP(),(cameraIndex + 2));
						mv3.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraIP()+avURLArray[0],"http://" + allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraIP()+avURLArray[1], mv3, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraName(), (cameraIndex + 3), null);
	        		case 2:
						String[] avURLArray2 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP(),(cameraIndex + 1));
						mv2.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP()+avURLArray2[0],"http://" + allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP()+avURLArray2[1], mv2, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraName(), (cameraIndex + 2), null);
	        		case 1:
						String[] avURLArray3 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP(),(cameraIndex));
						mv.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray3[0],"http://" + allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray3[1], mv, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex).getCameraName(), (cameraIndex + 1), null);
	        			break;
	        		}	
        			/* draw the default background on the unused views */
        			if(drawDefaultBGHandler != null) {
        				// This switch also falls through to cover the empty tiles: remainder 1
        				// sends codes for mv2, mv3 and mv4, 2 for mv3 and mv4, and 3 only for mv4.
        				// Because these are queued messages, the default tiles are drawn when the
        				// handler's looper processes them.
        				switch(remainCameraNum) {
        				case 1:
        					drawDefaultBGHandler.sendEmptyMessage(drawDefaultBG2);
        				case 2:
        					drawDefaultBGHandler.sendEmptyMessage(drawDefaultBG3);
        				case 3:
        					drawDefaultBGHandler.sendEmptyMessage(drawDefaultBG4);
        					break;
        				}	
        			}
	        	}
	        }
    	} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	// With two tiles per page, a partial last page always has remainder 1. For example, 5
        	// cameras give page 3, with camera 5 on mv and a default background on mv2.
        	int cameraIndex = (curMultiViewIndex - 1) * 2;
        	Log.d(TAG, "multiview cameraIndex=" + cameraIndex +", multiViewPageNum=" + multiViewPageNum +", connected=" + MjpegCameraView.connectedCameraNum + ", curMultiViewIndex=" + curMultiViewIndex);

            if(curMultiViewIndex != multiViewPageNum) {
            	fullPortraitMultiView(cameraIndex);
            } else {
            	if(remainCameraNum == 0) {
            		fullPortraitMultiView(cameraIndex);
            	} else {

					String[] avURLArray = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP(),(cameraIndex));
					// mv and mv2 are looked up again by the same ids, which return the views
					// already found in initViewAndProgressBar.
					mv = (MotionJPEGView) findViewById(R.id.surfaceView);
					mv.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray[0], "http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray[1], mv, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex).getCameraName(), (cameraIndex + 1), null );
					mv2 = (MotionJPEGView) findViewById(R.id.surfaceView2);
	        		if(drawDefaultBGHandler != null) {
	        			drawDefaultBGHandler.sendEmptyMessage(drawDefaultBG2);
	        		}	  	
            	}
            }
    	}
	}

	/**
	 * Starts one thread per tile for list positions cameraIndex to cameraIndex+3; each builds its
	 * URL pair and hands the tile its 1-based camera number. The four threads run with no ordering
	 * between them. Four cameras must exist from cameraIndex, which drawCameraMultiView ensures by
	 * calling this only for full pages.
	 */
	public void fullLandscapeMultiView(final int cameraIndex) {
		mv = (MotionJPEGView) findViewById(R.id.surfaceView);
		landscapeMultiThread1 = new Thread(new Runnable() {
			public void run() {
				String[] avURLArray1 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP(),(cameraIndex));
				mv.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray1[0],"http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray1[1], mv, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex).getCameraName(), (cameraIndex + 1), null);
			}
		}); 
		landscapeMultiThread1.start();
		
		mv2 = (MotionJPEGView) findViewById(R.id.surfaceView2);
		landscapeMultiThread2 = new Thread(new Runnable() {
			public void run() {
				String[] avURLArray2 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP(),(cameraIndex + 1));
				mv2.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP()+avURLArray2[0],"http://"+allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP()+avURLArray2[1], mv2, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraName(), (cameraIndex + 2), null);
			}
		});
		landscapeMultiThread2.start();
		
		mv3 = (MotionJPEGView) findViewById(R.id.surfaceView3);
		landscapeMultiThread3 = new Thread(new Runnable() {
			public void run() {
				String[] avURLArray3 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraIP(),(cameraIndex + 2));
				mv3.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraIP()+avURLArray3[0],"http://"+allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraIP()+avURLArray3[1], mv3, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex + 2).getCameraName(), (cameraIndex + 3), null);
			}
		});
		landscapeMultiThread3.start();
		
		mv4 = (MotionJPEGView) findViewById(R.id.surfaceView4);
		landscapeMultiThread4 = new Thread(new Runnable() {
			public void run() {
				String[] avURLArray4 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex + 3).getCameraIP(),(cameraIndex + 3));
				mv4.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex + 3).getCameraIP()+avURLArray4[0],"http://"+allCheckedcamInfoTabArray.get(cameraIndex + 3).getCameraIP()+avURLArray4[1], mv4, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex + 3).getCameraName(), (cameraIndex + 4), null);
			}
		});
		landscapeMultiThread4.start();
	}

	/**
	 * Portrait counterpart for two tiles, reusing the first two thread fields. The first URL pair
	 * is fetched on the calling thread before its thread starts; the second is fetched inside its
	 * own thread.
	 */
	public void fullPortraitMultiView(final int cameraIndex) {
		String[] avURLArray1 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP(), (cameraIndex));
		mv = (MotionJPEGView) findViewById(R.id.surfaceView);
		landscapeMultiThread1 = new Thread(new Runnable() {
			public void run() {
				mv.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray1[0], "http://"+allCheckedcamInfoTabArray.get(cameraIndex).getCameraIP()+avURLArray1[1], mv, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex).getCameraName(), (cameraIndex + 1), null);
			}
		}); 
		landscapeMultiThread1.start();
		
		mv2 = (MotionJPEGView) findViewById(R.id.surfaceView2);
		landscapeMultiThread2 = new Thread(new Runnable() {
			public void run() {
				String[] avURLArray2 = getAVURL(allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP(),(cameraIndex + 1));
				mv2.multiViewThread("http://"+allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP()+avURLArray2[0], "http://"+allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraIP()+avURLArray2[1], mv2, MjpegCameraMultiView.this, allCheckedcamInfoTabArray.get(cameraIndex + 1).getCameraName(), (cameraIndex + 2), null);
			}
		}); 
		landscapeMultiThread2.start();	
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		
		// Stops sequence running whenever the screen leaves the foreground; onStart sets it again
		// from CameraSettings.sequenceMode.
		MotionJPEGView.threadSequenceRun = false;

	    /* unregister receiver */
	    Utility.unregisterReceiver(this);
	    
	    /* unregister ScreenOffReceiver */
		if (apiLevel < Build.VERSION_CODES.HONEYCOMB) {
		    // The screen-off receiver is used only below API 11, matching its registration in
		    // onResume.
		    Utility.unregisterScreenOffReceiver(this);
		}
	}

	@Override
	protected void onStop() {
		    super.onStop();
		    Log.i(TAG, "onStop");
		
		/* the video goes on while the screen is only paused, as onStart starts it again */
		abortHttpRequest();
		cancelAsyncTask();

  }
	
	@Override
	protected void onDestroy() {
		    super.onDestroy();
		    Log.i(TAG, "onDestroy");
  		// Closes every tile's stream, not only the ones visible in the current orientation; views
  		// not yet found are skipped.
  		MotionJPEGView[] mViews = {mv, mv2, mv3, mv4};
		for(MotionJPEGView mView : mViews) {	
			if (mView != null)
			mView.closeMotionJPEGStream();
		}
		
		// Static camera-view state is reset only when Utility.checkNetworkStatus returns false.
		if(!Utility.checkNetworkStatus(ctx, false, MjpegCameraMultiView.this, false)) {
		  Utility.resetCameraViewStaticVariable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the title bar to the shared functionVisible state; this depends on onStart
		// having set the bar fields first.
		setButtonVisibility(functionVisible);
		Log.i(TAG, "onResume");
		
		Log.v(TAG," SCREEN_DPI="+ Utility.getSCREEN_DPI());
		
		/* refresh the activity after the screen was turned off in API < 11 */
		if (apiLevel < Build.VERSION_CODES.HONEYCOMB) {
			// Below API 11, a set Action.ACTION_SCREEN_OFF flag makes the activity restart itself;
			// the flag is cleared first so the new instance does not restart again.
			if (Action.ACTION_SCREEN_OFF) {
				Action.ACTION_SCREEN_OFF = false;
				refreshMultiViewActivity();
			}	
		}
		
		/* register receiver */
		Utility.registerReceiver(this);
		
		/* register ScreenOffReceiver */
		if (apiLevel < Build.VERSION_CODES.HONEYCOMB) {
		    Utility.registerScreenOffReceiver(this);
		}
  }
	
	public void abortHttpRequest() {
		// Aborts and clears the video and audio requests on all four tiles, whatever the
		// orientation, so streaming has to be started again in onStart.
		MotionJPEGView[] mViews = {mv, mv2, mv3, mv4};
		for(MotionJPEGView mView : mViews) {	
			if(mView.httpVideoRequest != null) {
				mView.httpVideoRequest.abort();
				mView.httpVideoRequest = null;
			}
			if(mView.httpAudioRequest != null) {
				mView.httpAudioRequest.abort();
				mView.httpAudioRequest = null;
			}
		}
	}
	
	/**
	 * cancel multi-view task and reset thread to null
	 */
    public void cancelAsyncTask() {
		// Cancels each tile's doMultiViewThread with true as the argument and drops the reference;
		// tiles with no task are skipped.
		MotionJPEGView[] mViews = {mv, mv2, mv3, mv4};
		for(MotionJPEGView mView : mViews) {
			if (mView.doMultiViewThread!=null) {
				Log.v(TAG, "send cancel signal in multiview");
				mView.doMultiViewThread.cancel(true);    
				mView.doMultiViewThread = null;
			}
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        
		super.onActivityResult(requestCode, resultCode, data);

	    // A returned Intent carries LAST_ACTION, and the value 80 triggers a network check with
	    // the last argument true. Without data, request code 1, which both menu entries use,
	    // restarts the activity so the page is rebuilt.
	    if(data != null) {
			LAST_ACTION = data.getExtras().getInt("LAST_ACTION");
		    Log.d(TAG, "MjpegCameraMultiView LAST_ACTION=" + LAST_ACTION);
		    
		    if(LAST_ACTION == 80) {
				Utility.checkNetworkStatus(ctx, false, MjpegCameraMultiView.this, true);
		    }	
    	} else {
    		if(requestCode == 1) {
    	   	    refreshMultiViewActivity();
    		}
    	}
	}	
	
	/**
	 * set title bar background and menu button visibility
	 * @param visible 
	 */
	public void setButtonVisibility(boolean visible) {
		// When visible, the bar gets a dark grey background; when hidden, it turns transparent and
		// the buttons become INVISIBLE, keeping their layout space.
		int visibility;
		int menuBarColor;
		if(visible) {
			visibility = View.VISIBLE;
			menuBarColor = R.color.title_bar_dark_grey;
		} else {
			visibility = View.INVISIBLE;
			menuBarColor = android.R.color.transparent;
		}
	
		btnBack.setVisibility(visibility);
    	btnMenu.setVisibility(visibility);
    	menuBar.setBackgroundColor(getResources().getColor(menuBarColor));
	}
	
	/**
	 * enter by "Back" button click
	 * @param view
	 */
    public void onBackClick(View view) {
    	cameraBackKeyClick();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;

        // Only the first back key event leaves the screen; repeats from a held key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
        	cameraBackKeyClick();
            processed = true;
        }
        else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }
    
    /**
     * leave multi-view and finish the activity
     */
    public void cameraBackKeyClick() {
    	// Sets MjpegCameraView's static flags before finishing: multi-view off, first-time preview
    	// on, and back pressed.
    	MjpegCameraView.multiView = false;
    	MjpegCameraView.firstTimeCreateCameraPreview = true;
    	MjpegCameraView.backPress = true;
        finish();
    }

	/**
	 * enter by "Menu" button click
	 * @param view
	 */
    public void onMenuClick(View view) {
    	
    	String settingString = ctx.getString(R.string.menu_settings);
		String aboutString = ctx.getString(R.string.title_activity_about);
		final CharSequence[] cameraMenuArray = {settingString, aboutString};

		// Position 0 opens CameraSettings and position 1 opens About, both with request code 1, so
		// onActivityResult treats them alike.
		Builder builder = Utility.getAlertDialogBuilder(ctx);

        builder.setItems(cameraMenuArray,
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int pos) {
            	switch(pos) {
            		case 0:
                	    Intent intentSetting = new Intent(ctx, CameraSettings.class);
                	    startActivityForResult(intentSetting, 1); 
                	    break;
            		
                	case 1:
                		Intent intentAbout = new Intent(ctx, About.class);
                		startActivityForResult(intentAbout, 1);
                		break;
            	}
            }
        });
        
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);    
        dialog.show();    
        // Window attributes are changed after show(), placing the dialog at the top right just
        // below the title bar.
        Window window = dialog.getWindow();    
        
        android.view.WindowManager.LayoutParams wlp = new android.view.WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());    
        wlp.gravity = Gravity.TOP | Gravity.RIGHT;     
        
    	int SCREEN_DPI = Utility.getSCREEN_DPI();

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.cameraViewTitleBar);   	  
      	// Height of the title bar in pixels; getHeight returns 0 if the bar has not been laid out
      	// yet.
      	int functionBarHeight = relativeLayout.getHeight();
      	wlp.x = 0;     
        wlp.y = functionBarHeight;
        
        // Fixed pixel sizes by density bucket; below 240 dpi the dialog keeps its default size but
        // still sits below the bar.
        if(SCREEN_DPI >= 480) {
			wlp.width = 400;	
			wlp.height = 350;	
			wlp.y = functionBarHeight;
		} else if(320 <= SCREEN_DPI && SCREEN_DPI < 480) {
			wlp.width = 300;
			wlp.height = 300;	
			wlp.y = functionBarHeight;
		}  else if(240 <= SCREEN_DPI && SCREEN_DPI < 320) {
			wlp.width = 250;
			wlp.height = 300;
			wlp.y = functionBarHeight;
		}     
       
        // Dims the screen behind the dialog only slightly.
        wlp.dimAmount = 0.1f;
        window.setAttributes(wlp);   	
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);  
		// Acts only while MjpegCameraView.multiView is set. On turning to landscape, the page is
		// converted as ceil(2i/4): portrait page 3 gives 6 / 4 = 1 with remainder 2, so page 2.
		// Only mv's display mode changes here: stretched in landscape and KEPP_RATIO in portrait.
		if(MjpegCameraView.multiView) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
				curMultiViewIndex = ((curMultiViewIndex * 2 % 4) > 0) ? (((curMultiViewIndex * 2) / 4) + 1) : ((curMultiViewIndex * 2) / 4);
				Log.v(TAG, " screen landscape, curMultiViewIndex="+curMultiViewIndex);
				mv.setDisplayMode(MotionJPEGView.STRETCH_TO_FULLSCREEN); 
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.v(TAG," screen portrait");  
				mv.setDisplayMode(MotionJPEGView.KEPP_RATIO);     
			} 
		}
	}

}
