/*
 * Starts the app from its manifest launcher and checks the device list it lands on. One test saves
 * a P2P device and a port-mapped device, prints the screen's visible texts for the start command,
 * and checks the rows, the first row's cover image, the permissions asked and nFirstRun. The other
 * test checks that an absent or cut-off devices file gives an empty list.
 */
package com.nordeto.dvrclient;

import static com.nordeto.dvrclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The launcher lands on the device list. Also the README's start command: it prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSavedDevicesAndAsksPermissionsOnFirstRun() throws Exception {
		saveDevices(new String[] {"Front door", "P2PFRONT01"}, new String[] {"Garage", "10.1.2.3", "8000"});
		P2PDevicelistActivity list = launch();
		System.out.println("Screen: " + list.getClass().getSimpleName() + " " + texts(list.getWindow().getDecorView()));
		ListView rows = (ListView) list.findViewById(R.id.list_devices);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals(Arrays.asList("Front door"), texts(rows.getAdapter().getView(0, null, rows)));
		assertEquals(Arrays.asList("Garage"), texts(rows.getAdapter().getView(1, null, rows)));
		ImageView cover = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_device_deviceimage);
		assertEquals(R.drawable.img_topbox_bg_r, shadowOf(cover.getDrawable()).getCreatedFromResId());
		// The last permission request must include storage, location, camera and audio.
		List<String> asked = Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
		assertEquals(0, ((MyApp) list.getApplication()).nFirstRun);
	}

	@Test
	public void missingOrBrokenFileGivesEmptyList() throws Exception {
		assertEquals(0, ((ListView) launch().findViewById(R.id.list_devices)).getAdapter().getCount());
		// The first launch had no file; this writes XML cut off inside an element, and the list
		// must still be empty.
		FileOutputStream out = new FileOutputStream(devicesFile());
		out.write("<P2PDevices><P2PDevice><index>x".getBytes());
		out.close();
		assertEquals(0, ((ListView) launch().findViewById(R.id.list_devices)).getAdapter().getCount());
	}
}
