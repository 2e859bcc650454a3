/*
 * Tests the remote recordings screen of a channel and the player it opens. Each test uses
 * records() to start a DeviceStandIn whose records live in a cache folder. It saves that device as
 * the only entry, logs in from the launched device list and follows the screens to
 * RemoteRecordListActivity. pick() drives the date picker that sits in timerContainer. play()
 * double-taps the first row and reports the player's surface as created. The devices field is
 * shared with the @After method so whatever a test started is stopped, and folder lets a test
 * delete the recordings after they were listed.
 */
package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A channel's recordings on the device, by day, and playing one from the device. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRecordsTest {
	/**
	 * Kept in a field so stopDevices stops the device even when an assertion fails midway.
	 */
	private DeviceStandIn devices;
	private File folder;

	@After
	public void stopDevices() throws Exception {
		// Stays null in theBarShowsHowFarPlaybackIs, which builds the player directly without
		// records().
		if (devices != null)
			devices.stop();
	}

	/** Starts a device with 3 s sample recordings ("N [yyyyMMdd]" per channel), logs in and opens a channel's records. */
	private Activity records(int channel, String... samples) throws Exception {
		// mkdirs' result is not checked, so the folder may already exist from an earlier run.
		folder = new File(context().getCacheDir(), "sd");
		folder.mkdirs();
		// The spec's records= part points the device at the folder, where the samples are written.
		devices = new DeviceStandIn("IPC001:Front:320x180,160x90:records=" + folder);
		// Fails at once if the device rejects a samples command rather than later with an empty
		// list.
		for (String s : samples)
			assertEquals("ok", devices.command("samples IPC001 " + s));
		// A two-element array saves a P2P entry, so the list has one row and login(list, 0) taps
		// it.
		saveDevices(new String[] {"Front", "IPC001"});
		P2PDevicelistActivity list = launch();
		login(list, 0);
		// The channel argument chooses which row's cloud-video button opens the records screen.
		ListView rows = (ListView) next(list, CameralistActivity.class).findViewById(R.id.list_devices);
		rows.getAdapter().getView(channel, null, rows).findViewById(R.id.list_device_cloudvideo).performClick();
		Activity records = next(list, RemoteRecordListActivity.class);
		// query_load shows while a day is queried, so once it is hidden the first day's answer is
		// on screen.
		waitFor("records", () -> !records.findViewById(R.id.query_load).isShown());
		return records;
	}

	private static ListView list(Activity records) {
		return (ListView) records.findViewById(R.id.list_records);
	}

	/** Sets the picker's day (when given) and taps its cancel (0) or OK (1) button. */
	private static void pick(Activity records, int button, int... day) {
		// The picker is the container's first child: a DatePicker at index 0 and a row of buttons
		// at index 1.
		ViewGroup picker = (ViewGroup) ((ViewGroup) records.findViewById(R.id.timerContainer)).getChildAt(0);
		// DatePicker months count from 0, so (2024, 0, 2) is 2 January 2024.
		if (day.length > 0)
			((android.widget.DatePicker) picker.getChildAt(0)).updateDate(day[0], day[1], day[2]);
		((ViewGroup) picker.getChildAt(1)).getChildAt(button).performClick();
		// Runs what the click posted before the caller asserts.
		idle();
	}

	private static RemotePlayActivity play(Activity records) throws Exception {
		// A single click does not open the player: two clicks on row 0 make the double tap.
		list(records).performItemClick(null, 0, 0);
		list(records).performItemClick(null, 0, 0);
		RemotePlayActivity play = (RemotePlayActivity) next(records, RemotePlayActivity.class);
		// Robolectric never creates the surface, so without this the player would not start.
		surface(play, true);
		return play;
	}

	@Test
	public void listsTodaysRecordingsAndAPickedDays() throws Exception {
		// Channel 1 with one sample for today and one argument dated 2 January 2024.
		Activity records = records(1, "1", "2 20240102");
		ListView list = list(records);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((String) list.getAdapter().getItem(0)).endsWith("_ch1.avi"));

		// The picker lives in this container while shown; zero children means it was dismissed.
		ViewGroup container = (ViewGroup) records.findViewById(R.id.timerContainer);
		// The title's right button opens the picker.
		clickTitle(records, 1);
		pick(records, 1, 2024, 0, 2);
		// The adapter can be null while the new day is queried, hence the null check before
		// counting.
		waitFor("picked day", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("20240102_090000_ch1.avi", list.getAdapter().getItem(1));
		assertEquals(0, container.getChildCount());

		// A day the device reported no recordings for: the empty state at once, the picker stays until cancelled.
		clickTitle(records, 1);
		pick(records, 1, 2024, 0, 3);
		// A null adapter together with a hidden query_load shows the empty day was answered
		// without a new query.
		assertNull(list.getAdapter());
		assertFalse("not asked", records.findViewById(R.id.query_load).isShown());
		assertTrue(records.findViewById(R.id.list_records_novideo).isShown());
		// Cancel with no day set only dismisses the picker.
		pick(records, 0);
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void doubleTapPlaysWithLengthPauseSeekAndFullScreen() throws Exception {
		Activity records = records(0, "1");
		RemotePlayActivity play = play(records);
		// A second double tap while the player is open must start nothing.
		list(records).performItemClick(null, 0, 0);
		list(records).performItemClick(null, 0, 0);
		assertNull("one player at a time", shadowOf(records).getNextStartedActivityForResult());
		TextView length = (TextView) play.findViewById(R.id.record_endTime);
		SeekBar bar = (SeekBar) play.findViewById(R.id.record_seekbar);
		// A 3 s sample shows length 00:03, and the wait ends only once loading has finished.
		waitFor("length", () -> "00:03".equals(length.getText().toString()) && !play.findViewById(R.id.record_play_load).isShown());
		// For 3 s the bar holds positions 0, 1 and 2, so its maximum is 2.
		assertEquals("the bar spans the recording's seconds", 2, bar.getMax());

		play.findViewById(R.id.record_play_pause).performClick();
		idle();
		int paused = bar.getProgress();
		// A 1.3 s wait is longer than one second, so a bar that was still running would have
		// moved.
		Thread.sleep(1300);
		idle();
		assertEquals("paused", paused, bar.getProgress());
		bar.setProgress(1);
		// setProgress alone does not seek; the seek starts from onStopTrackingTouch, which the
		// test calls on the listener itself.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		bar.setProgress(0); // from here the bar shows only what the device plays
		// Progress comes back to 1 only once the device plays from the sought second.
		waitFor("the frame sought", () -> bar.getProgress() == 1);
		play.findViewById(R.id.record_play_pause).performClick();
		waitFor("resumed", () -> bar.getProgress() == 2);

		// record_scale turns full screen on; orientation changes then reach the player through
		// onConfigurationChanged.
		play.findViewById(R.id.record_scale).performClick();
		orientation(play, Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(View.GONE, play.findViewById(R.id.title).getVisibility());
		orientation(play, Configuration.ORIENTATION_PORTRAIT);
		assertEquals(View.VISIBLE, play.findViewById(R.id.title).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBarShowsHowFarPlaybackIs() throws Exception {
		// Drawn for real in a sandbox of its own, so the screen alone, without the SDK's library.
		SeekBar bar = (SeekBar) Robolectric.buildActivity(RemotePlayActivity.class).setup().get().findViewById(R.id.record_seekbar);
		// Half of the maximum, so the left quarter is played and the right quarter is not.
		bar.setProgress(bar.getMax() / 2);
		// setup() has laid the bar out, so its width and height are real and the bitmap matches
		// them.
		Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		// Both pixels sit on the middle row, one a quarter in and one three quarters in.
		assertNotEquals("played and unplayed parts", drawn.getPixel(bar.getWidth() / 4, bar.getHeight() / 2),
				drawn.getPixel(bar.getWidth() * 3 / 4, bar.getHeight() / 2));
	}

	@Test
	public void leavingAtOnceClosesThePlaybackItOpens() throws Exception {
		RemotePlayActivity play = play(records(0, "1"));
		// The surface is destroyed right after it was created.
		surface(play, false);
		// Longer than a second, so playback that kept going would have moved the bar past 0.
		Thread.sleep(1500);
		idle();
		assertEquals("nothing plays once closed", 0, ((SeekBar) play.findViewById(R.id.record_seekbar)).getProgress());
	}

	@Test
	public void aRecordingThatCannotBeOpenedToastsAndCloses() throws Exception {
		Activity records = records(0, "1");
		// The row is already listed, so deleting the files leaves only the opening to fail.
		for (File f : folder.listFiles())
			f.delete();
		RemotePlayActivity play = play(records);
		String failed = play.getString(R.string.remoteavifile_open_failed);
		waitFor("open failed", () -> failed.equals(ShadowToast.getTextOfLatestToast()) && play.isFinishing());
		// Without the result, the records screen would still count the player as open and start no
		// other.
		returnResult(records, play);
		list(records).performItemClick(null, 0, 0);
		list(records).performItemClick(null, 0, 0);
		assertNotNull("another player once this one closed", shadowOf(records).getNextStartedActivityForResult());
	}
}
