package com.sydanor.pdf.viewer;

import android.content.Context;
import android.util.AttributeSet;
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
	 * Positions no children, so anything added to this group is never given bounds here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
}
