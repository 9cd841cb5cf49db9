/*
 * Tests CameraList's list of saved cameras. rows renders each adapter row as a check mark and a
 * name, and checkRow clicks one row's check box. One test checks rows, selects all, deselects all
 * and deletes the checked rows, watching whether Connect is enabled. The other shows that a camera
 * saved as checked opens the live view as soon as the app starts.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class CameraListTest extends AppTest {

	static String rows(CameraList list) {
		ListView listView = list.cameraListItem;
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// With a null convertView the adapter builds every row fresh, so the text reflects the
			// adapter's data rather than views on screen. With only Garage checked the result is
			// "[ ] Lobby\n[x] Garage\n".
			View row = listView.getAdapter().getView(i, null, listView);
			rows.append(((CheckBox) row.findViewById(R.id.cameraListCheckBox)).isChecked() ? "[x] " : "[ ] ")
					.append(((TextView) row.findViewById(R.id.cameraListName)).getText()).append('\n');
		}
		return rows.toString();
	}

	static void checkRow(CameraList list, int position) {
		ListView listView = list.cameraListItem;
		// The click lands on a freshly built row, so it counts only through the listener the
		// adapter puts on the check box; no row needs to be on screen.
		listView.getAdapter().getView(position, null, listView).findViewById(R.id.cameraListCheckBox).performClick();
	}

	@Test
	public void listsCamerasChecksSelectsAllAndRemovesTheChecked() throws Exception {
		saveCamera("Lobby", "127.0.0.1:8081", "admin", "secret", "TV-IP450P", false);
		saveCamera("Garage", "127.0.0.1:8082", "admin", "secret", "TV-IP110", false);
		CameraList list = launch();
		assertEquals("[ ] Lobby\n[ ] Garage\n", rows(list));
		assertFalse(list.LinearLayoutConnect.isEnabled());

		checkRow(list, 1);
		assertEquals("[ ] Lobby\n[x] Garage\n", rows(list));
		assertTrue(list.LinearLayoutConnect.isEnabled());

		list.LinearLayoutSelectAll.performClick();
		assertEquals("[x] Lobby\n[x] Garage\n", rows(list));
		list.LinearLayoutSelectAll.performClick(); // all were checked: none
		assertEquals("[ ] Lobby\n[ ] Garage\n", rows(list));

		checkRow(list, 0);
		// Delete removes only the checked Lobby row. Garage is left unchecked, so Connect goes
		// back to disabled.
		list.LinearLayoutDelete.performClick();
		assertEquals("[ ] Garage\n", rows(list));
		assertFalse(list.LinearLayoutConnect.isEnabled());
	}

	@Test
	public void checkedCamerasOpenTheLiveViewOnStart() throws Exception {
		// Only the "y" of lastView matters here. launch alone must start MjpegCameraView on index
		// 0, the first row, and the test never connects to the address.
		saveCamera("Lobby", "127.0.0.1:1", "admin", "secret", "TV-IP450P", true);
		CameraList list = launch();
		assertEquals(MjpegCameraView.class.getName(),
				org.robolectric.Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, MjpegCameraView.curCameraIndex);
	}
}
