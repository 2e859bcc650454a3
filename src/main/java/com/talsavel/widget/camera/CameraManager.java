package com.talsavel.widget.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import java.io.IOException;

/**
 * Owns the back camera: previews into a SurfaceTexture and hands single preview frames to a
 * handler. In portrait the preview is turned by 90 degrees, so its size on screen has width and
 * height swapped.
 */
public final class CameraManager {

    private final Context mContext;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mDisplayOrientation;
    private boolean mPreviewing;

    public CameraManager(Context context) {
        mContext = context;
    }

    public boolean isOpen() {
        return mCamera != null;
    }

    /**
     * Opens the back camera at its default preview size; width and height are the view's size.
     */
    public void openDriver(SurfaceTexture surfaceTexture, int width, int height) throws IOException {
        Camera camera = Camera.open();
        if (camera == null) {
            throw new IOException("No back-facing camera");
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            camera.release();
            throw e;
        }
        mDisplayOrientation = mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
        camera.setDisplayOrientation(mDisplayOrientation);
        mPreviewSize = camera.getParameters().getPreviewSize();
        mCamera = camera;
    }

    public void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the frame's width and
     * height in arg1 and arg2; later frames are not sent until asked for again.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null && mPreviewing) {
            final int width = mPreviewSize.width;
            final int height = mPreviewSize.height;
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                private Handler mTarget = handler;

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (mTarget != null) {
                        mTarget.obtainMessage(what, width, height, data).sendToTarget();
                        mTarget = null;
                    }
                }
            });
        }
    }

    public void setTorch(boolean on) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Degrees the frames are turned clockwise to show them on screen.
     */
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public int getPreviewWidthOnScreen() {
        return mDisplayOrientation % 180 == 0 ? mPreviewSize.width : mPreviewSize.height;
    }

    public int getPreviewHeightOnScreen() {
        return mDisplayOrientation % 180 == 0 ? mPreviewSize.height : mPreviewSize.width;
    }
}
