/*
 * Turns one camera frame into QR text: it takes the framing rectangle from the scanner, rotates
 * the luminance by the camera's display orientation so it lines up with that rectangle, crops to
 * it and runs the QR reader. It returns null when there is no rectangle or no code.
 */
package com.talsavel.widget.decoder;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talsavel.libyuv.YUVUtils;
import com.talsavel.widget.Scanner;

/**
 * Decodes QR codes inside the viewfinder frame. The frame's luminance is first turned the way
 * the screen shows it, since the frame rectangle is given in that orientation.
 */
public class ZXingDecoder implements Decoder {

    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    public String onDecode(Scanner scanner, byte[] data, int width, int height) {
        Rect rect = scanner.getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        int rotation = scanner.getCameraManager().getDisplayOrientation();
        if (rotation != 0) {
            data = YUVUtils.extractYPlaneAndRotate(data, width, height, rotation);
            // At 90 or 270 degrees the rotated plane swaps its sides, e.g. 640x480 becomes
            // 480x640.
            if (rotation % 180 != 0) {
                int w = width;
                width = height;
                height = w;
            }
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                rect.left, rect.top, rect.width(), rect.height(), false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset in finally so the reused reader keeps no state from this frame, whether or not
            // it decoded.
            mReader.reset();
        }
    }
}
