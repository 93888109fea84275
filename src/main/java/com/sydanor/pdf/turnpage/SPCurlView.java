/*
 * Keeps one freshly filled SPCurlPage per visible slot. updatePages asks the PageProvider to fill
 * each one at the slot's pixel size whenever the provider, index, mode or view size changes, and
 * onDraw only paints that list. Taps move mCurrentIndex by a whole spread and rebuild the list
 * through setCurrentIndex.
 */
package com.sydanor.pdf.turnpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Stand-in: the OpenGL page-curl renderer cannot run here, so this plain View draws the pages
 * flat, each page's front texture in its slot, and turns them by a tap, with no curl animation.
 *
 * 主要功能:
 * 翻页视图。视图模式1显示一页，模式2并排显示两页；点击右半边向后翻，左半边向前翻。
 * </p>
 *
 */
public class SPCurlView extends View {
	private PageProvider mPageProvider;
	private SizeChangedObserver mSizeChangedObserver;
	int mCurrentIndex;
	private int mViewMode = 1;
	final ArrayList<SPCurlPage> mPages = new ArrayList<SPCurlPage>();
	private final Paint mPaint = new Paint();

	public SPCurlView(Context context) {
		super(context);
	}

	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		updatePages();
	}

	public void setViewMode(int viewMode) {
		if (mViewMode != viewMode) {
			mViewMode = viewMode;
			updatePages();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Captured before the observer runs, because the observer may call setViewMode.
		int viewMode = mViewMode;
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
		// A new view mode has already asked for the pages at this size.
		if (mViewMode == viewMode) {
			updatePages();
		}
	}

	/**
	 * Asks the provider for each page shown from the current index, at its slot's size.
	 */
	private void updatePages() {
		mPages.clear();
		// Before layout the size is 0, so the list stays empty until onSizeChanged calls this
		// again. The integer slot width drops any remainder: a width of 1081 in mode 2 gives two
		// 540-pixel slots.
		if (mPageProvider != null && getWidth() > 0 && getHeight() > 0) {
			int count = mPageProvider.getPageCount();
			// The last spread may be short: with 5 pages, index 4 and mode 2, only page 4 is
			// requested.
			for (int i = 0; i < mViewMode && mCurrentIndex + i < count; i++) {
				SPCurlPage page = new SPCurlPage();
				mPageProvider.updatePage(page, getWidth() / mViewMode, getHeight(), mCurrentIndex + i);
				mPages.add(page);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int slotWidth = getWidth() / mViewMode;
		for (int i = 0; i < mPages.size(); i++) {
			Rect slot = new Rect(i * slotWidth, 0, (i + 1) * slotWidth, getHeight());
			Bitmap texture = mPages.get(i).getTexture(SPCurlPage.SIDE_FRONT);
			mPaint.setColor(mPages.get(i).getColor(SPCurlPage.SIDE_FRONT));
			canvas.drawRect(slot, mPaint);
			if (texture != null) {
				canvas.drawBitmap(texture, null, slot, null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mPageProvider != null) {
			// Example in mode 2 at index 4: a tap on the right half targets 6 and a tap on the
			// left half targets 2. Going back clamps at 0, so index 1 goes to 0.
			int index = event.getX() > getWidth() / 2f ? mCurrentIndex + mViewMode : Math.max(0, mCurrentIndex - mViewMode);
			// A forward target past the last page is ignored, so the final spread stays shown.
			if (index < mPageProvider.getPageCount()) {
				setCurrentIndex(index);
			}
			performClick();
		}
		// Consuming every event, ACTION_DOWN included, is what lets ACTION_UP reach this view.
		return true;
	}

	public interface PageProvider {
		int getPageCount();

		void updatePage(SPCurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int w, int h);
	}
}
