/*
 * Draws the progress number centred above the thumb; the constructor adds one text height to the
 * top padding, which pushes the bar down and leaves room for the number that onDraw writes at that
 * height.
 */
package com.nordeto.dvrclient.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that shows its current value above the thumb.
 */
public class BubbleSeekBar extends SeekBar {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BubbleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		setPadding(getPaddingLeft(), getPaddingTop() + (int) mPaint.getTextSize(), getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The thumb's bounds are relative to the track, which super.onDraw draws shifted by the
		// left padding minus the thumb offset, so that shift is added back to get the thumb centre
		// in view coordinates.
		float x = getPaddingLeft() - getThumbOffset() + getThumb().getBounds().centerX();
		canvas.drawText(String.valueOf(getProgress()), x, mPaint.getTextSize(), mPaint);
	}
}
