/*
 * Draws the scanning overlay above a camera preview: a dark mask around a frame rectangle,
 * L-shaped corner marks and, while enabled, a laser line that steps downward and wraps. Colors and
 * sizes start from resources in init and can be replaced through the setters. Nothing is drawn
 * until setFrameRect supplies the frame. The laser animates because each onDraw schedules its own
 * next redraw, a loop started by enableMoveLaser and stopped by disableMoveLaser.
 */
package com.talsavel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.nordeto.dvrclient.R;

final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 40L;

    private Paint mPaint;
    private int mLaserTop;
    private Rect mFrameRect;
    private int mLaserWidth;

    private int mMaskColor;
    private int mLaserColor;
    private int mBorderColor;
    private int mBorderWidth;
    private int mBorderLength;
    private int mAnimationDuration;

    /**
     * Gates both drawing the laser and scheduling the next frame. While it is false the overlay is
     * drawn once and stays still.
     */
    private boolean isLaserMovable = false;

    public ViewfinderView(Context context) {
        super(context);
        init();
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Resources resources = getResources();
        mMaskColor = resources.getColor(R.color.zx_mask_color);
        mLaserColor = resources.getColor(R.color.zx_laser_color);
        mBorderColor = resources.getColor(R.color.zx_border_color);
        mBorderLength = resources.getDimensionPixelOffset(R.dimen.zx_border_length);
        mBorderWidth = resources.getDimensionPixelSize(R.dimen.zx_border_width);

        mAnimationDuration = resources.getInteger(R.integer.zx_anim_duration);
        mLaserWidth = resources.getDimensionPixelOffset(R.dimen.zx_laser_width);
        mLaserTop = 0;
    }

    /**
     * None of the setters invalidate the view, so a new value shows only on the next draw.
     */
    public void setMaskColor(int maskColor) {
        mMaskColor = maskColor;
    }

    public void setLaserColor(int laserColor){
        mLaserColor = laserColor;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
    }

    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
    }

    public void setBorderLength(int borderLength) {
        mBorderLength = borderLength;
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public void setFrameRect(int left, int top, int right, int bottom) {
        // Replaces the frame with a new Rect. getFrameRect hands out this same object, so a caller
        // that changes it changes what is drawn.
        mFrameRect = new Rect(left, top, right, bottom);
    }

    public Rect getFrameRect() {
        return mFrameRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without a frame there is nothing to mask or mark, so the view stays blank until
        // setFrameRect has run.
        if (mFrameRect == null) {
            return;
        }
        long delay = System.currentTimeMillis();

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        int frameHeight = mFrameRect.height();

        // Draw mask
        mPaint.setColor(mMaskColor);
        // Four bands: full width above the frame, a strip on each side of it, and full width below
        // it. The +1 on the right and bottom leaves the frame's last column and row uncovered.
        canvas.drawRect(0, 0, canvasWidth, mFrameRect.top, mPaint);
        canvas.drawRect(0, mFrameRect.top, mFrameRect.left, mFrameRect.bottom + 1, mPaint);
        canvas.drawRect(mFrameRect.right + 1, mFrameRect.top, canvasWidth, mFrameRect.bottom + 1, mPaint);
        canvas.drawRect(0, mFrameRect.bottom + 1, canvasWidth, canvasHeight, mPaint);

        //Draw borders
        mPaint.setColor(mBorderColor);
        mPaint.setStrokeWidth(mBorderWidth);
        // Eight rectangles, two per corner: one mBorderLength long and mBorderWidth thick along
        // the horizontal edge, and one along the vertical edge, forming an L just inside the
        // frame.
        canvas.drawRect(mFrameRect.left, mFrameRect.top, mFrameRect.left + mBorderLength, mFrameRect.top + mBorderWidth, mPaint);
        canvas.drawRect(mFrameRect.left, mFrameRect.top, mFrameRect.left + mBorderWidth, mFrameRect.top + mBorderLength, mPaint);
        canvas.drawRect(mFrameRect.right - mBorderLength, mFrameRect.top, mFrameRect.right, mFrameRect.top + mBorderWidth, mPaint);
        canvas.drawRect(mFrameRect.right - mBorderWidth, mFrameRect.top, mFrameRect.right, mFrameRect.top + mBorderLength, mPaint);
        canvas.drawRect(mFrameRect.left, mFrameRect.bottom - mBorderWidth, mFrameRect.left + mBorderLength, mFrameRect.bottom, mPaint);
        canvas.drawRect(mFrameRect.left, mFrameRect.bottom - mBorderLength, mFrameRect.left + mBorderWidth, mFrameRect.bottom, mPaint);
        canvas.drawRect(mFrameRect.right - mBorderLength, mFrameRect.bottom - mBorderWidth, mFrameRect.right, mFrameRect.bottom, mPaint);
        canvas.drawRect(mFrameRect.right - mBorderWidth, mFrameRect.bottom - mBorderLength, mFrameRect.right, mFrameRect.bottom, mPaint);

        // Draw laser
        mPaint.setColor(mLaserColor);
        int laserLeft = mFrameRect.left + mBorderWidth;
        int laserRight = mFrameRect.right - mBorderWidth;
        if (mAnimationDuration != 0 && isLaserMovable) {
            int laserAreaHeight = frameHeight - mBorderWidth * 2;
            // Chooses the step per frame so that one pass takes about mAnimationDuration ms. With
            // a 400 px area and 1000 ms the step is 400*40/1000 = 16 px, so a pass takes 25
            // frames, and the modulo then wraps the offset back to the top.
            int laserMoveStep = (int) (laserAreaHeight * ANIMATION_DELAY / mAnimationDuration);
            mLaserTop = (mLaserTop + laserMoveStep) % laserAreaHeight;
            int laserTop = Math.min(mFrameRect.top + mBorderWidth + mLaserTop, mFrameRect.bottom - mLaserWidth * 2);
            canvas.drawRect(laserLeft, laserTop, laserRight, laserTop + mLaserWidth, mPaint);

            // Subtracts this draw's own time from 40 ms to keep a steady frame pace, never going
            // below zero. Only the area inside the borders is invalidated.
            delay = Math.max(ANIMATION_DELAY - (System.currentTimeMillis() - delay), 0);
            postInvalidateDelayed(delay,
                    mFrameRect.left + mBorderWidth,
                    mFrameRect.top + mBorderWidth,
                    mFrameRect.right - mBorderWidth,
                    mFrameRect.bottom - mBorderWidth);
        }
    }

    /**
     * postInvalidate may be called from any thread. The redraw it queues restarts the
     * self-scheduling laser loop.
     */
    public void enableMoveLaser(){
        isLaserMovable = true;
        postInvalidate();
    }

    /**
     * The next draw sees the cleared flag, skips the laser and schedules nothing further.
     */
    public void disableMoveLaser(){
        isLaserMovable = false;
        postInvalidate();
    }
}
