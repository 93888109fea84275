/*
 * Lays the pages out in content coordinates and scrolls over them with a clamped scrollTo. A drag
 * scrolls, and a pinch changes the zoom within 1 to 3 while keeping the pinch focus fixed; each
 * zoom change re-lays the pages and re-clamps the scroll. Each onDraw lets every page view check
 * its visibility, which starts renders, before it draws. The tests create an SPView before using
 * an SPDocument because of the constructor's resource setup.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 
 * 主要功能:
 * 文档视图：页面自上而下排列，每页由SPPageView绘制；拖动滚动，双指缩放。
 * 创建时为pdfbox-android准备资源。
 * </p>
 *
 * @see SPPageView
 */
public class SPView extends View {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 3f;
	/** 签名域矩形（PDF用户空间），按页索引 */
	TreeMap<Integer, ArrayList<SPRect>> mFieldsRect = new TreeMap<Integer, ArrayList<SPRect>>();
	/** 搜索结果矩形（视图坐标），按页索引 */
	TreeMap<Integer, ArrayList<RectF>> mSearchTextRect = new TreeMap<Integer, ArrayList<RectF>>();
	/** 当前搜索结果（视图坐标） */
	RectF mCurrRect;
	private SPDocument mDocument;
	private SPPage[] mPages = new SPPage[0];
	private SPPageView[] mPageViews = new SPPageView[0];
	private float mZoom = 1f;
	private float mContentWidth;
	private float mContentHeight;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public SPView(Context context) {
		super(context);
		PDFBoxResourceLoader.init(context.getApplicationContext());
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the last position minus the current one, so adding them
				// makes the content follow the finger.
				scrollWithin(getScrollX() + distanceX, getScrollY() + distanceY);
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scale factors are per event, so multiplying them accumulates the pinch; setZoom
				// clamps the product.
				setZoom(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * 功能:显示文档，每页一个SPPageView，共用一个SPCacheBitmapTool
	 */
	public void setDocument(SPDocument document) {
		mDocument = document;
		int count = (int) document.getPages().getCount();
		SPCacheBitmapTool cacheTool = new SPCacheBitmapTool();
		mPages = new SPPage[count];
		mPageViews = new SPPageView[count];
		for (int i = 0; i < count; i++) {
			mPages[i] = document.getPages().getPage(i);
			// All page views share one cache tool, so its list decides which pages keep their
			// bitmaps.
			mPageViews[i] = new SPPageView(this, i, cacheTool);
			mPageViews[i].setPageSize(mPages[i].getWidth(), mPages[i].getHeight());
		}
		invalidatePageSizes();
		// This does nothing while the view has no width yet; onSizeChanged repeats it once the
		// view is laid out.
		fitPagesToWidth();
	}

	public SPDocument getDocument() {
		return mDocument;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * 功能:可见区域（内容坐标）
	 */
	public RectF getViewRect() {
		// Adding the scroll offsets puts the visible rectangle in the same content coordinates as
		// the page bounds, which is what the nodes test against.
		return new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
	}

	/**
	 * 功能:将页面的PDF用户空间坐标（点，原点在左下角）就地转换为视图坐标
	 */
	public void coordinateUserToView(int page, float[] point) {
		RectF bounds = mPageViews[page].getBounds();
		// Example: a 200 x 300 point page with bounds (0, 800, 400, 1400) has scale 2, so point
		// (20, 40) becomes (40, 800 + 260 * 2 = 1320).
		float scale = bounds.width() / mPages[page].getWidth();
		point[0] = bounds.left + point[0] * scale;
		point[1] = bounds.top + (mPages[page].getHeight() - point[1]) * scale;
	}

	/**
	 * 功能:按当前缩放自上而下重新排列各页
	 */
	void invalidatePageSizes() {
		float top = 0;
		mContentWidth = 0;
		for (SPPageView pageView : mPageViews) {
			float width = pageView.getPageWidth(mZoom);
			float height = pageView.getPageHeight(mZoom);
			pageView.setBounds(new RectF(0, top, width, top + height));
			// Heights of 800 and 600 put the second page's top at 800 and make the content 1400
			// tall.
			top += height;
			mContentWidth = Math.max(mContentWidth, width);
		}
		mContentHeight = top;
		// Re-clamped because zooming out can shrink the content below the current scroll.
		scrollWithin(getScrollX(), getScrollY());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitPagesToWidth();
	}

	private void fitPagesToWidth() {
		for (int i = 0; i < mPageViews.length && getWidth() > 0; i++) {
			// Gives view pixels per page point: a 1080-pixel view over a 300-point page gives 3.6.
			mPageViews[i].setAspectRatio(getWidth() / mPages[i].getWidth());
		}
	}

	private void setZoom(float zoom, float focusX, float focusY) {
		float newZoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
		float factor = newZoom / mZoom;
		mZoom = newZoom;
		// The pages are laid out first so that the scroll below clamps against the new content
		// size. Example: scrollY 100 with focusY 200 puts content y 300 under the finger; at
		// factor 2 that point moves to 600, so scrollY becomes 400. At a zoom limit the factor is
		// 1 and the scroll stays put.
		invalidatePageSizes();
		// 保持缩放中心不动
		scrollWithin((getScrollX() + focusX) * factor - focusX, (getScrollY() + focusY) * factor - focusY);
	}

	private void scrollWithin(float x, float y) {
		// max is applied last, so content smaller than the view pins the scroll at 0. Positions
		// are truncated to whole pixels.
		scrollTo((int) Math.max(0, Math.min(x, mContentWidth - getWidth())),
				(int) Math.max(0, Math.min(y, mContentHeight - getHeight())));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// The drag detector is skipped during a pinch so that the pinch does not also scroll.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (SPPageView pageView : mPageViews) {
			// The canvas arrives already shifted by the scroll, so content-coordinate bounds draw
			// in place.
			pageView.updateVisibility();
			pageView.draw(canvas);
		}
	}
}
