/*
 * Tests the live views, MjpegCameraView and MjpegCameraMultiView, against the camera objects on
 * loopback addresses. connect launches CameraList with checked cameras, follows to the live view,
 * creates its surfaces and waits until three frames are posted to the bitmap-backed holder.
 * Gestures are built as raw MotionEvents (doubleTap, fling, pinch) and sent to a video view. The
 * camera's pan, tilt, zoom and audio counters are polled with waitUntil, because the app drives
 * the cameras from its own threads. overlays counts what was drawn at the lower right. Most tests
 * close with cameraBackKeyClick.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

public class LiveViewTest extends AppTest {

	/** the live view as "connect" opens it, its surfaces created, once its video runs */
	MjpegCameraView connect() throws Exception {
		CameraList list = launch();
		final MjpegCameraView view = follow(list, MjpegCameraView.class);
		Host.createSurfaces(view);
		// Three posted frames show that the video thread is drawing, not just that the surface
		// exists.
		waitUntil(() -> holder(view).framesPosted >= 3);
		return view;
	}

	/** the overlays drawn on the video so far */
	static int overlays(MjpegCameraView view) {
		// Counted as the occurrences of "at (318,238)", a point two pixels in from the lower right
		// corner of the 320x240 bitmap, in the draws recorded in the shadow bitmap's description.
		// A limit of -1 keeps trailing empty parts, so n matches always give n + 1 parts; four
		// matches give 5 - 1 = 4.
		String screen = shadowOf(holder(view).screen).getDescription();
		return screen.split("at \\(318,238\\)", -1).length - 1;
	}

	static Host.CanvasHolder holder(MjpegCameraView view) {
		return holder(view.mvOri);
	}

	static Host.CanvasHolder holder(MotionJPEGView video) {
		// The cast holds because the ShadowCanvasSurfaceView set in AppTest's @Config makes
		// getHolder return a CanvasHolder.
		return (Host.CanvasHolder) video.getHolder();
	}

	/** a pan/tilt button, once the camera has done the last one */
	static void press(MjpegCameraView view, ImageButton button) throws Exception {
		// Waiting for the button to be enabled and for the pressed flag to clear means each click
		// starts after the previous pan/tilt command is done.
		waitUntil(() -> button.isEnabled() && !view.isPT_Button_Pressed);
		button.performClick();
	}

	@Test
	public void videoThumbnailsPanTiltSnapshotAndOverlay() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		saveCamera("Garage", hostPort(1), "admin", "secret", "TV-IP110", true);
		final MjpegCameraView view = connect();
		// Two checked cameras make two pages, and the toast names the first.
		assertEquals("Page 1/2", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, view.pB.getVisibility());
		// The second camera's thumbnail file must exist and hold data before the preview is taken
		// as complete.
		waitUntil(() -> MjpegCameraView.cameraPreview.getChildCount() == 2 && view.fileThumbnail[1] != null
				&& view.fileThumbnail[1].length() > 0);

		final CameraStandIn.Camera lobby = cameras().cameras.get(0);
		waitUntil(() -> shadowOf(view.btnUp).getOnClickListener() != null); // the camera reported pan/tilt
		press(view, view.btnUp);
		// Each press shows in the camera's own state: Up makes tilt 1, DownRight brings tilt back
		// to 0 and pan to 1, and Home brings pan back to 0.
		waitUntil(() -> lobby.tilt == 1);
		press(view, view.btnDownRight);
		waitUntil(() -> lobby.tilt == 0 && lobby.pan == 1);
		press(view, view.btnHome);
		waitUntil(() -> lobby.pan == 0);
		// Spreading the fingers from 100 to 300 pixels apart should raise the camera's zoom to 1.
		pinch(view.mvOri, 100, 300);
		waitUntil(() -> lobby.zoom == 1);
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream() // each press's thread ends with it
				.noneMatch(t -> t.getName().equals("setPanTilt") || t.getName().equals("setOpticalZoom")));

		// The capture is written before performClick returns, since the album is listed right
		// after it and must hold exactly one Image-*.jpg.
		view.btnCapture.performClick();
		File[] album = view.albumDir.listFiles((dir, name) -> name.startsWith("Image-") && name.endsWith(".jpg"));
		assertEquals(1, album.length);
		waitUntil(() -> view.mvOri.mFrameRefreshed); // a picture that can't be written is not reported saved
		// The directory "gone" does not exist, so saveImage must return false rather than report
		// the picture saved.
		assertFalse(view.mvOri.saveImage(new File(view.albumDir, "gone").toString(), "img_00001.jpg", "image/jpeg", false));

		assertEquals(0, overlays(view));
		view.btnCameraInfo.performClick(); // name, fps and kb/s drawn at the lower right
		assertTrue(MjpegCameraView.showInfo);
		waitUntil(() -> overlays(view) > 3);
		// The second press turns the info off. From then on, more than three further frames add no
		// overlay, so the count stays where it was.
		press(view, view.btnCameraInfo);
		assertFalse(MjpegCameraView.showInfo);
		int shown = overlays(view);
		int drawn = holder(view).framesPosted;
		waitUntil(() -> holder(view).framesPosted > drawn + 3);
		assertEquals(shown, overlays(view));
		view.cameraBackKeyClick();
	}

	@Test
	public void listenAndTalkReachTheCamera() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		final MjpegCameraView view = connect();
		final CameraStandIn.Camera lobby = cameras().cameras.get(0);
		waitUntil(() -> view.track != null && lobby.audioBytesSent > 2000); // u-law, as the model's vendor sends it
		assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, view.track.getPlayState());
		// Audio and talk buttons are enabled only once the camera's audio is ready. A first click
		// on Audio turns it on, and the press that follows turns it off.
		waitUntil(() -> view.btnAudio.isEnabled() && view.btnAudioTalk.isEnabled());
		view.btnAudio.performClick();
		assertTrue(view.audioOn);
		press(view, view.btnAudio);
		assertFalse(view.audioOn);

		view.btnAudioTalk.performClick();
		// Talking sends microphone data until the camera has counted some bytes, and a second
		// press stops the upload.
		waitUntil(() -> lobby.talkBytes > 0);
		press(view, view.btnAudioTalk);
		assertFalse(view.audioUploadOn);

		final Throwable[] failure = new Throwable[1];
		Thread closed = new Thread(() -> { // the camera closes the audio connection after 100 bytes
			try {
				// playAudio runs on its own thread and must return within five seconds without
				// throwing when the stream ends early.
				view.playAudio(new ByteArrayInputStream(new byte[100]));
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		closed.start();
		closed.join(5000);
		assertFalse(closed.isAlive());
		assertEquals(null, failure[0]);
		view.cameraBackKeyClick();
	}

	@Test
	public void recreatedByTheSystemTheLiveViewShowsTheFirstCamera() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		MjpegCameraView.curCameraIndex = -1; // a new process: no "connect" set the camera
		// Built with no intent, the view must choose camera 0 by itself and set curCameraIndex to
		// it.
		final MjpegCameraView view = org.robolectric.Robolectric.buildActivity(MjpegCameraView.class).setup().get();
		Host.createSurfaces(view);
		waitUntil(() -> holder(view).framesPosted >= 3);
		assertEquals(0, MjpegCameraView.curCameraIndex);
		pinch(view.mvOri, 100, 300); // the first camera's optical zoom
		waitUntil(() -> cameras().cameras.get(0).zoom == 1);
		view.cameraBackKeyClick();
	}

	@Test
	public void pcmAudioIsWrittenToTheTrack() throws Exception {
		final java.util.concurrent.atomic.AtomicInteger written = new java.util.concurrent.atomic.AtomicInteger();
		// The listener adds up the bytes of every write to any AudioTrack, so the 2048-byte wait
		// passes only once the camera's audio has been played.
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
		saveCamera("Garage", hostPort(1), "admin", "secret", "TV-IP110", true);
		MjpegCameraView view = connect();
		waitUntil(() -> written.get() >= 2048);
		view.cameraBackKeyClick();
	}

	@Test
	public void flingGoesToTheNextCameraWhichHasNoPanTilt() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		saveCamera("Garage", hostPort(1), "admin", "secret", "TV-IP110", true);
		MjpegCameraView lobby = connect();
		// A leftward swipe from x 300 to 20 moves to the next camera. It sets index 1 and finishes
		// this view, which a new MjpegCameraView replaces.
		fling(lobby.mvOri, 300, 20);
		assertEquals(1, MjpegCameraView.curCameraIndex);
		assertTrue(lobby.isFinishing());
		final MjpegCameraView garage = follow(lobby, MjpegCameraView.class);
		Host.createSurfaces(garage);
		waitUntil(() -> holder(garage).framesPosted >= 3 && garage.btnCapture.isEnabled());
		waitUntil(() -> shadowOf(garage.btnAudioTalk).getOnClickListener() == null); // the camera has no speaker
		// This camera reports no pan/tilt, so Up stays disabled.
		assertFalse(garage.btnUp.isEnabled());
		assertEquals("Page 2/2", ShadowToast.getTextOfLatestToast());
		fling(garage.mvOri, 300, 20);
		// On the last page a leftward swipe only shows the toast, and a rightward swipe goes back
		// to index 0.
		assertEquals("No more pages", ShadowToast.getTextOfLatestToast());
		fling(garage.mvOri, 20, 300);
		assertEquals(0, MjpegCameraView.curCameraIndex);
		garage.cameraBackKeyClick();
	}

	@Test
	public void aFailingCameraShowsTheBadDevicePictureAndRefreshReopens() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "wrong", "TV-IP450P", true);
		CameraList list = launch();
		final MjpegCameraView view = follow(list, MjpegCameraView.class);
		Host.createSurfaces(view);
		// With the wrong password no frames come, so the test waits for the view's background
		// picture and for the progress bar to hide. Pan/tilt never gets a listener.
		waitUntil(() -> view.mvOri.getBackground() != null && view.pB.getVisibility() == View.INVISIBLE);
		assertEquals(null, shadowOf(view.btnUp).getOnClickListener());
		waitUntil(() -> view.btnRefresh.isEnabled());
		view.btnRefresh.performClick();
		// Refresh finishes this view and starts a new one on the same camera.
		assertTrue(view.isFinishing());
		assertNotNull(follow(view, MjpegCameraView.class));
	}

	@Test
	public void menuOpensSettingsAndAboutAndRecordingAsksForTheUpgrade() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		final MjpegCameraView view = connect();
		waitUntil(() -> view.btnRecording.isEnabled());
		view.btnRecording.performClick();
		// Without the purchase, Recording asks for the upgrade. The negative button declines it,
		// and recording stays off.
		assertEquals(view.getString(R.string.upgrade_content), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(MjpegCameraView.bVideoRecording);
		VideoRecorder free = new VideoRecorder(); // the free version's recorder keeps no pictures
		free.setActivity(view);
		free.setMvOri(view.mvOri);
		free.setPAY_VERSION(false);
		free.startRecording();
		// Start and stop on the free recorder must simply run through without throwing.
		free.stopRecording();

		view.btnMenu.performClick();
		// Menu item 0 opens CameraSettings and item 1 opens About.
		shadowOf(dialog()).clickOnItem(0);
		assertNotNull(follow(view, CameraSettings.class));
		view.btnMenu.performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertNotNull(follow(view, About.class));
		view.cameraBackKeyClick();
	}

	@Test
	public void paidRecordingKeepsTheSoundAsMonoWav() throws Exception {
		// The test purchase makes the full version available, so Recording starts at once.
		com.android.vending.billing.InAppBillingService.setPurchasedForTest(
				com.mivarex.securview.iab.IabManager.SKU_FULL_VERSION);
		saveCamera("Garage", hostPort(1), "admin", "secret", "TV-IP110", true);
		final MjpegCameraView view = connect();
		// The audio count at connect time is the baseline, so the wait below measures only sound
		// sent while recording.
		final long sent = cameras().cameras.get(1).audioBytesSent;
		waitUntil(() -> view.btnRecording.isEnabled() && view.track != null);
		view.btnRecording.performClick();
		assertTrue(MjpegCameraView.bVideoRecording);
		waitUntil(() -> cameras().cameras.get(1).audioBytesSent > sent + 4000);
		press(view, view.btnRecording);
		assertFalse(MjpegCameraView.bVideoRecording);
		File album = new File(android.os.Environment.getExternalStorageDirectory(), "MivaRexVIEW");
		File[] wav = album.listFiles()[0].listFiles((dir, name) -> name.endsWith(".wav"));
		// The file is read as a standard RIFF/WAVE file with the 44-byte header. Offset 22 holds
		// the channel count, 32 the block align and 34 the bits per sample.
		byte[] header = java.nio.file.Files.readAllBytes(wav[0].toPath());
		assertEquals(1, header[22]); // mono
		assertEquals(2, header[32]); // block align: one 16-bit sample
		// 16 bits per sample.
		assertEquals(16, header[34]);
		view.cameraBackKeyClick();
	}

	/** a window over the screen for a moment, as a translucent one does: paused, not stopped, the video goes on */
	static void pausedAndResumed(android.app.Activity screen, MotionJPEGView video) throws Exception {
		// Pausing and resuming through the instrumentation skips onStop. Over three more frames
		// posted after the resume show that the video still draws.
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		int drawn = holder(video).framesPosted;
		waitUntil(() -> holder(video).framesPosted > drawn + 3);
	}

	@Test
	public void paidDoubleTapOpensMultiViewWithPagesAndBack() throws Exception {
		com.android.vending.billing.InAppBillingService.setPurchasedForTest(
				com.mivarex.securview.iab.IabManager.SKU_FULL_VERSION);
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		saveCamera("Garage", hostPort(1), "admin", "secret", "TV-IP110", true);
		saveCamera("Lobby again", hostPort(0), "admin", "secret", "TV-IP450P", true);
		MjpegCameraView single = connect();
		pausedAndResumed(single, single.mvOri);
		// With the full version, a double tap sets multiView and starts MjpegCameraMultiView. The
		// three cameras make two pages.
		doubleTap(single.mvOri);
		assertTrue(MjpegCameraView.multiView);
		final MjpegCameraMultiView multi = follow(single, MjpegCameraMultiView.class);
		assertEquals("Page 1/2", ShadowToast.getTextOfLatestToast());
		Host.createSurfaces(multi);
		waitUntil(() -> holder(multi.mv).framesPosted >= 3
				&& holder(multi.mv2).framesPosted >= 3);
		assertEquals("Garage", multi.mv2.cameraName);
		pausedAndResumed(multi, multi.mv2);

		// A leftward swipe on the first view opens page 2 as a new activity, whose first view
		// shows the third camera, "Lobby again".
		fling(multi.mv, 300, 20);
		final MjpegCameraMultiView page2 = follow(multi, MjpegCameraMultiView.class);
		assertEquals("Page 2/2", ShadowToast.getTextOfLatestToast());
		Host.createSurfaces(page2);
		waitUntil(() -> holder(page2.mv).framesPosted >= 3);
		assertEquals("Lobby again", page2.mv.cameraName);

		// A double tap on a multi view camera returns to the single view on that camera, index 2,
		// the third saved.
		doubleTap(page2.mv);
		assertFalse(MjpegCameraView.multiView);
		assertEquals(2, MjpegCameraView.curCameraIndex);
		assertNotNull(follow(page2, MjpegCameraView.class));
	}

	@Test
	public void lyingMultiViewSequenceTurnsOnePageAtATime() throws Exception {
		com.android.vending.billing.InAppBillingService.setPurchasedForTest(
				com.mivarex.securview.iab.IabManager.SKU_FULL_VERSION);
		// Landscape qualifier; the five cameras alternate between the two cameras' addresses and
		// models.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		for (int i = 0; i < 5; i++)
			saveCamera("Camera " + i, hostPort(i % 2), "admin", "secret", i % 2 == 0 ? "TV-IP450P" : "TV-IP110", true);
		MjpegCameraView single = connect();
		doubleTap(single.mvOri);
		CameraSettings.sequenceMode = 1; // every 5 seconds, as the paid settings set it
		// The run flag and the stored preference are set before the multi view is built, so it
		// starts its sequence at once.
		MotionJPEGView.threadSequenceRun = true;
		android.preference.PreferenceManager.getDefaultSharedPreferences(single).edit().putInt("sequenceMode", 1).commit();
		final MjpegCameraMultiView multi = follow(single, MjpegCameraMultiView.class);
		assertEquals("Page 1/2", ShadowToast.getTextOfLatestToast());
		Host.createSurfaces(multi);
		// The sequence turns the page by finishing this activity. Half a second later the index
		// must be 2, and exactly one next activity may have been started.
		waitUntil(() -> multi.isFinishing());
		Thread.sleep(500);
		assertEquals(2, MjpegCameraMultiView.curMultiViewIndex);
		assertNotNull(shadowOf(multi).getNextStartedActivity());
		assertEquals(null, shadowOf(multi).getNextStartedActivity());
	}

	@Test
	public void unpaidDoubleTapOpensNothing() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", true);
		MjpegCameraView single = connect();
		doubleTap(single.mvOri);
		// Without the purchase, a double tap leaves multiView false and starts nothing.
		assertFalse(MjpegCameraView.multiView);
		assertEquals(null, shadowOf(single).getNextStartedActivity());
		single.cameraBackKeyClick();
	}

	static void doubleTap(View view) throws Exception {
		waitUntil(() -> !MotionJPEGView.doubleTapLock); // a second double tap counts after a second
		// Two taps 150 ms apart, each down for 50 ms, at (160,120), the middle of the 320x240
		// surface. All events share the first down time.
		long down = SystemClock.uptimeMillis();
		for (int tap = 0; tap < 2; tap++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + tap * 150, MotionEvent.ACTION_DOWN, 160, 120, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + tap * 150 + 50, MotionEvent.ACTION_UP, 160, 120, 0));
		}
		Host.idle();
	}

	static void fling(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		// A down, four moves of a quarter each, and an up 50 ms after the down. From 300 to 20 the
		// moves pass x 230, 160, 90 and 20.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 120, 0));
		for (int step = 1; step <= 4; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 4, 120, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, 120, 0));
	}

	static void pinch(View view, float fromSpan, float toSpan) {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The second finger gets pointer id 1; the first keeps the default 0.
		props[1].id = 1;
		for (int step = 0; step <= 10; step++) {
			// The span grows in ten equal steps, with the fingers centred on x 160. From 100 to
			// 300, step 5 gives span 200 and fingers at x 60 and 260.
			float span = fromSpan + (toSpan - fromSpan) * step / 10;
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = 160 - span / 2;
			coords[1].x = 160 + span / 2;
			coords[0].y = coords[1].y = 120;
			// Step 0 sends the first finger's ACTION_DOWN, then ACTION_POINTER_DOWN with pointer
			// index 1 shifted into the action. Later steps are moves 20 ms apart, 200 ms in all.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			if (step == 0)
				view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}
}
