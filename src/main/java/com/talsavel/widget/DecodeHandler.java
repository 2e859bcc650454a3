package com.talsavel.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.talsavel.widget.decoder.Decoder;
import com.talsavel.widget.decoder.ZXingDecoder;
import com.nordeto.dvrclient.R;

final class DecodeHandler extends Handler {

    private final Scanner mScanner;
    private boolean mRunning = true;

    private Decoder mDefaultDecoder;

    DecodeHandler(Scanner scanner) {
        mScanner = scanner;
        mDefaultDecoder = new ZXingDecoder();
    }

    @Override
    public void handleMessage(Message message) {
        // After quit, later queued messages are dropped instead of being decoded.
        if (message == null || !mRunning) {
            return;
        }
        if (message.what == R.id.decode) {
            // The frame's width and height travel in arg1 and arg2.
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            Looper.myLooper().quit();
            mRunning = false;
        }
    }

    /**
     * Decode the preview frame with the scanner's decoder, or the default decoder if none is set,
     * and report the outcome to the scanner's handler.
     *
     * @param data   The YUV preview frame.
     * @param width  The width of the preview frame.
     * @param height The height of the preview frame.
     */
    private void decode(byte[] data, int width, int height) {

        Decoder decoder = mScanner.getDecoder();
        // A scanner without its own decoder falls back to the ZXing decoder made in the
        // constructor.
        if(null == decoder)
            decoder = mDefaultDecoder;

        Handler handler = mScanner.getHandler();
        // With no handler to report to, the frame is skipped without being decoded.
        if (handler != null) {
            String result = decoder.onDecode(mScanner, data, width, height);
            // Both null and empty results count as a failed decode.
            if (!TextUtils.isEmpty(result)) {
                Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(handler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
