/*
 * Stacks a camera preview and the viewfinder overlay into one scanner view and implements Scanner,
 * whose methods expose the scan handler, the camera manager, the custom decoder and the frame
 * mapped into preview coordinates. onMeasure sizes the view, optionally from an aspect ratio, and
 * derives the overlay's frame rectangle from the XML attributes. startScan opens the camera
 * through CameraManager once the preview surface exists and creates a ScanHandler, and stopScan
 * tears both down. Each decoded result arrives through handleResult, which beeps, notifies the
 * listener and schedules the next scan.
 */
package com.talsavel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.talsavel.widget.camera.CameraManager;
import com.talsavel.widget.decoder.Decoder;
import com.nordeto.dvrclient.R;

public final class ZXingView extends FrameLayout implements Scanner {
    /**
     * Wait between a result and the restart_preview message that starts the next scan.
     */
    private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
    /**
     * Values shared by both align attributes: 0 centers, 1 means left for the horizontal attribute
     * and top for the vertical one, and 2 means right or bottom. Each attribute is read by its own
     * switch, so the shared values never clash.
     */
    private static final int ALIGN_CENTER = 0;
    private static final int ALIGN_TOP = 1;
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_BOTTOM = 2;
    private static final int ALIGN_RIGHT = 2;

    /**
     * True from startScan until stopScan. It guards both methods, so repeated calls do nothing.
     */
    private boolean isScanning = false;

    private ViewfinderView mViewfinderView;
    private PreviewView mPreviewView;
    private BeepManager mBeepManager;
    private CameraManager mCameraManager;
    private ScanHandler mScanHandler;
    private OnResultListener mOnResultListener;
    private Decoder mCustomDecoder;

    private int mRectMarginTop;
    private int mRectMarginBottom;
    private int mRectMarginLeft;
    private int mRectMarginRight;
    private int mRectWidth;
    private int mRectHeight;
    /**
     * Width divided by height for the whole view. A value of 0 leaves measuring to the parent.
     */
    private float mAspectRatio = 0F;
    private float mRectAspectRatio;
    private float mRectWidthPercent;
    private float mRectHeightPercent;
    private int mHorizontalAlign;
    private int mVerticalAlign;

    public ZXingView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Reads the layout and styling attributes, using ZxingViewStyle as the default style, then
     * pushes the styling into the viewfinder. Only the frame-layout values stay in fields for
     * onMeasure.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mPreviewView = new PreviewView(context);
        mViewfinderView = new ViewfinderView(context);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ZXingView, defStyleAttr, R.style.ZxingViewStyle);
        mRectMarginTop = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_rectMarginTop, 0);
        mRectMarginBottom = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_rectMarginBottom, 0);
        mRectMarginLeft = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_rectMarginLeft, 0);
        mRectMarginRight = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_rectMarginRight, 0);
        mRectWidth = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_rectWidth, 0);
        mRectHeight = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_rectHeight, 0);
        mAspectRatio = typedArray.getFloat(R.styleable.ZXingView_zx_aspectRatio, 0.0F);
        mRectAspectRatio = typedArray.getFloat(R.styleable.ZXingView_zx_rectAspectRatio, 0.0F);
        mRectWidthPercent = typedArray.getFloat(R.styleable.ZXingView_zx_rectWidthPercent, 0.0F);
        mRectHeightPercent = typedArray.getFloat(R.styleable.ZXingView_zx_rectHeightPercent, 0.0F);
        mHorizontalAlign = typedArray.getInt(R.styleable.ZXingView_zx_rectHorizontalAlign, ALIGN_CENTER);
        mVerticalAlign = typedArray.getInt(R.styleable.ZXingView_zx_rectVerticalAlign, ALIGN_CENTER);

        int maskColor = typedArray.getColor(R.styleable.ZXingView_zx_maskColor, ContextCompat.getColor(context, R.color.zx_mask_color));
        int borderColor = typedArray.getColor(R.styleable.ZXingView_zx_borderColor, ContextCompat.getColor(context, R.color.zx_border_color));
        int laserColor = typedArray.getColor(R.styleable.ZXingView_zx_laserColor, ContextCompat.getColor(context, R.color.zx_laser_color));
        int borderLength = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_borderLength, getResources().getDimensionPixelOffset(R.dimen.zx_border_length));
        int borderWidth = typedArray.getDimensionPixelSize(R.styleable.ZXingView_zx_borderWidth, getResources().getDimensionPixelOffset(R.dimen.zx_border_width));
        int animDuration = typedArray.getInt(R.styleable.ZXingView_zx_animDuration, getResources().getInteger(R.integer.zx_anim_duration));

        mViewfinderView.setBorderColor(borderColor);
        mViewfinderView.setMaskColor(maskColor);
        mViewfinderView.setLaserColor(laserColor);
        mViewfinderView.setBorderLength(borderLength);
        mViewfinderView.setBorderWidth(borderWidth);
        mViewfinderView.setAnimationDuration(animDuration);

        typedArray.recycle();

        // The preview is added first so that the overlay, added next, draws on top of it.
        addView(mPreviewView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(mViewfinderView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        mBeepManager = new BeepManager(getContext());
        mCameraManager = new CameraManager(getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the given width and forces the height from the ratio: 1080 px at 0.75 gives 1440
        // px.
        if (mAspectRatio != 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = (int) (widthSize / mAspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Sizing rules for the frame: a percent of the measured size beats a fixed size, and the
        // frame aspect ratio fills in whichever side is still zero. For example, a 1080x1920 view
        // with width percent 0.6 and ratio 1 gives a 648x648 frame.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int rectRealWidth = mRectWidth;
        int rectRealHeight = mRectHeight;
        if (mRectWidthPercent != 0) {
            rectRealWidth = (int) (width * mRectWidthPercent);
        }
        if (mRectHeightPercent != 0) {
            rectRealHeight = (int) (height * mRectHeightPercent);
        }
        if (mRectAspectRatio != 0) {
            if (rectRealWidth == 0 && rectRealHeight != 0) {
                rectRealWidth = (int) (rectRealHeight * mRectAspectRatio);
            } else if (rectRealHeight == 0 && rectRealWidth != 0) {
                rectRealHeight = (int) (rectRealWidth / mRectAspectRatio);
            }
        }

        // If either side is still zero, no frame is set and the viewfinder draws nothing.
        // Otherwise each side is capped at the view's size.
        if (rectRealWidth != 0 && rectRealHeight != 0) {
            rectRealWidth = Math.min(width, rectRealWidth);
            rectRealHeight = Math.min(height, rectRealHeight);

            int rectLeft = 0;
            int rectRight = 0;
            int rectTop = 0;
            int rectBottom = 0;
            // In every alignment the left margin shifts the frame right and the right margin
            // shifts it left. Centered, 648 px in 1080 px starts at (1080-648)/2 = 216 before
            // margins. An align value other than 0, 1 or 2 leaves the edges at 0.
            switch (mHorizontalAlign) {
                case ALIGN_LEFT:
                    rectLeft = mRectMarginLeft - mRectMarginRight;
                    rectRight = rectLeft + rectRealWidth;
                    break;
                case ALIGN_CENTER:
                    rectLeft = (width - rectRealWidth) / 2 + mRectMarginLeft - mRectMarginRight;
                    rectRight = rectLeft + rectRealWidth;
                    break;
                case ALIGN_RIGHT:
                    rectRight = width + mRectMarginLeft - mRectMarginRight;
                    rectLeft = rectRight - rectRealWidth;
                    break;
            }
            // The same scheme applies vertically. Centered, 648 px in 1920 px starts at 636, then
            // the top margin moves it down and the bottom margin moves it up.
            switch (mVerticalAlign) {
                case ALIGN_TOP:
                    rectTop = mRectMarginTop - mRectMarginBottom;
                    rectBottom = rectTop + rectRealHeight;
                    break;
                case ALIGN_CENTER:
                    rectTop = (height - rectRealHeight) / 2 + mRectMarginTop - mRectMarginBottom;
                    rectBottom = rectTop + rectRealHeight;
                    break;
                case ALIGN_BOTTOM:
                    rectBottom = height + mRectMarginTop - mRectMarginBottom;
                    rectTop = rectBottom - rectRealHeight;
                    break;
            }
            // Recomputed on every measure pass, replacing the previous frame.
            mViewfinderView.setFrameRect(rectLeft, rectTop, rectRight, rectBottom);
        }
    }

    /**
     * Sets the laser moving and resumes the preview. If the preview's surface already exists, the
     * camera opens at once sized to this view. Otherwise opening waits for the surface callback,
     * which passes the surface's own size.
     */
    public void startScan() {
        if (!isScanning) {
            isScanning = true;
            mViewfinderView.enableMoveLaser();
            mPreviewView.onResume();
            SurfaceTexture surfaceTexture = mPreviewView.getSurfaceTexture();
            if (surfaceTexture != null) {
                initCamera(surfaceTexture, getWidth(), getHeight());
            } else {
                mPreviewView.setSurfaceTextureListener(new PreviewView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        initCamera(surface, width, height);
                    }
                });
            }
        }
    }

    /**
     * Opens the camera onto the surface, starts the preview at the camera's on-screen preview size
     * and creates the scan handler only if none exists. An already open camera returns early, so a
     * second call does not reopen it.
     */
    private void initCamera(SurfaceTexture surfaceTexture, int width, int height) {
        if (surfaceTexture == null) {
            throw new IllegalStateException("No SurfaceTexture provided");
        }
        if (mCameraManager.isOpen()) {
            return;
        }
        try {
            mCameraManager.openDriver(surfaceTexture, width, height);
            mPreviewView.startPreview(mCameraManager.getPreviewWidthOnScreen(), mCameraManager.getPreviewHeightOnScreen());
            if (mScanHandler == null) {
                mScanHandler = new ScanHandler(this, mCameraManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Undoes what startScan and the lines above started; stopScan clears isScanning.
            stopScan();
        }
    }

    /**
     * Tears down in reverse order. The preview and laser stop first. The handler, built with the
     * camera manager, is then quit synchronously and dropped before the beep manager and the
     * camera driver close.
     */
    public void stopScan() {
        if (isScanning) {
            isScanning = false;
            mPreviewView.onPause();
            mPreviewView.stopPreview();
            mViewfinderView.disableMoveLaser();
            if (mScanHandler != null) {
                mScanHandler.quitSynchronously();
                mScanHandler = null;
            }
            mBeepManager.close();
            mCameraManager.closeDriver();
        }
    }

    public void setTorch(boolean on){
        if(mCameraManager != null){
            mCameraManager.setTorch(on);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void toggleScan() {
        if (isScanning) {
            stopScan();
        } else {
            startScan();
        }
    }

    /**
     * Acts only while scanning with a live handler. It posts restart_preview after one second, so
     * the next decode cycle starts after that pause.
     */
    private void restartPreviewAndDecode() {
        if (isScanning) {
            if (mScanHandler != null) {
                mScanHandler.sendEmptyMessageDelayed(R.id.restart_preview, BULK_MODE_SCAN_DELAY_MS);
            }
        }
    }

    @Override
    public Context context() {
        return getContext();
    }

    /**
     * Overrides View.getHandler, so callers get the scan handler instead of the UI thread's. It is
     * null before the camera first opens and after stopScan.
     */
    @Override
    public Handler getHandler() {
        return mScanHandler;
    }

    /**
     * Maps the on-screen frame into preview pixels. The scale is the smaller of the
     * preview-to-viewfinder ratios on the two axes, and the offsets center the scaled view inside
     * the preview. A 1440x1920 preview behind a 1080x1920 view gives ratio 1 and an X offset of
     * (1440-1080)/2 = 180, so a frame left edge of 216 becomes 396.
     */
    @Override
    public Rect getFramingRectInPreview() {
        Rect frameRectOnScreen = mViewfinderView.getFrameRect();
        if (frameRectOnScreen == null) {
            return null;
        }

        int previewWidth = mCameraManager.getPreviewWidthOnScreen();
        int previewHeight= mCameraManager.getPreviewHeightOnScreen();
        int displayWidth = mViewfinderView.getWidth();
        int displayHeight = mViewfinderView.getHeight();

        float ratio = Math.min((float)previewWidth/displayWidth,(float)previewHeight/displayHeight);
        int delta_X = (int)((previewWidth-displayWidth*ratio)/2);
        int delta_Y = (int)((previewHeight-displayHeight*ratio)/2);

        int x1 = (int)(frameRectOnScreen.left*ratio)+delta_X;
        int x2 = (int)(frameRectOnScreen.right*ratio)+delta_X;
        int y1 = (int)(frameRectOnScreen.top*ratio)+delta_Y;
        int y2 = (int)(frameRectOnScreen.bottom*ratio)+delta_Y;

        return new Rect(x1,y1,x2,y2);
    }

    @Override
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    /**
     * Null unless setCustomDecoder was called.
     */
    @Override
    public Decoder getDecoder() {
        return mCustomDecoder;
    }

    /**
     * Beeps first, then passes the text to the listener if one is set, then schedules the next
     * scan.
     */
    @Override
    public void handleResult(String content) {
        mBeepManager.playBeepSoundAndVibrate();
        if (mOnResultListener != null) {
            mOnResultListener.handleResult(content);
        }
        restartPreviewAndDecode();
    }

    public void setResultListener(OnResultListener listener) {
        mOnResultListener = listener;
    }

    public void setCustomDecoder(Decoder decoder) {
        mCustomDecoder = decoder;
    }

    /**
     * Receives each decoded string passed to handleResult.
     */
    public interface OnResultListener {

        void handleResult(String text);
    }
}
