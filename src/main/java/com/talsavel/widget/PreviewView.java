/*
 * GLSurfaceView that shows a camera preview through an external OES texture. On surface creation
 * the renderer makes a SurfaceTexture bound to that texture and hands it to the registered
 * listener on the UI thread. Each new frame requests a render, because rendering happens only on
 * demand. startPreview and stopPreview are queued onto the GL thread. Start fits the preview
 * aspect ratio into the view with an orthographic projection, and stop releases the texture and
 * drawing resources.
 */
package com.talsavel.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import com.talsavel.widget.gles.PreviewFrameRect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class PreviewView extends GLSurfaceView {

    private static final String TAG = "PreviewView";

    private PreviewRenderer mPreviewRenderer;

    public PreviewView(Context context) {
        super(context);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Must be called before setRenderer, which fixes the context setup.
        setEGLContextClientVersion(2);
        mPreviewRenderer = new PreviewRenderer();
        setRenderer(mPreviewRenderer);
        // Draws only when requestRender is called, which the frame-available listener does for
        // each camera frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void startPreview(final int frameWidth, final int frameHeight) {
        // Runs on the GL thread, the same thread as onDrawFrame, so the projection and flags
        // change only between draws.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mPreviewRenderer.startPreview(frameWidth, frameHeight);
            }
        });
    }

    public void stopPreview() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mPreviewRenderer.stopPreview();
            }
        });
    }

    private SurfaceTextureListener surfaceTextureListener;

    /**
     * Read when the posted callback runs after surface creation. A listener set later gets no
     * callback for an existing texture.
     */
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        surfaceTextureListener = listener;
    }

    public SurfaceTexture getSurfaceTexture() {
        // Returns null before the surface is created or after stopPreview.
        return mPreviewRenderer.getSurfaceTexture();
    }

    private class PreviewRenderer implements Renderer {

        /**
         * Stays all zeros until startPreview fills it; drawing is skipped until then.
         */
        private float[] project = new float[16];

        private PreviewFrameRect mFrameRect;//预览图形

        private int mTextureId = -1; //预览GL_TEXTURE_EXTERNAL_OES纹理id
        private SurfaceTexture mSurfaceTexture;
        private final float[] mTexMatrix = new float[16];//surfaceTexture使用的变换矩阵

        private int mWidgetWidth = -1;  //GLSurfaceView宽度
        private int mWidgetHeight = -1; //GLSurfaceView高度

        private int mPreviewWidthOnScreen = -1;//预览区域宽度
        private int mPreviewHeightOnScreen = -1;//预览区域高度

        private boolean shouldPreview = false;
        private final Object mSurfaceLock = new Object();

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d(TAG, "onSurfaceCreated");
            synchronized (mSurfaceLock) {
                // Keeps the existing texture if the surface is recreated while one exists. After
                // release has cleared it, a new one is made.
                if (mSurfaceTexture == null) {
                    mFrameRect = new PreviewFrameRect();
                    mTextureId = mFrameRect.getTextureId();
                    mSurfaceTexture = new SurfaceTexture(mTextureId);
                    mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            requestRender();
                        }
                    });
                }
            }
            // Posted to the UI thread because this runs on the GL thread. The null check under the
            // lock skips a texture released in between.
            PreviewView.this.post(new Runnable() {
                @Override
                public void run() {
                    if (null != surfaceTextureListener) {
                        synchronized (mSurfaceLock) {
                            if (mSurfaceTexture != null) {
                                surfaceTextureListener.onSurfaceTextureAvailable(mSurfaceTexture, PreviewView.this.getWidth(), PreviewView.this.getHeight());
                            }
                        }
                    }
                }
            });
        }

        private SurfaceTexture getSurfaceTexture() {
            synchronized (mSurfaceLock) {
                return mSurfaceTexture;
            }
        }

        /**
         * 释放不必要的资源，避免内存泄露
         */
        private void release() {
            Log.d(TAG, "onSurfaceReleased");
            synchronized (mSurfaceLock) {
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
                if (mFrameRect != null) {
                    mFrameRect.release();
                    mFrameRect = null;
                }
                mTextureId = -1;
            }

            mWidgetWidth = -1;
            mWidgetHeight = -1;
            mPreviewWidthOnScreen = -1;
            mPreviewHeightOnScreen = -1;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged");
            mWidgetWidth = width;
            mWidgetHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (!shouldPreview) {
                return;
            }
            if (mSurfaceTexture == null) {
                return;
            }

            //清屏
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            // Latches the newest camera frame into the OES texture; it needs the GL context, so it
            // runs here on the GL thread.
            mSurfaceTexture.updateTexImage();
            //使用surfaceTexture返回的变换矩阵更新到mTexMatrix矩阵，变换矩阵用于在预览控件中绘制视频帧
            mSurfaceTexture.getTransformMatrix(mTexMatrix);
            //绘制需要预览的内容
            mFrameRect.draw(project, mTexMatrix);
        }

        /**
         * 开始预览
         *
         * @param previewWidthOnScreen  预览区域宽度
         * @param previewHeightOnScreen 预览区域高度
         */
        void startPreview(final int previewWidthOnScreen, final int previewHeightOnScreen) {
            shouldPreview = true;
            mPreviewWidthOnScreen = previewWidthOnScreen;
            mPreviewHeightOnScreen = previewHeightOnScreen;

            float previewRatio = previewWidthOnScreen / (float) previewHeightOnScreen;//预览区域宽高比
            // Uses the size from onSurfaceChanged; at the reset value of -1 x -1 this ratio is 1.
            float widgetRatio = mWidgetWidth / (float) mWidgetHeight;//控件宽高比
            //居中预览，按预览区域与控件的宽高比调整投影矩阵
            if (previewRatio > widgetRatio) {
                Matrix.orthoM(project, 0, -widgetRatio / previewRatio, widgetRatio / previewRatio, -1, 1, -1, 1);
            } else {
                Matrix.orthoM(project, 0, -1, 1, -previewRatio / widgetRatio, previewRatio / widgetRatio, -1, 1);
            }
        }

        /**
         * 停止预览
         */
        void stopPreview() {
            // Cleared first so later draws return at once. release then frees the texture and
            // frame rectangle, so the next onSurfaceCreated builds new ones.
            shouldPreview = false;
            release();
        }

    }

    /**
     * Receives the SurfaceTexture and the view's width and height on the UI thread after the GL
     * surface is created.
     */
    public interface SurfaceTextureListener {
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);
    }
}
