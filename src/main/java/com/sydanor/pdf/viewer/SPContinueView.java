package com.sydanor.pdf.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 * 主要功能:
 * 连续显示所有页面的视图类
 * </p>
 * 
 *
 */
public class SPContinueView extends ViewGroup {

	public SPContinueView(Context context) {
		super(context);
	}
	public SPContinueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SPContinueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Measures the children and lays them out one under another at this view's width, each at its
	 * measured height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			child.layout(0, top, r - l, top + child.getMeasuredHeight());
			top += child.getMeasuredHeight();
		}
	}
}
