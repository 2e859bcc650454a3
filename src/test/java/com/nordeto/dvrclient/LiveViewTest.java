package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The live view from the channel list, local records and local playback of a recording. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private DeviceStandIn devices;
	private P2PDevicelistActivity list;
	private Activity cameras;

	@After
	public void stopDevices() throws Exception {
		if (devices != null)
			devices.stop();
	}

	/** Logs in to IPC001 with these channels and opens the live view of channel ch, its surface created. */
	private RealPlayActivity live(String channels, int ch) throws Exception {
		// channels is a comma list of WxH sizes, one per channel, so "1280x720,640x360" gives two
		// channels.
		devices = new DeviceStandIn("IPC001:Front:" + channels);
		saveDevices(new String[] {"Front", "IPC001"});
		list = launch();
		login(list, 0);
		cameras = next(list, CameralistActivity.class);
		ListView chans = (ListView) cameras.findViewById(R.id.list_devices);
		chans.getAdapter().getView(ch, null, chans).findViewById(R.id.list_device_livevideo).performClick();
		RealPlayActivity live = (RealPlayActivity) openChild(cameras);
		surface(live, true);
		return live;
	}

	private static void touch(Activity activity, int id, int action) {
		// Sends one event at (0,0) with the given action, which is enough for the press-and-hold
		// buttons that react to down and up.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Waits until the device's live state of channel ch shows the text. */
	private void device(int ch, String text) throws Exception {
		waitFor(text, () -> devices.command("live IPC001 " + ch).contains(text));
	}

	private static void toast(int text) throws Exception {
		waitFor("toast", () -> context().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int coverWidth(ImageView image) {
		// The cover is measured by its bitmap width, which tells which stream size the cover came
		// from.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void previewLoadsPtzMovesFullScreenTogglesAndLeavingKeepsTheCover() throws Exception {
		RealPlayActivity live = live("1280x720,640x360", 0);
		View loading = live.findViewById(R.id.live_play_load);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The loading view shows until the first frame arrives and is then gone.
		waitFor("first frame", () -> loading.getVisibility() == View.GONE);

		live.findViewById(R.id.live_ptz).performClick();
		int[] buttons = {R.id.ptz_up_btn, R.id.ptz_down_btn, R.id.ptz_left_btn, R.id.ptz_right_btn};
		String[] moves = {"ptz=up pan=0 tilt=1", "ptz=down pan=0 tilt=0", "ptz=left pan=-1", "ptz=right pan=0"};
		// Each PTZ button moves only while held. Its down must show that move in the device state,
		// and its up must show ptz=stop before the next button is tried.
		for (int i = 0; i < 4; i++) {
			touch(live, buttons[i], MotionEvent.ACTION_DOWN);
			device(0, moves[i]);
			touch(live, buttons[i], MotionEvent.ACTION_UP);
			device(0, "ptz=stop");
		}

		live.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // as the manifest's screenOrientation on a device
		live.findViewById(R.id.live_scale).performClick();
		// The scale button requests reverse landscape. orientation() then feeds the matching
		// configuration, which hides the title.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, live.getRequestedOrientation());
		orientation(live, Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(View.GONE, live.findViewById(R.id.title).getVisibility());
		// Back while in full screen restores portrait without finishing the activity.
		back(live);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
		assertFalse(live.isFinishing());
		orientation(live, Configuration.ORIENTATION_PORTRAIT);
		assertEquals(View.VISIBLE, live.findViewById(R.id.live_use_layout).getVisibility());

		// Waits until channel 0 is on stream 1. The 640 width expected below is the second size
		// given for channel 0, so the kept cover comes from those frames.
		device(0, "stream=1");
		Thread.sleep(300); // frames of the fluent stream
		// A real back key now finishes the live view. The surface is then destroyed and the result
		// is handed to the channel list.
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(live.isFinishing());
		surface(live, false);
		returnResult(cameras, live);
		ListView chans = (ListView) cameras.findViewById(R.id.list_devices);
		// Both the channel row's cover and, after the channel list returns to the device list, the
		// device row's cover show a 640-wide image.
		assertEquals(640, coverWidth((ImageView) chans.getAdapter().getView(0, null, chans).findViewById(R.id.list_device_ipcimage)));
		clickTitle(cameras, 0);
		returnResult(list, cameras);
		ListView rows = (ListView) list.findViewById(R.id.list_devices);
		assertEquals(640, coverWidth((ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_device_deviceimage)));
	}

	private static void quality(Activity live, int button) {
		live.findViewById(R.id.live_mode).performClick();
		// The quality choices sit in a popup window, found as the latest one the application
		// shadow recorded.
		PopupWindow popup = shadowOf(live.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	@Test
	public void streamSwitchTellsSuccessOrRefusalButSurfaceSwitchStaysSilent() throws Exception {
		// Channel 1 is too small to have a fluent sub stream: the device refuses to switch it to fluent.
		RealPlayActivity live = live("1280x720,320x240", 1);
		// Opening the surface selects a stream without any toast. The sleep and idle give a late
		// toast time to appear before asserting none came.
		Thread.sleep(300);
		idle();
		assertNull(ShadowToast.getLatestToast());
		// Choosing HD toasts success and leaves channel 1 on stream 0.
		quality(live, R.id.quality_hd_btn);
		toast(R.string.change_videoresolution_success);
		device(1, "stream=0");
		// Choosing fluent on channel 1 toasts failure and the device still reports stream 0.
		// Channel 0 is checked to be on stream 0 as well.
		quality(live, R.id.quality_flunet_btn);
		toast(R.string.change_videoresolution_failed);
		device(1, "stream=0");
		device(0, "stream=0");
	}

	@Test
	public void listenAndPushToTalkWithAudioFocus() throws Exception {
		RealPlayActivity live = live("640x360", 0);
		// Sound on starts listening and requests audio focus with the activity's own listener.
		live.findViewById(R.id.live_sound).performClick();
		device(0, "audio=on talk=0");
		ShadowAudioManager audio = shadowOf((AudioManager) live.getSystemService(AudioManager.class));
		assertSame(live.mAudioFocusListener, audio.getLastAudioFocusRequest().listener);
		// Holding talk pauses listening and turns talk on; releasing it restores listening and
		// turns talk off.
		touch(live, R.id.live_talk, MotionEvent.ACTION_DOWN);
		device(0, "audio=paused talk=1");
		touch(live, R.id.live_talk, MotionEvent.ACTION_UP);
		device(0, "audio=on talk=0");
		// Losing focus turns the device's audio off and regaining focus turns it back on, so the
		// focus listener drives the device state.
		live.mAudioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		device(0, "audio=off");
		live.mAudioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		device(0, "audio=on");
		// Sound off stops audio and abandons focus with the same listener that requested it.
		live.findViewById(R.id.live_sound).performClick();
		device(0, "audio=off");
		assertSame(live.mAudioFocusListener, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void recordSnapshotThenListAndPlayTheRecording() throws Exception {
		RealPlayActivity live = live("640x360", 0);
		waitFor("first frame", () -> live.findViewById(R.id.live_play_load).getVisibility() == View.GONE);
		// With storage removed, recording only toasts no_sdcard_forrecord. Once storage is
		// mounted, two clicks about 1.5 seconds apart record a short clip.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		live.findViewById(R.id.live_record).performClick();
		toast(R.string.no_sdcard_forrecord);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		live.findViewById(R.id.live_record).performClick();
		Thread.sleep(1500);
		live.findViewById(R.id.live_record).performClick();

		// The snapshot toasts success and broadcasts a media scan for a file in the public
		// Pictures folder. The test reads that file back and expects a picture 320 wide.
		live.findViewById(R.id.live_screenshot).performClick();
		toast(R.string.snap_picture_success);
		waitFor("gallery told", () -> !shadowOf(live.getApplication()).getBroadcastIntents().isEmpty());
		Intent scan = shadowOf(live.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File snap = new File(scan.getData().getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), snap.getParentFile());
		assertEquals(320, BitmapFactory.decodeFile(snap.getPath()).getWidth());

		// An empty zz.avi beside the recordings gives the list a second, unplayable entry. Item 0
		// is expected to be the ch0_ recording, which leaves zz.avi at position 1.
		File broken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zz.avi");
		new FileOutputStream(broken).close();
		clickTitle(list, 0);
		list.findViewById(R.id.localrecord).performClick();
		Activity records = openChild(list);
		ListView files = (ListView) records.findViewById(R.id.list_records);
		// The test waits for the adapter to be set before counting the records.
		waitFor("records", () -> files.getAdapter() != null);
		assertEquals(2, files.getAdapter().getCount());
		assertTrue(((String) files.getAdapter().getItem(0)).startsWith(broken.getParent() + "/ch0_"));

		files.performItemClick(null, 0, 0);
		files.performItemClick(null, 0, 0);
		Activity player = openChild(records);
		surface(player, true);
		SeekBar seek = (SeekBar) player.findViewById(R.id.record_seekbar);
		// Playback runs to progress 100, and the end time reads 00:01 or 00:02 for a clip of about
		// 1.5 seconds.
		waitFor("played", () -> seek.getProgress() == 100);
		assertTrue(((TextView) player.findViewById(R.id.record_endTime)).getText().toString().matches("00:0[12]"));
		// While paused, a seek to 30 is applied through the listener's stop-tracking call. The bar
		// still reads 30 after 400 ms, so nothing advances while paused; resuming plays on to 100.
		player.findViewById(R.id.record_play_pause).performClick();
		seek.setProgress(30);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Thread.sleep(400);
		idle();
		assertEquals(30, seek.getProgress());
		player.findViewById(R.id.record_play_pause).performClick();
		waitFor("played again", () -> seek.getProgress() == 100);
		surface(player, false);
		returnResult(records, player);

		// The empty file opens a player that toasts open_localavifile_failed and finishes itself.
		files.performItemClick(null, 1, 1);
		files.performItemClick(null, 1, 1);
		Activity failed = openChild(records);
		surface(failed, true);
		toast(R.string.open_localavifile_failed);
		assertTrue(failed.isFinishing());
	}
}
