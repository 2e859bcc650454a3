/*
 * Robolectric tests that drive the channel settings screens end to end. Setup starts two devices,
 * saves them in the device list, logs in to the first and opens its first channel's settings menu.
 * Each test opens one screen with open, checks the values the device reported, changes some,
 * saves, and reopens the screen to see that the device kept them; the reboot test checks that the
 * link drops and a new login works.
 */
package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordeto.dvrclient.common.SwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

/** The camera settings screens from the channel list's settings button, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * Folder given to the first device as its recordings store; the SD card test fills and
	 * measures it.
	 */
	@Rule
	public TemporaryFolder records = new TemporaryFolder();
	private DeviceStandIn devices;
	private P2PDevicelistActivity list;
	private CameraSetActivity settings;

	@Before
	public void openSettings() throws Exception {
		// Only the first device gets battery and a records folder, which the status test sets
		// against the second.
		devices = new DeviceStandIn("IPC001:Front:640x360:battery:records=" + records.getRoot(), "IPC002:Back:640x360");
		saveDevices(new String[] {"Front", "IPC001"}, new String[] {"Back", "IPC002"});
		// An 8x6 JPEG saved under the first device's first channel; the motion test expects it as
		// the 8-pixel-wide background of its grid.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(context().getFilesDir(), "IPC001_ch0.jpg"));
		((MyApp) context()).nFirstRun = 0; // no permission request in the way
		list = launch();
		// Each test starts on the first device's settings menu.
		settings = settingsOf(0);
	}

	@After
	public void stopDevices() throws Exception {
		// Stops both devices so none outlives its test.
		devices.stop();
	}

	/** Logs in to a device of the list and opens its first channel's settings. */
	private CameraSetActivity settingsOf(int device) throws Exception {
		login(list, device);
		ListView channels = (ListView) next(list, CameralistActivity.class).findViewById(R.id.list_devices);
		// Builds row 0 straight from the adapter to reach its settings button, with no scrolling
		// or list layout.
		channels.getAdapter().getView(0, null, channels).findViewById(R.id.list_device_setting).performClick();
		// The row's context is the channel list activity, whose next started intent is the
		// settings screen.
		return (CameraSetActivity) startFrom(shadowOf((Activity) channels.getContext()).getNextStartedActivity());
	}

	/** Opens a settings screen from the menu and waits for the device's answer. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(int row) throws Exception {
		settings.findViewById(row).performClick();
		T screen = (T) startFrom(shadowOf(settings).getNextStartedActivity());
		// Taken right after the screen starts, so it is that screen's wait dialog; its closing is
		// the sign the values are in.
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor("device answer", () -> !wait.isShowing());
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void awaitToast(Activity screen, int text) throws Exception {
		// Polls until the newest toast has exactly this text.
		waitFor(screen.getString(text), () -> screen.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Object selected(Activity screen, int spinner) {
		return ((Spinner) screen.findViewById(spinner)).getSelectedItem();
	}

	/** Whether a grid cell is marked (red over white or transparent). */
	private static boolean red(AdapterView<?> grid, int cell) {
		// Throws ClassCastException if a cell's background is not a ColorDrawable; each call
		// builds a fresh cell view from the adapter.
		int color = ((ColorDrawable) grid.getAdapter().getView(cell, null, grid).getBackground()).getColor();
		return color != Color.WHITE && color != Color.TRANSPARENT;
	}

	@Test
	public void deviceStatusShowsBatteryLinesOnlyWithABattery() throws Exception {
		CameraDeviceStatusActivity status = open(R.id.devicestatus);
		assertEquals("Front", text(status, R.id.camera_name));
		assertEquals("IPC001", text(status, R.id.p2pname));
		assertEquals("127.0.0.1", text(status, R.id.ip_addr));
		assertEquals(status.getString(R.string.ntp_notuse), text(status, R.id.ntp_status));
		assertEquals(status.getString(R.string.batterycapacity_full), text(status, R.id.batterycapacity));
		// The second device has no battery in its spec, so its battery status line stays empty.
		settings = settingsOf(1);
		status = open(R.id.devicestatus);
		assertEquals("Back", text(status, R.id.camera_name));
		assertEquals("", text(status, R.id.batterystatus));
	}

	@Test
	public void sdCardFormatEmptiesRecordingsAndRemoveDisablesBoth() throws Exception {
		// A recording in the folder before the screen opens, so formatting has something to
		// remove.
		records.newFile("20240101_080000_ch0.avi");
		SDCardCfgActivity sd = open(R.id.sdconfig);
		assertEquals(sd.getString(R.string.sdcard_status_normal), text(sd, R.id.sdstatus));
		// Total size is bytes shifted right by 20, i.e. whole MiB: a volume of 68,719,476,736
		// bytes shows 65536MB.
		assertEquals((records.getRoot().getTotalSpace() >> 20) + "MB", text(sd, R.id.totalsize));
		sd.findViewById(R.id.sdformat).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast(sd, R.string.sdcard_format_success);
		assertEquals(0, records.getRoot().list().length);
		sd.findViewById(R.id.sdremove).performClick();
		awaitToast(sd, R.string.sdcard_remove_success);
		// The status line is polled instead of read at once.
		waitFor("card absent", () -> sd.getString(R.string.sdcard_notfound).equals(text(sd, R.id.sdstatus)));
		assertFalse(sd.findViewById(R.id.sdformat).isEnabled() || sd.findViewById(R.id.sdremove).isEnabled());
	}

	@Test
	public void videoEncoderShowsAndStoresTheDeviceValues() throws Exception {
		CameraVideoEncodeParamCfgActivity encoder = open(R.id.cameravideoencoderconfig);
		// Order: main fps, main bitrate, sub resolution, sub fps, sub bitrate, as the device first
		// reports them.
		assertArrayEquals(new Object[] {"15", "1024", "VGA", "15", "512"}, new Object[] {selected(encoder, R.id.mainvideofpsspinner),
				selected(encoder, R.id.mainvideobitratespinner), selected(encoder, R.id.subvideoresolutionspinner),
				selected(encoder, R.id.subvideofpsspinner), selected(encoder, R.id.subvideobitratespinner)});
		// Bitrates the spinners do not list fall back to 1024 and 512.
		encoder.setVideoParamInfo(1282, 25, 0, 999, 1280, 10, 0, 999);
		// Reopening shows that the values passed to setVideoParamInfo reached the device: the
		// unlisted bitrates land on the defaults and the sub resolution is QVGA.
		encoder = open(R.id.cameravideoencoderconfig);
		assertEquals("1024", selected(encoder, R.id.mainvideobitratespinner));
		assertEquals("512", selected(encoder, R.id.subvideobitratespinner));
		assertEquals("QVGA", selected(encoder, R.id.subvideoresolutionspinner));
		((Spinner) encoder.findViewById(R.id.mainvideofpsspinner)).setSelection(5);
		((Spinner) encoder.findViewById(R.id.subvideobitratespinner)).setSelection(5);
		// Runs the queued spinner selection callbacks before the set button reads the choices.
		idle();
		encoder.findViewById(R.id.videoparamset).performClick();
		encoder = open(R.id.cameravideoencoderconfig);
		// Position 5 gives 30 on the main frame rate and 128 on the sub bitrate; the other three
		// are unchanged by this save.
		assertArrayEquals(new Object[] {"30", "1024", "QVGA", "10", "128"}, new Object[] {selected(encoder, R.id.mainvideofpsspinner),
				selected(encoder, R.id.mainvideobitratespinner), selected(encoder, R.id.subvideoresolutionspinner),
				selected(encoder, R.id.subvideofpsspinner), selected(encoder, R.id.subvideobitratespinner)});
	}

	@Test
	public void timeZoneAndTipLanguageAreStoredAndShownOnReopening() throws Exception {
		CameratimezoneCfgActivity time = open(R.id.datetimecfg);
		time.findViewById(R.id.cameratimezone).performClick();
		Activity zones = openChild(time);
		ListView zoneList = (ListView) zones.findViewById(R.id.lvzone);
		// The device's zone is preselected at position 20 of the list.
		assertEquals(20, zoneList.getCheckedItemPosition());
		zoneList.performItemClick(null, 12, 12);
		// Title button 0, the left one, finishes the choice, and returnResult delivers it to the
		// time screen.
		clickTitle(zones, 0);
		returnResult(time, zones);
		time.findViewById(R.id.cameratiplanguage).performClick();
		Activity language = openChild(time);
		language.findViewById(R.id.langen).performClick();
		clickTitle(language, 0);
		returnResult(time, language);
		// This button sends both choices; the reopening below checks that the device kept them.
		time.findViewById(R.id.timezoneset).performClick();

		time = open(R.id.datetimecfg);
		time.findViewById(R.id.cameratimezone).performClick();
		assertEquals(12, ((ListView) openChild(time).findViewById(R.id.lvzone)).getCheckedItemPosition());
		time.findViewById(R.id.cameratiplanguage).performClick();
		assertTrue(((RadioButton) openChild(time).findViewById(R.id.langen)).isChecked());
	}

	@Test
	public void imageFlipsAreShownAndSet() throws Exception {
		CameraViewCfgActivity view = open(R.id.cameraviewconfig);
		CheckBox flip = (CheckBox) view.findViewById(R.id.viewtopbottom);
		assertFalse(flip.isChecked());
		flip.performClick();
		view.findViewById(R.id.cameraviewset).performClick();
		awaitToast(view, R.string.set_cameraview_success);
		// a device that refuses the change, as the SDK reports it
		Method reply = CameraViewCfgActivity.class.getDeclaredMethod("JniTransInfo", int.class, Object.class);
		// JniTransInfo is private, so reflection opens it; it gets the set-view id with a result
		// array whose first value is 0.
		reply.setAccessible(true);
		reply.invoke(view, Constants.JNI_SETCAMERAVIEW_ID, new int[] {0});
		awaitToast(view, R.string.set_camera_failed);
		view = open(R.id.cameraviewconfig);
		// The refused reply changes nothing on the device: the flip saved earlier stays, and
		// left-right stays off.
		assertTrue(((CheckBox) view.findViewById(R.id.viewtopbottom)).isChecked());
		assertFalse(((CheckBox) view.findViewById(R.id.viewleftright)).isChecked());
	}

	@Test
	public void audioVolumesAreShownAndOnlyChangesSent() throws Exception {
		CamerAudioCfgActivity audio = open(R.id.cameraudioparamconfig);
		SeekBar in = (SeekBar) audio.findViewById(R.id.seekBarAudioIn);
		SeekBar coefficient = (SeekBar) audio.findViewById(R.id.seekBarAudioExOut);
		assertEquals(80, in.getProgress());
		assertEquals(50, coefficient.getProgress());
		in.setProgress(30);
		coefficient.setProgress(70);
		audio.findViewById(R.id.audioparamset).performClick();
		awaitToast(audio, R.string.set_cameraaudio_success);
		// Clears toasts so the second press can be checked for sending nothing.
		ShadowToast.reset();
		// Pressed again with the volumes exactly as just saved.
		audio.findViewById(R.id.audioparamset).performClick();

		audio = open(R.id.cameraudioparamconfig);
		// A set that reaches the device shows a toast, as the first press did, so no toast means
		// nothing was sent.
		assertNull("an unchanged volume is not sent", ShadowToast.getLatestToast());
		assertEquals(30, ((SeekBar) audio.findViewById(R.id.seekBarAudioIn)).getProgress());
		// The out volume was never touched and keeps its 80.
		assertEquals(80, ((SeekBar) audio.findViewById(R.id.seekBarAudioOut)).getProgress());
		assertEquals(70, ((SeekBar) audio.findViewById(R.id.seekBarAudioExOut)).getProgress());
	}

	@Test
	public void recordPlanIsShownAndSavedWithItsWeeklyGrid() throws Exception {
		CameraRecordCfgActivity plan = open(R.id.cameravideorecordconfig);
		assertTrue(((SwitchView) plan.findViewById(R.id.recordonoff)).isOpened());
		assertEquals(R.id.mainstream, ((RadioGroup) plan.findViewById(R.id.videoresolution)).getCheckedRadioButtonId());
		assertEquals(R.id.file_10min, ((RadioGroup) plan.findViewById(R.id.avfileduration)).getCheckedRadioButtonId());
		AdapterView<?> grid = (AdapterView<?>) plan.findViewById(R.id.frag_record_gv);
		plan.findViewById(R.id.planselall).performClick();
		// Select all marks cells near both ends of the grid, 1 and 383.
		assertTrue(red(grid, 1) && red(grid, 383));
		plan.findViewById(R.id.planselclear).performClick();
		grid.performItemClick(null, 27, 27); // day 2, 01:30
		// Turns recording off, the opposite of the device's start state.
		plan.findViewById(R.id.recordonoff).performClick();
		((RadioGroup) plan.findViewById(R.id.videoresolution)).check(R.id.substream);
		((RadioGroup) plan.findViewById(R.id.avfileduration)).check(R.id.file_30min);
		// Title button 1, the right one, saves the plan.
		clickTitle(plan, 1);
		awaitToast(plan, R.string.set_camerarecordcfg_success);

		plan = open(R.id.cameravideorecordconfig);
		assertFalse(((SwitchView) plan.findViewById(R.id.recordonoff)).isOpened());
		assertEquals(R.id.substream, ((RadioGroup) plan.findViewById(R.id.videoresolution)).getCheckedRadioButtonId());
		assertEquals(R.id.file_30min, ((RadioGroup) plan.findViewById(R.id.avfileduration)).getCheckedRadioButtonId());
		grid = (AdapterView<?>) plan.findViewById(R.id.frag_record_gv);
		assertTrue(red(grid, 27));
		// Neighbours 28 and 19 stay unmarked, showing that the clear and the single click were
		// stored, not the earlier select-all.
		assertFalse(red(grid, 28) || red(grid, 19));
	}

	@Test
	public void motionDetectionIsShownOverTheCoverAndSaved() throws Exception {
		CameraVideoMotionDetectActivity motion = open(R.id.cameravideomotionconfig);
		AdapterView<?> area = (AdapterView<?>) motion.findViewById(R.id.motion_area_gv);
		// The grid background is the 8-pixel-wide JPEG written in setup, so the channel picture
		// shows under the motion area.
		assertEquals(8, ((BitmapDrawable) area.getBackground()).getBitmap().getWidth());
		assertFalse(((SwitchView) motion.findViewById(R.id.motiononoff)).isOpened());
		assertEquals(R.id.sensitive_2, ((RadioGroup) motion.findViewById(R.id.videomotion)).getCheckedRadioButtonId());
		assertEquals(R.id.motion_10sec, ((RadioGroup) motion.findViewById(R.id.motionduration)).getCheckedRadioButtonId());
		motion.findViewById(R.id.motiononoff).performClick();
		motion.findViewById(R.id.motionaudiooutonoff).performClick();
		((RadioGroup) motion.findViewById(R.id.videomotion)).check(R.id.sensitive_4);
		((RadioGroup) motion.findViewById(R.id.motionduration)).check(R.id.motion_60sec);
		area.performItemClick(null, 239, 239);
		clickTitle(motion, 1);
		awaitToast(motion, R.string.set_cameravideomotion_success);

		motion = open(R.id.cameravideomotionconfig);
		assertTrue(((SwitchView) motion.findViewById(R.id.motiononoff)).isOpened());
		assertTrue(((SwitchView) motion.findViewById(R.id.motionaudiooutonoff)).isOpened());
		assertEquals(R.id.sensitive_4, ((RadioGroup) motion.findViewById(R.id.videomotion)).getCheckedRadioButtonId());
		assertEquals(R.id.motion_60sec, ((RadioGroup) motion.findViewById(R.id.motionduration)).getCheckedRadioButtonId());
		area = (AdapterView<?>) motion.findViewById(R.id.motion_area_gv);
		assertTrue(red(area, 239));
		// Cell 0 stays clear, so only the clicked cell was added to an empty area.
		assertFalse(red(area, 0));
	}

	@Test
	public void rebootDropsTheLinkAndTheDeviceComesBack() throws Exception {
		settings.findViewById(R.id.rebootipc).performClick();
		assertEquals(settings.getString(R.string.noti_ipc_reboot), ShadowToast.getTextOfLatestToast());
		// The dropped link shows up on the device list as a login-failure toast.
		awaitToast(list, R.string.login_failed);
		// Logging in again and reaching the settings shows that the device is back.
		assertNotNull(settingsOf(0));
	}
}
