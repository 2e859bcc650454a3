/*
 * Scans a QR code into P2PDeviceAddActivity's P2P name field with neither a camera nor GL. Every
 * media source is reported as 300 ms long and prepared at once. The preview renderer's callbacks
 * are called by hand, and frames go in through ShadowCamera's preview callback. settle() runs the
 * queued messages of every live looper twice before each check. A plain grey frame leaves the
 * field as it was. A frame with a code fills the field, vibrates, stops scanning and releases the
 * camera. A second scan can then be started and stopped.
 */
package com.talsavel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nordeto.dvrclient.P2PDeviceAddActivity;
import com.nordeto.dvrclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZXingViewScanTest {

	@Test
	public void scanFillsP2PNameFromQrFrame() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		P2PDeviceAddActivity activity = Robolectric.setupActivity(P2PDeviceAddActivity.class);
		EditText p2pName = (EditText) activity.findViewById(R.id.edp2pname);
		ZXingView zxing = (ZXingView) activity.findViewById(R.id.zxing_view);
		p2pName.setText("before");
		activity.findViewById(R.id.btn_startQRscan).performClick();
		// No EGL here: do the GL host's part, the renderer then hands its SurfaceTexture to ZXingView.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(zxing.getChildAt(0), "mPreviewRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, zxing.getWidth(), zxing.getHeight());
		settle();
		// The camera is read from the camera manager's mCamera field to reach its shadow.
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(zxing.getCameraManager(), "mCamera"));
		assertTrue(camera.isPreviewing());

		// NV21 at 640x480 is 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 128 everywhere gives a uniform grey frame with nothing to decode.
		Arrays.fill(frame, (byte) 128);
		camera.invokePreviewCallback(frame);
		settle();
		assertEquals("before", p2pName.getText().toString());

		// A 640x480 NV21 frame with a QR code in its middle; only a newly requested frame gets decoded.
		BitMatrix qr = new QRCodeWriter().encode("TEST-123456-ABCDE", BarcodeFormat.QR_CODE, 160, 160);
		for (int y = 0; y < 160; y++) {
			for (int x = 0; x < 160; x++) {
				// Writes only luma: rows 160 to 319 and columns 240 to 399, centred since
				// 240+160+240 is 640 and 160+160+160 is 480.
				frame[(160 + y) * 640 + 240 + x] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		camera.invokePreviewCallback(frame);
		settle();
		assertEquals("TEST-123456-ABCDE", p2pName.getText().toString());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow records the length of the last vibration, which must be 200 ms.
		assertEquals(200L, shadowOf(vibrator).getMilliseconds());
		assertFalse(zxing.isScanning());
		assertTrue(camera.isReleased());

		// Stopping released the preview's texture (on the GL thread); a new scan needs the surface again.
		PreviewView preview = (PreviewView) zxing.getChildAt(0);
		// Waits at most 100 times 10 ms for the GL thread to release the texture.
		for (int i = 0; i < 100 && preview.getSurfaceTexture() != null; i++) {
			Thread.sleep(10);
		}
		activity.findViewById(R.id.btn_startQRscan).performClick();
		// Creates the surface again for the new scan, as the GL host would.
		renderer.onSurfaceCreated(null, null);
		settle();
		// Read again, since the new scan may hold another camera object.
		camera = shadowOf((Camera) ReflectionHelpers.getField(zxing.getCameraManager(), "mCamera"));
		activity.findViewById(R.id.btn_stopQRscan).performClick();
		assertTrue(camera.isReleased());
	}

	/** Runs the decode thread's and the UI thread's queued messages. */
	private static void settle() {
		// A second pass runs messages that one looper posted to another during the first pass.
		for (int pass = 0; pass < 2; pass++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Loopers whose thread has ended are skipped.
				if (looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
		}
	}
}
