package com.nordeto.dvrclient.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two children: the menu, then the content. Closed, the content fills the view and the menu is
 * hidden; open, the content slides right by the menu's width and the menu shows at the left.
 * The menu is as wide as its layout_width when that is a size, else two thirds of the view.
 */
public class SlideMenu extends ViewGroup {
	private boolean mOpen;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void switchState() {
		mOpen = !mOpen;
		getChildAt(0).setVisibility(mOpen ? View.VISIBLE : View.INVISIBLE);
		requestLayout();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		View menu = getChildAt(0);
		int menuWidth = menu.getLayoutParams().width > 0 ? menu.getLayoutParams().width : width * 2 / 3;
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		menu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0), content = getChildAt(1);
		int offset = mOpen ? menu.getMeasuredWidth() : 0;
		menu.layout(0, 0, menu.getMeasuredWidth(), b - t);
		content.layout(offset, 0, offset + r - l, b - t);
	}
}
