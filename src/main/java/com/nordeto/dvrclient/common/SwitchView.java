/*
 * Holds one on/off flag: a tap goes through performClick, which flips it and redraws before click
 * listeners run, so they see the new state, while toggleSwitch sets it from code without calling
 * any listener.
 */
package com.nordeto.dvrclient.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a track with a knob (right and green when on); a tap toggles it.
 */
public class SwitchView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mOpened;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void toggleSwitch(boolean open) {
		mOpened = open;
		invalidate();
	}

	@Override
	public boolean performClick() {
		toggleSwitch(!mOpened);
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps 52 x 30 dp unless the parent's spec fixes or caps a size.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), r = h / 2;
		mPaint.setColor(mOpened ? 0xFF4CD964 : Color.LTGRAY);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), h), r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob centre sits r from one end, and its radius r - 2 leaves 2 px of track around
		// it.
		canvas.drawCircle(mOpened ? getWidth() - r : r, r, r - 2, mPaint);
	}
}
