package com.talsavel.libyuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In Robolectric's sandbox like the app, which loads the same library there (a JVM loads it in one class loader only). */
@RunWith(RobolectricTestRunner.class)
public class YUVUtilsTest {

	/** A uniform red 2x2 frame (Y 81, U 90, V 240) in each layout gives libyuv ARGB: B, G, R, A in memory. */
	@Test
	public void convertsFramesToArgbAndRotates() {
		byte[] red = {0, 0, (byte) 254, (byte) 255, 0, 0, (byte) 254, (byte) 255, 0, 0, (byte) 254, (byte) 255, 0, 0, (byte) 254, (byte) 255};
		assertArrayEquals(red, YUVUtils.convertI420ToARGB(new byte[]{81, 81, 81, 81, 90, (byte) 240}, 2, 2));
		byte[] argb = new byte[16];
		assertEquals(0, YUVUtils.convertYV12ToARGB(new byte[]{81, 81, 81, 81, (byte) 240, 90}, argb, 2, 2));
		assertArrayEquals(red, argb);
		argb = new byte[16];
		assertEquals(0, YUVUtils.convertNV21ToARGB(new byte[]{81, 81, 81, 81, (byte) 240, 90}, argb, 2, 2));
		assertArrayEquals(red, argb);

		// 3x2 luma turned clockwise becomes 2x3; an I420 4x2 frame becomes 2x4 with its chroma turned too.
		assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, YUVUtils.extractYPlaneAndRotate(new byte[]{1, 2, 3, 4, 5, 6}, 3, 2, 90));
		byte[] out = new byte[12];
		assertEquals(0, YUVUtils.rotateI420(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21}, out, 4, 2, 90));
		assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 10, 11, 20, 21}, out);
		// libyuv refuses other angles with -1.
		assertEquals(-1, YUVUtils.rotateI420(new byte[12], out, 4, 2, 45));
		assertEquals(-1, YUVUtils.extractYPlaneAndRotate(new byte[6], new byte[6], 3, 2, 45));
	}
}
