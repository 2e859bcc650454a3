/*
 * Wraps a platform date picker with a row of two buttons below it. A button click reports only its
 * index to the listener, and the caller then reads the chosen day through getSelectedDate.
 */
package com.nordeto.dvrclient.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A day chooser with a cancel button (index 0) and an OK button (index 1); the chosen day is
 * read back with getSelectedDate.
 */
public class DatePicker extends LinearLayout {

	public interface OnTimeClickListener {
		void onCommonTimeClick(int index);
	}

	private final android.widget.DatePicker mPicker;
	private OnTimeClickListener mListener;

	public DatePicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		mPicker = new android.widget.DatePicker(context);
		addView(mPicker);
		LinearLayout buttons = new LinearLayout(context);
		addView(buttons);
		addButton(buttons, android.R.string.cancel, 0);
		addButton(buttons, android.R.string.ok, 1);
	}

	private void addButton(LinearLayout buttons, int text, final int index) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onCommonTimeClick(index);
			}
		});
		// Width 0 with weight 1 gives each of the two buttons half of the row.
		buttons.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setOnTimeClickListener(OnTimeClickListener listener) {
		mListener = listener;
	}

	public Date getSelectedDate() {
		// The platform picker's month is 0-based, as GregorianCalendar expects, so it passes
		// straight through; the time of day is midnight in the default time zone.
		return new GregorianCalendar(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth()).getTime();
	}
}
