/*
 * Records a session by saving frames from mvOri in a loop on a background thread until
 * stopRecording runs, either called directly or posted by a Timer after videoRecordingTimeLimit.
 * With PAY_VERSION set, frames go into a tmp- folder as gap-free numbered JPEGs, and an
 * AudioRecorder is started with a path in that folder. On stop, a shell script is written that
 * runs a bundled ffmpeg to build a .3gp, moves it into albumDir and deletes the temporary files;
 * another thread then runs the script line by line. Otherwise, frames are saved with timestamped
 * names only when FREE_VERSION_Seq_Snapshots is true. setActivity, setMvOri and setPAY_VERSION
 * must be called before startRecording.
 */
package com.mivarex.securview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorder {

	private static final String TAG = "VideoRecording";
	
	private Activity activity;
	private Context context;
	private boolean PAY_VERSION = false;
	/**
	 * Delay in milliseconds before the timer stops recording; set only by setPAY_VERSION, so it
	 * stays 0 until then and the timer would fire at once.
	 */
	private int videoRecordingTimeLimit;
	
	private int videoRecordingTimeLimit_PayVer = 60000; // 60 sec
	private int videoRecordingTimeLimit_FreeVer = 60000; // 60 sec
	/**
	 * Volatile because stopRecording clears it on another thread while the recording thread's loop
	 * keeps reading it.
	 */
	private volatile boolean bVideoRecording = false;
	private Thread videoRecordingThread = null;
	Timer videoRecordingTimer; 
	String currentDateTime1;
    String currentDateTime2;
    File videoRecordingDir;
    /**
     * Highest frame index reached in the current recording; generateTranscodingScript divides it
     * by the elapsed time to get the frame rate.
     */
    private int imagesCount;	
    NumberFormat imgCountFormatter = new DecimalFormat("00000");
    private Date videoRecordingStartTime;
    private Date videoRecordingStopTime;
	
    private int sampleRate;
    String appDataDirPath;
	String ffmpegPath;
	public MotionJPEGView mvOri;
	private AudioRecorder audioInRecorder;
	
	private boolean FREE_VERSION_Seq_Snapshots = false;
	/**
	 * Minimum gap in milliseconds between two free-version snapshots, so 1000 allows at most about
	 * one per second.
	 */
	private int maxSnapshotsPerSecond = 1000; // unit: msec
	
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf1_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss");
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf2_yyyyMMdd_HHmmss_SSS = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
	
	/**
	 * Resolved when the object is built; the constructor creates the folder if it is missing.
	 */
	File albumDir = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/MivaRexVIEW");
	
	
	
    public void setActivity(Activity act) {
        activity = act;
        context = act;
    }
	
  public void setPAY_VERSION(boolean pAY_VERSION) {
		PAY_VERSION = pAY_VERSION;
		videoRecordingTimeLimit = (PAY_VERSION)? videoRecordingTimeLimit_PayVer : videoRecordingTimeLimit_FreeVer;
	}

  public void setMvOri(MotionJPEGView mvOri) {
		this.mvOri = mvOri;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	public AudioRecorder getAudioInRecorder() {
		return audioInRecorder;
	}

	public VideoRecorder() {
		if (!albumDir.exists()) {
			albumDir.mkdirs();
		}
	}
	
	public void startRecording() {
		Log.i(TAG, "start Video recording ");
		
		bVideoRecording = true;
		
    	// One-second timestamp that names the temp folder, the audio file, the .3gp and the
    	// script, so two recordings started within the same second would share these names.
    	currentDateTime1 = sdf1_yyyyMMdd_HHmmss.format(new Date());
    	
    	
    	if (PAY_VERSION)    // PayVersion
		{ 
    		videoRecordingDir = new File(albumDir.toString() + "/tmp-" + currentDateTime1);  
		} else {	// FreeVersion
			if (FREE_VERSION_Seq_Snapshots) {
				videoRecordingDir = new File(albumDir.toString() + "/" + currentDateTime1);
			}
		}
    	
    	if (videoRecordingDir != null) // no folder when the free version records nothing
    		videoRecordingDir.mkdirs();
    	
    	Log.d(TAG, "videoRecordingDir " + videoRecordingDir);
    	
    	// Copies the ffmpeg binary into the app data folder on the first run only; later calls
    	// just return the existing path.
    	ffmpegPath = generateFFMPEG();
    	
    	videoRecordingThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					videoRecordingStartTime = new Date();

					imagesCount = 0;
					Date snapshotTime1 = new Date(0);
					Date snapshotTime2;
					boolean bmpSaved = true;
					
					while (bVideoRecording) {
						if (PAY_VERSION) {  // PayVersion
							// advance the index only after the previous frame was written
							if (bmpSaved)
								imagesCount++;
							// Pads the index to five digits, for example 7 becomes "00007", to
							// match the img_%05d.jpg input pattern given to ffmpeg; numbering
							// starts at 1.
							String formatterIndex = imgCountFormatter.format(imagesCount);
							String imgName =  "img_" + formatterIndex + ".jpg";
							// When saving fails, the next pass reuses the same index, so ffmpeg's
							// image2 input finds no missing number in the sequence.
							bmpSaved = mvOri.saveImage(videoRecordingDir.toString(), imgName, "image/jpeg", false);
						
						} else {	// FreeVersion
							if (FREE_VERSION_Seq_Snapshots) {
								
								snapshotTime2 = new Date();
								// snapshotTime1 starts at the epoch, so the first pass always
								// saves; after that, a frame is saved only once more than
								// maxSnapshotsPerSecond ms have passed.
								if (snapshotTime2.getTime() - snapshotTime1.getTime() > maxSnapshotsPerSecond) { 
									String imgName =  "img_" +sdf2_yyyyMMdd_HHmmss_SSS.format(snapshotTime2) +  ".jpg";
									
									mvOri.saveImage(videoRecordingDir.toString(), imgName, "image/jpeg", true);
					
									snapshotTime1 = snapshotTime2;
								}
							}
						}
					}
					
					
				} catch (IllegalStateException e) {
					Log.d(TAG, "ffmpeg - saveRecordingImage error");
					
					e.printStackTrace();
				}
				
				
				
			}
		});
    	
    		
    	
    	videoRecordingThread.start();
    	
    	videoRecordingTimer = new Timer();    	

		// The Handler is built in the task's field initializer, so it binds to the looper of the
		// thread calling startRecording, and stopRecording runs there instead of on the Timer
		// thread.
		videoRecordingTimer.schedule(new TimerTask() {
			Handler handler = new Handler(new Handler.Callback(){

				@Override
				public boolean handleMessage(Message msg) {
					switch(msg.what) {
					case 1:
						// Skips the stop if recording was already stopped by hand before the
						// limit.
						if (bVideoRecording) {
							Log.d(TAG, "time's up - stop Video recording");
							stopRecording();
						}
						
						break;			
						
					}
					return true;
				}
				
			});
			
			
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
				
			}
		}, videoRecordingTimeLimit);
		
		
		if (PAY_VERSION) {
			// The sample rate is set statically before the recorder is constructed; the path has
			// no extension, yet the script later expects the audio at the same stem plus ".wav".
			AudioRecorder.setRECORDER_SAMPLERATE(sampleRate);		
			audioInRecorder = new AudioRecorder();
			audioInRecorder.startAudioInRecording(videoRecordingDir.toString() + "/" + currentDateTime1);	
		}
					
		mvOri.showRec = true;
		mvOri.setEnabled(false);
		// stopRecording undoes this by requesting SCREEN_ORIENTATION_SENSOR.
		Utility.lockRotation(activity);
		
	}
	
	public void stopRecording() {
		Log.i(TAG, "stop Video recording");
		// The recording loop exits after its current saveImage call returns.
		bVideoRecording = false;
		MjpegCameraView.bVideoRecording = false;
		Log.w(TAG, "mvOri " + mvOri);
		mvOri.showRec = false;
		mvOri.setEnabled(true);
		// Cancelling keeps the time-limit message from firing after a manual stop.
		videoRecordingTimer.cancel();
		// Must be set before generateTranscodingScript, which uses it to compute the frame rate.
		videoRecordingStopTime = new Date();
		
		if (PAY_VERSION) {
			audioInRecorder.stopAudioInRecording();
			ffmpegTranscoding(generateTranscodingScript()) ;
		}
		
		videoRecordingThread = null;
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
					
	}

    
    public String generateFFMPEG() {
    	
    	Log.w(TAG, "context " + context);
    	
    	// Resolves to /data/data/<package>, and the binary is stored there as "ffmpeg".
    	appDataDirPath = Environment.getDataDirectory() +"/data/" + context.getPackageName();
    	File ffmpegFile = new File(appDataDirPath + "/ffmpeg");
    	if (!ffmpegFile.exists()) {
    		InputStream is = context.getResources().openRawResource(R.raw.ffmpeg);
    		OutputStream os = null;
    	    try {
    	    	os = new FileOutputStream(ffmpegFile);
    	        byte[] data = new byte[8192];
    	        int k = -1;
    	        while ((k = is.read(data, 0, 8192)) != -1) {
    	            os.write(data, 0, k);
    	        }
    	        os.close();
    	        // Marks the copy executable so the shell can run it; if the copy throws, the path
    	        // is still returned.
    	        Runtime.getRuntime().exec("chmod 755 " + ffmpegFile.toString());
    	    } catch (Exception e) {
    	    	Log.e(TAG, appDataDirPath + "/ffmpeg file output error");
    	        e.printStackTrace();
    	    } finally {
    	    	try {
    	    		is.close();
    	    		if (os != null) os.close();
    	    	} catch (IOException e) {
    	    		e.printStackTrace();
    	    	}
    	    }
    	}
    	return ffmpegFile.toString();    	
    }
    
    
    public String generateTranscodingScript() {    	
    	// Elapsed seconds between the start of the recording thread and the stop; for example, 300
    	// images over 30.0 s give 10.00 fps.
    	float videoRecordingTime = (float)(videoRecordingStopTime.getTime()-videoRecordingStartTime.getTime())/1000;
    	
    	NumberFormat fpsFormatter = new DecimalFormat("0.00");
    	float inputFPS = (float) imagesCount/videoRecordingTime;
    	
    	// Formatting and parsing back rounds to two decimals; in a locale with a decimal comma,
    	// "10,00" fails to parse, is turned into "10.00" and parsed again, and any other failure
    	// falls back to 10 fps.
    	String inputFPS_Str = fpsFormatter.format(inputFPS);
    	try {
    		inputFPS = Float.parseFloat(inputFPS_Str);
    	} catch (NumberFormatException ne) {
    		Log.w(TAG, "NumberFormatException, inputFPS_Str = " + inputFPS_Str, ne);
    		// locales with a decimal comma
    		if (inputFPS_Str.contains(",")) {
    			inputFPS_Str = inputFPS_Str.replace(",", ".");
    			try {
    				inputFPS = Float.parseFloat(inputFPS_Str);
    			} catch (NumberFormatException nfe) {
    				inputFPS = 10.00f;
    			}
    		} else {
    			inputFPS = 10.00f;
    		}
    	}
    	// Same rate in and out, so ffmpeg neither drops nor repeats frames.
    	float outputFPS = inputFPS;
    	
    	Log.d(TAG, "ffmpeg tmpImagesCount " + imagesCount + " pic");
    	Log.d(TAG, "ffmpeg videoRecordingTime " + videoRecordingTime +" sec");
    	Log.d(TAG, "ffmpeg inputFPS " + inputFPS);
    	

    	
    	// The script sits in the app data folder rather than the recording folder, so its final
    	// rmdir can empty that folder and remove it.
    	String ffmpegScriptPath = appDataDirPath + "/ffmpeg-" + currentDateTime1 + ".sh";
    	File wavFile = new File(videoRecordingDir + "/" + currentDateTime1 + ".wav");
    	File outputFile = new File(videoRecordingDir + "/" + currentDateTime1 + ".3gp");
    	try {
    		FileWriter vFile = new FileWriter( ffmpegScriptPath, false);
    		
    		// Takes the WAV and the numbered JPEGs as inputs, encodes the audio as 44.1 kHz stereo
    		// AAC and the video as MPEG-4, and overwrites any existing output.
    		String ffmpegCmdString =  ffmpegPath + " -i " + wavFile.getAbsolutePath() + " -f image2 -r "+  inputFPS + " -i " + videoRecordingDir + "/img_%05d.jpg" + " -r " + outputFPS + " -y -acodec aac -strict experimental -ar 44100 -ac 2" + " -vcodec mpeg4 " + outputFile.getAbsolutePath() + " \n";
    		// no usable audio: encode video only
    		if (wavFile.length() < 440) {
    			// File.length returns 0 for a missing file, so a missing WAV also takes this
    			// video-only command.
    			ffmpegCmdString = ffmpegPath + " -f image2 -r "+  inputFPS + " -i " + videoRecordingDir + "/img_%05d.jpg" + " -r " + outputFPS + " -y"  + " -vcodec mpeg4 " + outputFile.getAbsolutePath() + " \n";
    		}
    		
	    	vFile.write(ffmpegCmdString);
	    	// The last token of this line is the final video path; ffmpegTranscoding reads it from
	    	// there to scan the file.
	    	vFile.write("mv " + outputFile.getAbsolutePath() + " " + albumDir + "/" + outputFile.getName() +"\n");
	    	
	    	vFile.write("rm " + ffmpegScriptPath + "\n");
    		// remove tmp file
	    	vFile.write("rm " + videoRecordingDir.toString() + "/*.jpg \n");
    		vFile.write("rm " + wavFile.getAbsolutePath() + " \n"); 
    		// rmdir only succeeds on an empty folder, which is why the JPEG and WAV removals come
    		// first.
    		vFile.write("rmdir " + videoRecordingDir.toString() + "\n");

    		vFile.flush();
    		vFile.close();
    		Runtime.getRuntime().exec("chmod 755 " + ffmpegScriptPath);
    	} catch (IOException e) {
    		Log.d(TAG, "ffmpeg.sh file output error");
			e.printStackTrace();
    	}
		return ffmpegScriptPath;
    	
    }
   
    
    /**
     * Runs on its own thread so stopRecording returns without waiting for the encode;
     * yourShellInput only feeds the final log message.
     */
    private void ffmpegTranscoding(final String script) {
        
        Log.d(TAG, "start transcoding");
    	final String yourShellInput = "source " + script;
    	
    	Thread captureThread = new Thread() {
    		
			@Override
			public void run() {
				BufferedReader br = null;
				try {
					
					 Log.d(TAG, " ffmpeg script " + script);
					 br = new BufferedReader(new FileReader(script));
					 String strLine;
					 Date timeStart = new Date();
					 String videoRecordingFilePath = "";
					 // run the script one line at a time
					 while ((strLine = br.readLine()) != null) {					 
						 
					    	Date time1 = new Date();	
					    	
					    	final String command = strLine;
					    	// Each line runs in a separate sh -c, so the lines share no shell
					    	// state.
					    	final String[] args = { "/system/bin/sh", "-c", command };
					    	// Merging stderr into stdout lets the single read loop below drain
					    	// both streams.
					    	Process proc = new ProcessBuilder(args).redirectErrorStream(true).start();
					    	byte[] output = new byte[4096]; // drain ffmpeg's progress, or it blocks on a full pipe
					    	while (proc.getInputStream().read(output) != -1);
							// A non-zero exit value is only logged; the following lines still run.
							int exitVal = proc.waitFor();
							
							 Log.v(TAG, strLine + " -> exitVal = " + exitVal);
					    	
							 Date time2 = new Date();
							 // Whole seconds, truncated by integer division.
							 long stepTime = (time2.getTime()-time1.getTime())/1000;
							 Log.v(TAG, "this step spend " + stepTime + " sec " );
							 if (strLine.startsWith("mv")) {
								 // For "mv /x/tmp-t/t.3gp /y/t.3gp" this yields "/y/t.3gp".
								 videoRecordingFilePath = strLine.substring(strLine.lastIndexOf(" ")+1);
							 }
					 }
					 
			    	
					 // If the script has no mv line, scanPhoto receives an empty string.
					 mvOri.scanPhoto(videoRecordingFilePath, "video/3gpp");
					 
					 Date timeEnd = new Date();
					 long transcodingTime = (timeEnd.getTime()-timeStart.getTime())/1000;
					 
					 // The text after the last slash is the script's file name.
					 Log.i(TAG, "ffmpeg transcoding done, " + yourShellInput.substring(yourShellInput.lastIndexOf("/")+1) + " spend " + transcodingTime + " sec " );
					 
					 
				} catch (InterruptedException e) {
					Log.e(TAG, "ffmpeg exitVal exception");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, "ffmpeg transcoding error");
					e.printStackTrace();
				} finally {
					try {
						if (br != null) br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		};
		
		captureThread.start();
    	
        
    }

}
