package com.nordeto.dvrclient.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An in-layout loading indicator: a spinner and a white text on a dark box, hidden until setStart
 * and after setStop.
 */
public class ProgressDialogEx extends LinearLayout {
	private final TextView mText;

	public ProgressDialogEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0x80000000);
		addView(new ProgressBar(context));
		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		addView(mText);
		setVisibility(GONE);
	}

	public void setStart(String text) {
		mText.setText(text);
		setVisibility(VISIBLE);
	}

	public void setStop() {
		setVisibility(GONE);
	}
}
