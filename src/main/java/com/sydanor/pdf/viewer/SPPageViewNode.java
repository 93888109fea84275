/*
 * A node covers a fraction of one page. invalidateNodeBounds maps those fractions onto the page
 * view's bounds, updateVisibility starts an AsyncTask render of that pixel region through
 * SPDocument.renderPageToBitmap, and draw stretches the result into the bounds. The list held by
 * the shared SPCacheBitmapTool decides whether the node may keep its bitmap.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * 
 * 主要功能:
 * 页面中的一块区域（相对边界，根节点为整页），在后台渲染为位图并放入SPCacheBitmapTool
 * </p>
 *
 * @see SPPageView
 */
class SPPageViewNode {
	private final SPView mDocumentView;
	private final RectF mRelativeBounds;
	private final SPPageView mPageView;
	private final SPCacheBitmapTool mCacheTool;
	private final RectF mBounds = new RectF();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private SPCacheBitmap mCacheBitmap;
	private int mBitmapDpi;
	private boolean mRendering;

	SPPageViewNode(SPView docView, RectF relativeBounds, SPPageView pageView, int level,
			SPPageViewNode parent, SPCacheBitmapTool cacheTool) {
		mDocumentView = docView;
		mRelativeBounds = relativeBounds;
		mPageView = pageView;
		mCacheTool = cacheTool;
	}

	/**
	 * 功能:按相对边界取页面边界中的对应部分
	 */
	void invalidateNodeBounds() {
		// Example: page bounds (0, 100, 600, 900) with relative bounds (0.5, 0, 1, 0.5) give (300,
		// 100, 600, 500).
		RectF page = mPageView.getBounds();
		mBounds.set(page.left + page.width() * mRelativeBounds.left, page.top + page.height() * mRelativeBounds.top,
				page.left + page.width() * mRelativeBounds.right, page.top + page.height() * mRelativeBounds.bottom);
	}

	/**
	 * 功能:可见且位图缺失、已移出缓存或缩放不同时，在后台重新渲染
	 */
	void updateVisibility() {
		// A bitmap that the cache tool no longer lists, compared by identity, is dropped so that
		// it is neither drawn nor reused.
		if (mCacheBitmap != null && !isCached()) {
			mCacheBitmap = null;
		}
		// Only one render per node runs at a time, and empty or off-screen nodes start nothing.
		// The bounds and the view rect are both in content coordinates.
		if (mRendering || mBounds.isEmpty() || !RectF.intersects(mDocumentView.getViewRect(), mBounds)) {
			return;
		}
		// Example: an aspect ratio of 2 at zoom 1.5 gives 216 dpi, which is 3 pixels per point.
		final int dpi = Math.round(72 * mPageView.getAspectRatio() * mDocumentView.getZoom());
		if (mCacheBitmap != null && mBitmapDpi == dpi) {
			mCacheTool.pushToCache(mCacheBitmap);
			return;
		}
		RectF page = mPageView.getBounds();
		// The region is the node's bounds relative to the page's top-left, in pixels at that dpi,
		// which is the form renderPageToBitmap takes.
		final Rect region = new Rect(Math.round(mBounds.left - page.left), Math.round(mBounds.top - page.top),
				Math.round(mBounds.right - page.left), Math.round(mBounds.bottom - page.top));
		mRendering = true;
		// dpi is captured when the task starts, so a zoom change during the render shows up on the
		// next call as a dpi mismatch and starts a new render.
		new AsyncTask<Void, Void, SPCacheBitmap>() {
			@Override
			protected SPCacheBitmap doInBackground(Void... params) {
				return new SPCacheBitmap(region,
						mDocumentView.getDocument().renderPageToBitmap(mPageView.mIndex, dpi, region), mPageView.mIndex);
			}

			@Override
			protected void onPostExecute(SPCacheBitmap result) {
				// Runs on the main thread. Invalidating the document view makes its next onDraw
				// draw the new bitmap.
				mRendering = false;
				mCacheBitmap = result;
				mBitmapDpi = dpi;
				mCacheTool.pushToCache(result);
				invalidate();
			}
		}.execute();
	}

	private boolean isCached() {
		for (SPCacheBitmap cached : mCacheTool.getCacheBitmap()) {
			if (cached == mCacheBitmap) {
				return true;
			}
		}
		return false;
	}

	void draw(Canvas canvas) {
		if (mCacheBitmap != null) {
			canvas.drawBitmap(mCacheBitmap.getBitmap(), null, mBounds, mBitmapPaint);
		}
	}

	void invalidate() {
		mDocumentView.invalidate();
	}
}
