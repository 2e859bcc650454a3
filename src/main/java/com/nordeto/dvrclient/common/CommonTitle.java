/*
 * Builds a title bar in code: initView clears any earlier children and adds a centred text and up
 * to two image buttons, left and right. Each button reports its fixed position, 0 or 1, to the
 * single listener, and the listener field is read at click time, so it may be set before or after
 * initView.
 */
package com.nordeto.dvrclient.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar: an optional left button (position 0), a centred title and an optional right button
 * (position 1). A drawable of 0 means no button on that side.
 */
public class CommonTitle extends RelativeLayout {

	public interface OnTitleClickListener {
		void onCommonTitleClick(int position);
	}

	private OnTitleClickListener mListener;

	public CommonTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTitleClickListener(OnTitleClickListener listener) {
		mListener = listener;
	}

	/**
	 * Can be called again to rebuild the bar; a title of 0 leaves the text empty, but the text
	 * view is still added.
	 */
	public void initView(int leftImage, int rightImage, int title) {
		removeAllViews();
		TextView text = new TextView(getContext());
		text.setTextSize(18);
		text.setGravity(Gravity.CENTER);
		if (title != 0)
			text.setText(title);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(text, params);
		addButton(leftImage, 0, ALIGN_PARENT_LEFT);
		addButton(rightImage, 1, ALIGN_PARENT_RIGHT);
	}

	private void addButton(int image, final int position, int rule) {
		if (image == 0)
			return;
		ImageView button = new ImageView(getContext());
		button.setImageResource(image);
		// 8 dp of side padding, e.g. 24 px at density 3, widens the touch area without stretching
		// the image.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		button.setPadding(pad, 0, pad, 0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onCommonTitleClick(position);
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(rule);
		addView(button, params);
	}
}
