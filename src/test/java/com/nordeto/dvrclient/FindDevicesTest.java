package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Devices found by a LAN search and public demo devices, added from the device list's add dialog. */
@RunWith(RobolectricTestRunner.class)
public class FindDevicesTest {
	private DeviceStandIn devices;

	@After
	public void stopDevices() throws Exception {
		devices.stop();
	}

	/** Opens a search screen from the add dialog and starts its search. */
	private static Activity start(P2PDevicelistActivity list, int item) {
		Activity screen = openFromAddDialog(list, item);
		screen.findViewById(R.id.startlansearch).performClick();
		return screen;
	}

	/** Searches and waits for the found P2P names. */
	private static Activity search(P2PDevicelistActivity list, int item, String... names) throws Exception {
		Activity screen = start(list, item);
		ListView found = (ListView) screen.findViewById(R.id.devicesview);
		// The found list has two rows beyond the devices, and device names start at position 1.
		// For two names, the wait is for four rows, and positions 1 and 2 are compared.
		waitFor("found devices", () -> found.getAdapter().getCount() == names.length + 2);
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) found.getAdapter().getView(i + 1, null, found)).getText().toString());
		return screen;
	}

	private static List<String> rows(P2PDevicelistActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.list_devices);
		String[] names = new String[rows.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = texts(rows.getAdapter().getView(i, null, rows)).get(0);
		return Arrays.asList(names);
	}

	@Test
	public void lanSearchAddsNewDevicesAndRefreshesKnownOnes() throws Exception {
		// IPC003 is unconfigured and must not appear in the search, while IPC001 is already saved
		// as Front.
		devices = new DeviceStandIn("IPC001:Front:640x360", "IPC002:Back:640x360", "IPC003:New:640x360:unconfigured");
		saveDevices(new String[] {"Front", "IPC001"});
		P2PDevicelistActivity list = launch();
		Activity screen = search(list, R.id.llSearchNetwork, "IPC001", "IPC002");
		screen.findViewById(R.id.stoplansearch).performClick();
		screen.findViewById(R.id.adddevice).performClick();
		assertEquals(Constants.P2PDEVICELANSEARCHACTIVITY_RESULT, shadowOf(screen).getResultCode());
		returnResult(list, screen);
		assertEquals(Arrays.asList("Front", "IPC02"), rows(list));
		List<P2PDeviceInfo> saved = P2PDeviceXML.getP2PDevices(new FileInputStream(devicesFile()));
		assertEquals("127.0.0.1", saved.get(0).getDnsname());
		assertEquals(devices.port("IPC001"), (int) saved.get(0).getDnsport());
		assertEquals("IPC002", saved.get(1).getP2pname());
	}

	@Test
	public void anUnreadableDeviceFileIsKeptAndTheListStaysAsItIs() throws Exception {
		devices = new DeviceStandIn("IPC002:Back:640x360");
		P2PDevicelistActivity list = launch();
		// The device file is made unparseable only after launch, so the list itself loaded
		// normally.
		byte[] broken = "<P2PDevices><P2PDevice><index>x</index>".getBytes();
		Files.write(devicesFile().toPath(), broken);
		Activity screen = search(list, R.id.llSearchNetwork, "IPC002");
		screen.findViewById(R.id.adddevice).performClick();
		// Adding fails: the screen stays open and the broken bytes are left exactly as written.
		assertFalse(screen.isFinishing());
		assertArrayEquals(broken, Files.readAllBytes(devicesFile().toPath()));
		// The screen did not finish, so the result is delivered by hand to check that the list
		// then shows no rows.
		shadowOf(list).receiveResult(screen.getIntent(), Constants.P2PDEVICELANSEARCHACTIVITY_RESULT, null);
		assertEquals(0, rows(list).size());
	}

	@Test
	public void publicDemoDevicesAreAddedWithTheirNicknames() throws Exception {
		// Only pubdemo devices are listed, including the offline IPC003; IPC002, without the flag,
		// is not.
		devices = new DeviceStandIn("IPC001:Front:640x360:pubdemo", "IPC002:Back:640x360", "IPC003:Lobby:640x360:pubdemo:offline");
		P2PDevicelistActivity list = launch();
		Activity screen = search(list, R.id.llPubDemoDev, "IPC001", "IPC003");
		screen.findViewById(R.id.adddevice).performClick();
		returnResult(list, screen);
		assertEquals(Arrays.asList("Front", "Lobby"), rows(list));
	}

	@Test
	public void noPublicDemoDevicesToastsSo() throws Exception {
		devices = new DeviceStandIn("IPC002:Back:640x360");
		P2PDevicelistActivity list = launch();
		start(list, R.id.llPubDemoDev);
		String none = list.getString(R.string.no_p2pdevicepubdemo);
		// With no pubdemo devices, the search ends in the no_p2pdevicepubdemo toast, which waitFor
		// polls for rather than checking once.
		waitFor(none, () -> none.equals(ShadowToast.getTextOfLatestToast()));
	}
}
