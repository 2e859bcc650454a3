/*
 * Drives a one-frame-at-a-time decode loop: the constructor starts the decode thread and the
 * preview and asks for a first frame, which the camera sends to the decode thread's handler as
 * decode. Messages handled here then either pass decoded text to the scanner or, on failure or
 * restart, ask for the next frame, so only one frame is ever in flight. quitSynchronously ends the
 * loop by stopping the preview, quitting the thread and dropping pending results.
 */
package com.talsavel.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talsavel.widget.camera.CameraManager;
import com.nordeto.dvrclient.R;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the UI thread: starts the preview, asks the camera for one frame at a time for the
 * decode thread, and passes a decoded text to the scanner.
 */
final class ScanHandler extends Handler {

    private final Scanner mScanner;
    private final CameraManager mCameraManager;
    private final DecodeThread mDecodeThread;

    ScanHandler(Scanner scanner, CameraManager cameraManager) {
        mScanner = scanner;
        mCameraManager = cameraManager;
        mDecodeThread = new DecodeThread(scanner);
        mDecodeThread.start();
        cameraManager.startPreview();
        // getHandler blocks until the decode thread has built its handler, so the frame request
        // never gets a null target.
        cameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode_succeeded) {
            mScanner.handleResult((String) message.obj);
        } else if (message.what == R.id.decode_failed || message.what == R.id.restart_preview) {
            mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
        }
    }

    void quitSynchronously() {
        mCameraManager.stopPreview();
        Message.obtain(mDecodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Waits at most 500 ms for the thread to end; an interrupt is ignored and teardown
            // goes on.
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops results queued while quitting, so no text reaches the scanner and no new frame is
        // asked for after teardown.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }

    /**
     * Loops the DecodeHandler it builds, so decoding stays off the UI thread.
     */
    private static final class DecodeThread extends Thread {

        private final Scanner mScanner;
        private final CountDownLatch mReady = new CountDownLatch(1);
        private Handler mHandler;

        DecodeThread(Scanner scanner) {
            mScanner = scanner;
        }

        Handler getHandler() {
            try {
                mReady.await();
            } catch (InterruptedException e) {
                // continue
            }
            return mHandler;
        }

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new DecodeHandler(mScanner);
            mReady.countDown();
            Looper.loop();
        }
    }
}
