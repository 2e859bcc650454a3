package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Logging in to a device from the device list, and its channel list. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private DeviceStandIn devices;

	@After
	public void stopDevices() throws Exception {
		if (devices != null)
			devices.stop();
	}

	/** Waits for the login to open the channel list, and returns its rows. */
	private static ListView channels(P2PDevicelistActivity list) throws Exception {
		return (ListView) next(list, CameralistActivity.class).findViewById(R.id.list_devices);
	}

	private static void assertToast(String text) throws Exception {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logsInThroughP2PServerAndListsChannelsUntilBackDisconnects() throws Exception {
		devices = new DeviceStandIn("IPC001:Front:1280x720,640x360");
		saveDevices(new String[] {"Front", "IPC001"});
		// An 8x6 JPEG named for IPC001 channel 1, placed in the files directory, becomes that
		// channel's cover.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(context().getFilesDir(), "IPC001_ch1.jpg"));
		P2PDevicelistActivity list = launch();
		login(list, 0);
		ListView rows = channels(list);
		assertEquals(2, rows.getAdapter().getCount());
		List<ChannelInfo> sizes = ((MyApp) list.getApplication()).mChannelInfoList;
		assertEquals(1280, sizes.get(0).getWidth());
		assertEquals(360, sizes.get(1).getHeight());
		View row = rows.getAdapter().getView(1, null, rows);
		ImageView cover = (ImageView) row.findViewById(R.id.list_device_ipcimage);
		assertEquals(8, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		// Counts /proc/self/fd before and after 20 rebinds of the same row, to check that reading
		// the cover file leaves no descriptors open. At most 9 extra are tolerated.
		int files = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			rows.getAdapter().getView(1, row, rows);
		assertTrue("cover files closed", new File("/proc/self/fd").list().length < files + 10);
		rows.getAdapter().getView(0, row, rows); // channel 0 has no cover
		// The recycled row must not keep channel 1's bitmap; the default drawable resource is
		// expected instead.
		assertEquals(R.drawable.img_topbox_bg_r, shadowOf(cover.getDrawable()).getCreatedFromResId());

		// A live view that kept a cover returns 22; only then does leaving the channel list return 19, which disconnects.
		Activity cameras = (Activity) rows.getContext();
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_device_livevideo).performClick();
		// The started live view is never run; its result is faked as 22, so leaving the channel
		// list then returns the channel list result.
		shadowOf(cameras).receiveResult(shadowOf(cameras).getNextStartedActivityForResult().intent, 22, null);
		clickTitle(cameras, 0);
		assertEquals(Constants.CAMERALISTACTIVITY_RESULT, shadowOf(cameras).getResultCode());
		returnResult(list, cameras);
		// After that result reaches the device list, GetChannelsInfo returns -1.
		assertEquals(-1, list.GetChannelsInfo());
	}

	@Test
	public void eachLoginErrorToastsItsText() throws Exception {
		devices = new DeviceStandIn("IPC001:Front:640x360", "IPC003:Off:640x360:offline");
		saveDevices(new String[] {"Unknown", "NOSUCH"}, new String[] {"Off", "IPC003"});
		P2PDevicelistActivity list = launch();
		login(list, 0);
		assertToast(list.getString(R.string.udf_err_connectno_user));
		login(list, 1);
		assertToast(list.getString(R.string.udf_err_connectuser_offline));
		devices.stop();
		login(list, 1);
		assertToast(list.getString(R.string.udf_err_connectnatserver_timeout));
	}

	@Test
	public void logsInPortMappedAndThroughTheAccessPoint() throws Exception {
		devices = new DeviceStandIn("IPC001:Front:640x360", "IPC002:Back:320x240,320x240,320x240");
		// The first saved device gives a host and port, so its login goes straight to IPC001's
		// loopback port.
		saveDevices(new String[] {"Mapped", "127.0.0.1", "" + devices.port("IPC001")}, new String[] {"Any", "NOSUCH"});
		P2PDevicelistActivity list = launch();
		// a phone without a cellular radio
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		login(list, 0);
		assertEquals(1, channels(list).getAdapter().getCount());

		// With the access point address mapped to IPC002 and the Wi-Fi name set, the second saved
		// device, NOSUCH, logs in and lists IPC002's three channels.
		devices.accessPoint("IPC002");
		setWifi("T260_C_0001");
		login(list, 1);
		assertEquals(3, channels(list).getAdapter().getCount());
	}

	@Test
	public void droppedLinkToastsLoginFailedAndNextLoginConnectsAgain() throws Exception {
		devices = new DeviceStandIn("IPC001:Front:640x360");
		saveDevices(new String[] {"Front", "IPC001"});
		P2PDevicelistActivity list = launch();
		login(list, 0);
		channels(list);
		assertEquals("ok", devices.command("drop IPC001"));
		assertToast(list.getString(R.string.login_failed));
		// A new login after the drop reaches the channel list again.
		login(list, 0);
		assertEquals(1, channels(list).getAdapter().getCount());
	}
}
