/*
 * Drives EditCamera, the add, info and edit screen, by way of CameraList. type fills the fields.
 * save clicks Save and waits until the screen finishes or an alert shows, then returns that
 * alert's message after dismissing it. rows reads the table back directly, so the tests check the
 * stored values themselves. The tests cover adding a camera, format errors, a wrong password, an
 * unreachable camera, a camera without a model, and info followed by edit.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.mivarex.securview.common.CameraInfoTable;
import com.mivarex.securview.common.DBHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class EditCameraTest extends AppTest {

	static void type(EditCamera edit, String name, String host, String port, String user, String pw) {
		edit.camNameText.setText(name);
		edit.camIpText.setText(host);
		edit.camPortText.setText(port);
		edit.userNameText.setText(user);
		edit.userPwText.getOnFocusChangeListener().onFocusChange(edit.userPwText, true); // the user taps it
		edit.userPwText.setText(pw);
	}

	/** save, then what came of it: the dialog's message, or null when the screen closed */
	static String save(final EditCamera edit) throws Exception {
		edit.btnSaveCamera.performClick();
		// The wait covers both outcomes: a finishing screen means the camera was saved and closed,
		// an alert means the save was refused. save returns null for the first.
		waitUntil(() -> edit.isFinishing() || Host.latestAlertDialog() != null);
		AlertDialog dialog = Host.latestAlertDialog();
		if (dialog == null)
			return null;
		String message = message(dialog);
		// The positive button dismisses the alert, so the next save in the same test starts with
		// no dialog showing.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	static Cursor rows() {
		// With no selection, the query returns every row in its stored order. The caller moves and
		// closes the cursor.
		return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.query(DBHelper.TABLE_NAME, DBHelper.columns, null, null, null, null, null);
	}

	@Test
	public void addByHandStoresTheCameraEncryptedAndChecked() throws Exception {
		CameraList list = launch();
		list.addCamera.performClick();
		EditCamera edit = follow(list, EditCamera.class);
		// A new camera starts with port 80 already filled in.
		assertEquals("80", edit.camPortText.getText().toString());
		type(edit, "Front door", "127.0.0.1", String.valueOf(cameras().cameras.get(0).port()), "admin", "secret");
		edit.userPwText.getOnFocusChangeListener().onFocusChange(edit.userPwText, false); // on to another field
		assertEquals(null, save(edit));

		Cursor cursor = rows();
		assertTrue(cursor.moveToFirst());
		CameraInfoTable camera = new CameraInfoTable(cursor);
		assertNotEquals("Front door", cursor.getString(1)); // stored encrypted
		assertEquals("Front door", camera.getCameraName());
		assertEquals(hostPort(0), camera.getCameraIP());
		assertEquals("secret", camera.getUserPw());
		// The MAC and model come from the camera at the typed address, not from anything typed.
		assertEquals("00:0a:0b:0c:0d:01", camera.getCameraMac());
		assertEquals("TV-IP450P", camera.getCameraModelName());
		assertEquals("y", camera.getLastView());
		cursor.close();
	}

	@Test
	public void badFieldsWrongPasswordAndNoCameraGiveTheirDialogs() throws Exception {
		EditCamera edit = launchAdd();
		// The first save fails on a name of one space and an empty user name. The second fails on
		// an empty host, port 70000 (above the largest TCP port, 65535) and an empty password.
		// Each message lists every bad field, in form order.
		type(edit, " ", "127.0.0.1", "80", "", "x");
		assertEquals("Name, User name format error.", save(edit));
		type(edit, "Lobby", "", "70000", "admin", "");
		assertEquals("Host name/IP, Port, Password format error.", save(edit));

		type(edit, "Lobby", "127.0.0.1", String.valueOf(cameras().cameras.get(0).port()), "admin", "wrong");
		assertEquals(edit.getString(R.string.Incorrect_usr_pw), save(edit));
		// With the cameras stopped, the same address and the right password give the host/port
		// message instead of the password one.
		cameras().stop();
		type(edit, "Lobby", "127.0.0.1", String.valueOf(cameras().cameras.get(0).port()), "admin", "secret");
		assertEquals(edit.getString(R.string.Incorrect_ip_port), save(edit));
		// The cameras are already stopped, so nulling them keeps stopStandIns from stopping them
		// again.
		cameras = null;

		// Four refused saves leave the screen open and the table empty.
		assertFalse(edit.isFinishing());
		assertFalse(rows().moveToFirst());
	}

	@Test
	public void aCameraThatReportsNoModelIsNotStored() throws Exception {
		// A third camera with an empty model, so it is index 2 after the first two. The screen
		// still closes, since save gives null, but no row is stored.
		cameras().add("Attic", "", "00:0A:0B:0C:0D:09");
		EditCamera edit = launchAdd();
		type(edit, "Attic", "127.0.0.1", String.valueOf(cameras().cameras.get(2).port()), "admin", "secret");
		assertEquals(null, save(edit));
		assertFalse(rows().moveToFirst());
	}

	EditCamera launchAdd() throws Exception {
		CameraList list = launch();
		list.addCamera.performClick();
		return follow(list, EditCamera.class);
	}

	@Test
	public void infoShowsTheCameraAndAnEditIsSaved() throws Exception {
		saveCamera("Lobby", hostPort(0), "admin", "secret", "TV-IP450P", false);
		CameraList list = launch();
		// Clicking RelativeLayout1 in row 0 starts EditCamera for that camera. The callbacks are
		// registered before the activity is built, so its setup events are recorded too.
		list.cameraListItem.getAdapter().getView(0, null, list.cameraListItem)
				.findViewById(R.id.RelativeLayout1).performClick();
		List<String> starts = startsAndStops(EditCamera.class);
		ActivityController<EditCamera> controller = Robolectric.buildActivity(EditCamera.class,
				shadowOf(list).getNextStartedActivity()).setup();
		EditCamera info = controller.get();
		controller.pause().stop().restart().resume(); // back to the screen: started again, not stopped
		// setup gives the first start, stop gives the stop, and restart with resume gives the
		// second start.
		assertEquals("[onActivityStarted, onActivityStopped, onActivityStarted]", starts.toString());
		assertEquals("Lobby", text(info, R.id.cameraInfoName));
		assertEquals("127.0.0.1", text(info, R.id.cameraInfoIp));
		assertEquals(String.valueOf(cameras().cameras.get(0).port()), text(info, R.id.cameraInfoPort));
		assertEquals("admin", text(info, R.id.cameraInfoUserName));
		// The password shows as ten asterisks. The MAC ends in 05 because saveCamera derived it
		// from the five letters of "Lobby".
		assertEquals("**********", text(info, R.id.cameraInfoUserPW));
		assertEquals("00:0a:0b:0c:0d:05", text(info, R.id.cameraInfoMac));
		// Save stays disabled in info mode until Edit is pressed.
		assertFalse(info.btnSaveCamera.isEnabled());

		info.btnEditCamera.performClick();
		info.camNameText.setText("Lobby east");
		// Only the name changes. null means the screen closed after saving.
		assertEquals(null, save(info));
		Cursor cursor = rows();
		cursor.moveToFirst();
		assertEquals("Lobby east", new CameraInfoTable(cursor).getCameraName());
		assertEquals("00:0a:0b:0c:0d:01", new CameraInfoTable(cursor).getCameraMac()); // as the camera reports it
		cursor.close();
	}

	static String text(EditCamera edit, int id) {
		return ((android.widget.TextView) edit.findViewById(id)).getText().toString();
	}
}
