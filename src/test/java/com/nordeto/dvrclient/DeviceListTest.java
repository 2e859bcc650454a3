/*
 * Drives the device list screen under Robolectric. Each test seeds or edits the saved device file,
 * clicks through the list's rows, dialogs and child screens, and hands a child's result back with
 * returnResult. It then checks both the rendered rows and the file as P2PDeviceXML reads it back.
 * The helpers at the top find the list view, build a row through the adapter and parse the saved
 * file again on every call, so each assertion sees what was last written to disk.
 */
package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

/** Adding, editing and deleting devices and the slide menu, from the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list_devices);
	}

	private static View row(Activity list, int position) {
		// Asks the adapter for a new view of that position, so the row reflects the adapter's
		// current data rather than whatever the ListView has already laid out.
		return rows(list).getAdapter().getView(position, null, rows(list));
	}

	private static List<P2PDeviceInfo> saved() throws Exception {
		return P2PDeviceXML.getP2PDevices(new FileInputStream(devicesFile()));
	}

	/** Title's right button, the dialog's "no network config" item, then the form. */
	private static Activity addForm(P2PDevicelistActivity list, String nickname, String p2pname) {
		Activity form = openFromAddDialog(list, R.id.llNoConfigNetwork);
		((EditText) form.findViewById(R.id.eddevname)).setText(nickname);
		((EditText) form.findViewById(R.id.edp2pname)).setText(p2pname);
		// Returns the form whether or not the click finished it. Callers either pass it to
		// returnResult or check isFinishing to detect a rejected entry.
		form.findViewById(R.id.btn_add).performClick();
		return form;
	}

	@Test
	public void addsDeviceByHandButNotRepeatedOrEmpty() throws Exception {
		P2PDevicelistActivity list = launch();
		returnResult(list, addForm(list, "Porch", "P2PPORCH01"));
		assertEquals(Arrays.asList("Porch"), texts(row(list, 0)));
		// The hand-added device is stored under its P2P name with isP2P set to 1.
		assertEquals("P2PPORCH01", saved().get(0).getP2pname());
		assertEquals(1, (int) saved().get(0).getIsP2P());

		// A repeated P2P name is rejected even under a new nickname: the list keeps one row and
		// the file keeps one device.
		returnResult(list, addForm(list, "Other", "P2PPORCH01"));
		assertEquals(1, rows(list).getAdapter().getCount());
		assertEquals(1, saved().size());

		// An empty nickname, or a P2P name that is only a space, leaves the form open, so nothing
		// comes back to the list.
		assertFalse(addForm(list, "", "P2PNEW").isFinishing());
		assertFalse(addForm(list, "New", " ").isFinishing());
	}

	@Test
	public void editsNicknameAndCopiesP2PName() throws Exception {
		saveDevices(new String[] {"Porch", "P2PPORCH01"});
		P2PDevicelistActivity list = launch();
		row(list, 0).findViewById(R.id.list_device_edit).performClick();
		Activity edit = openChild(list);
		// The copy button puts the saved P2P name on the clipboard.
		edit.findViewById(R.id.btn_copyp2pname).performClick();
		ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("P2PPORCH01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Saving with nothing changed keeps the edit screen open.
		edit.findViewById(R.id.btn_add).performClick();
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.eddevname)).setText("Back porch");
		edit.findViewById(R.id.btn_add).performClick();
		// A changed nickname finishes the screen with the edit result code. Once that result is
		// delivered, the row and the saved file both carry the new name.
		assertEquals(Constants.P2PDEVICEEDITACTIVITY_RESULT, shadowOf(edit).getResultCode());
		returnResult(list, edit);
		assertEquals(Arrays.asList("Back porch"), texts(row(list, 0)));
		assertEquals("Back porch", saved().get(0).getName());

		// A second edit of a different field, the user name, is also written to the file.
		row(list, 0).findViewById(R.id.list_device_edit).performClick();
		edit = openChild(list);
		((EditText) edit.findViewById(R.id.edusername)).setText("admin");
		edit.findViewById(R.id.btn_add).performClick();
		returnResult(list, edit);
		assertEquals("admin", saved().get(0).getUsername());
	}

	@Test
	public void deletesOnlyAfterConfirming() throws Exception {
		saveDevices(new String[] {"Porch", "P2PPORCH01"}, new String[] {"Yard", "P2PYARD01"});
		P2PDevicelistActivity list = launch();
		row(list, 0).findViewById(R.id.list_device_delete).performClick();
		// Cancelling the confirmation leaves both devices in the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, rows(list).getAdapter().getCount());

		// Confirming deletes the first row, so Yard moves to position 0 and the file holds one
		// device.
		row(list, 0).findViewById(R.id.list_device_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Yard"), texts(row(list, 0)));
		assertEquals(1, saved().size());
	}

	@Test
	public void slideMenuOpensItsScreensAndBackAsksBeforeLeaving() throws Exception {
		setWifi("Home");
		P2PDevicelistActivity list = launch();
		View menuItem = list.findViewById(R.id.localrecord);
		// The title's first button opens the slide menu. The test detects this by the menu items'
		// parent becoming visible.
		clickTitle(list, 0);
		assertEquals(View.VISIBLE, ((View) menuItem.getParent()).getVisibility());

		menuItem.performClick();
		Activity records = openChild(list);
		assertTrue(records instanceof LocalRecordListActivity);
		// With no recordings, the records screen shows its empty state; waitFor polls until that
		// view turns visible.
		waitFor("empty state", () -> records.findViewById(R.id.list_records_novideo).getVisibility() == View.VISIBLE);

		clickTitle(list, 0);
		list.findViewById(R.id.smartconfig).performClick();
		assertTrue(openChild(list) instanceof SmartConfigActivity);
		clickTitle(list, 0);
		// The local picture item opens the same records screen class as the local record item.
		list.findViewById(R.id.localpicture).performClick();
		assertTrue(openChild(list) instanceof LocalRecordListActivity);

		clickTitle(list, 0);
		list.findViewById(R.id.globalsystemset).performClick();
		Activity settings = openChild(list);
		// Opening global settings hides the slide menu. Leaving settings through its title button
		// sets the settings result code, and delivering that result shows the menu again.
		assertEquals(View.INVISIBLE, ((View) menuItem.getParent()).getVisibility());
		clickTitle(settings, 0);
		assertEquals(Constants.GLOBALSYSTEMSETACTIVITY_RESULT, shadowOf(settings).getResultCode());
		returnResult(list, settings);
		assertEquals(View.VISIBLE, ((View) menuItem.getParent()).getVisibility());

		// Back on the list opens an exit_app dialog, and only its positive button finishes the
		// activity.
		back(list);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.exit_app), shadowOf(exit).getTitle().toString());
		assertFalse("only after confirming", list.isFinishing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(list.isFinishing());
	}
}
