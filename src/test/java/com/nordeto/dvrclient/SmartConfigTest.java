/*
 * Tests the Wi-Fi setup screen opened from the device list's add dialog. open() fills in its SSID
 * and key. One test uses a DeviceStandIn with an unconfigured device and checks that starting
 * smart config adds it and returns a result that lists it. Another test listens on a plain
 * loopback UDP socket, named in the rsdk.lan.addr property, and uses received() to see what the
 * screen sends and when it stops. The last test reads back the QR screen's drawn modules and
 * decodes them into a Wi-Fi QR string. setWifi makes the phone report the Home network.
 */
package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** Wi-Fi smart config and its QR code, from the device list's add dialog. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {

	private static Activity open(P2PDevicelistActivity list, String ssid, String key) {
		// The network item of the add dialog starts this screen for a result, and
		// openFromAddDialog shows it.
		Activity screen = openFromAddDialog(list, R.id.llConfigNetwork);
		((EditText) screen.findViewById(R.id.ssid)).setText(ssid);
		((EditText) screen.findViewById(R.id.Password)).setText(key);
		return screen;
	}

	/** The next datagram on the socket within the time, or null. */
	private static String received(DatagramSocket socket, int millis) throws Exception {
		// The buffer holds 512 bytes; a longer datagram is cut to that length.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		// With the timeout set, receive throws SocketTimeoutException after millis, which turns
		// into null below.
		socket.setSoTimeout(millis);
		try {
			socket.receive(packet);
			// Decodes only the received length, not the whole buffer.
			return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	@Test
	public void unconfiguredDeviceTakesTheCredentialsAndItsNameIsSaved() throws Exception {
		// The second device's spec ends in unconfigured; it is the one smart config should find.
		DeviceStandIn devices = new DeviceStandIn("IPC001:Front:640x360", "IPC002:New:640x360:unconfigured");
		try {
			saveDevices(new String[] {"Front", "IPC001"});
			setWifi("Home");
			P2PDevicelistActivity list = launch();
			Activity screen = open(list, "Home", "secret");
			screen.findViewById(R.id.smartconfigstart).performClick();
			// The expected toast is the success text followed by the device id IPC002.
			String added = screen.getString(R.string.wifi_smartconfig_success_1) + "IPC002";
			waitFor(added, () -> added.equals(ShadowToast.getTextOfLatestToast()));
			// The progress dialog is closed once the device is added.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// The left title button leaves the screen with SMARTCONFIGACTIVITY_RESULT.
			clickTitle(screen, 0);
			assertEquals(Constants.SMARTCONFIGACTIVITY_RESULT, shadowOf(screen).getResultCode());
			// Passing the result back makes the list show the new device as row 1, after Front.
			returnResult(list, screen);
			ListView rows = (ListView) list.findViewById(R.id.list_devices);
			assertEquals(Arrays.asList("IPC02"), texts(rows.getAdapter().getView(1, null, rows)));
		} finally {
			devices.stop();
		}
	}

	@Test
	public void sendsNothingWithoutSsidOrKeyAndStopsSendingOnStop() throws Exception {
		// Port 0 lets the system pick a free port on loopback.
		DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		System.setProperty("rsdk.lan.addr", "127.0.0.1:" + device.getLocalPort());
		setWifi("Home");
		P2PDevicelistActivity list = launch();
		// The key is empty on the first start and the SSID is empty on the second; 1.5 s of
		// silence shows neither one sent anything.
		Activity screen = open(list, "Home", "");
		screen.findViewById(R.id.smartconfigstart).performClick();
		((EditText) screen.findViewById(R.id.ssid)).setText("");
		((EditText) screen.findViewById(R.id.Password)).setText("secret");
		screen.findViewById(R.id.smartconfigstart).performClick();
		assertNull(received(device, 1500));

		((EditText) screen.findViewById(R.id.ssid)).setText("Home");
		screen.findViewById(R.id.smartconfigstart).performClick();
		// Both SSID and key appear in the datagram, each followed by a NUL.
		assertTrue(received(device, 1500).contains("Home\0secret\0"));
		screen.findViewById(R.id.smartconfigstop).performClick();
		// Drains the datagrams already queued before stop, 50 ms each, so only later ones count as
		// still sending.
		while (received(device, 50) != null)
			;
		assertNull(received(device, 1500));
		device.close();
	}

	@Test
	public void qrScreenEncodesSsidAndKeyOnItsSurface() throws Exception {
		setWifi("Home");
		Activity screen = open(launch(), "Home", "secret");
		// The QR button starts the QR screen for a result, and openChild shows it.
		screen.findViewById(R.id.smartconfigqrcodestart).performClick();
		Activity qr = openChild(screen);
		assertEquals("secret", qr.getIntent().getStringExtra("key"));
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) qr.findViewById(R.id.surfaceView1)).getFakeSurfaceHolder();
		// The fake holder's callbacks are called by hand with a 1080x1080 surface, and the screen
		// must not finish.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1080);
		}
		assertFalse(qr.isFinishing());

		// A real surface gets the code's modules drawn on it; read back, they decode to the SSID and key.
		Surface surface = new Surface(new SurfaceTexture(0));
		((SmartConfigQRcodeShowActivity) qr).startQRPreview("Home", "secret", 330, surface);
		// Robolectric's legacy canvas records each drawn rectangle, and these are read back as
		// modules.
		ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) shadowOf(surface.lockCanvas(null));
		int[] pixels = new int[330 * 330];
		// -1 is opaque white, the background of the 330x330 image.
		Arrays.fill(pixels, -1);
		for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
			ShadowCanvas.RectPaintHistoryEvent module = canvas.getDrawnRect(i);
			// Fills each rectangle's rows black from left up to, but not including, right.
			for (int y = (int) module.top; y < (int) module.bottom; y++)
				Arrays.fill(pixels, y * 330 + (int) module.left, y * 330 + (int) module.right, 0xFF000000);
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(330, 330, pixels)));
		// The decoded text carries the SSID, WPA and the key in the WIFI: form.
		assertEquals("WIFI:S:Home;T:WPA;P:secret;;", new QRCodeReader().decode(bitmap).getText());
	}
}
