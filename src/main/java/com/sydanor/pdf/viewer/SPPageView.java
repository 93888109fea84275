/*
 * Holds the state of one page inside SPView: its bounds in view coordinates, its page size and
 * aspect ratio, and a root SPPageViewNode spanning the unit rectangle that draws the page content.
 * draw paints a white page rectangle, then the node, then the overlays: signature field boxes,
 * unsigned field boxes with a red dashed outline and a label, search hits, and SPView's current
 * hit. updateVisibility refreshes the node. When the page is visible and the zoom has changed
 * since the last pass, it rebuilds the field and unsigned rectangles on an AsyncTask, converting
 * PDF user coordinates to view coordinates through SPView.coordinateUserToView.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.sydanor.pdf.core.SPRect;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 每页的视图，管理SPPageViewNode。
 *
 *
 * @see SPPageViewNode
 */
class SPPageView {
	private final static String LOG_TAG = "SPPageView";
	int mIndex;
	RectF mBounds;// 边界
	float mZoom;
	private float mAspectRatio;
	private float mPageWidth;
	private float mPageHeight;
	private SPView mDocumentView;
	private SPPageViewNode mViewNode;
	private final Paint mFillPaint = fillPaint();
	private final Paint mFillAlphaPaint = fillAlphaPaint();
	private final Paint mHighlightPaint = highlightTextAlphaPaint();
	private final Paint mNextTextHighlight = nextTextHighlight();
	/**
	 * Scratch buffer holding two corner points, overwritten for every rectangle that is converted.
	 */
	private float[][] mPoints = new float[2][2];
	private final Paint mUnsignedPaint = fillUnsignedPaint();// 画笔

	/**
	 * volatile so the UI thread drawing the page sees a list that setNeedsRepaintUnsignedRect
	 * assigned on the background thread.
	 */
	private volatile ArrayList<RectF> mUnsignedRect = new ArrayList<RectF>();

	private ArrayList<RectF> mFieldsRect = new ArrayList<RectF>();

	SPPageView(SPView docView, int viewIndex, SPCacheBitmapTool cacheTool) {
		mDocumentView = docView;
		mIndex = viewIndex;
		// The root node covers the unit rectangle (0,0)-(1,1), that is, the whole page.
		mViewNode = new SPPageViewNode(docView, new RectF(0, 0, 1, 1), this, 1,null,cacheTool);
		// A zoom of 0 makes the first visible updateVisibility rebuild the overlay rectangles,
		// unless the document zoom is itself 0.
		mZoom = 0;
	}

	public RectF getBounds() {
		return mBounds;
	}

	public float getPageHeight(float scale) {
		// The page size is multiplied by both the aspect ratio and the scale; for example a height
		// of 792 with ratio 0.5 and scale 2 gives 792.
		return mPageHeight * mAspectRatio * scale;
	}

	public float getPageWidth(float scale) {
		return mPageWidth * mAspectRatio * scale;
	}

	public int getTop() {
		return Math.round(mBounds.top);
	}

	public int getBottom() {
		return Math.round(mBounds.bottom);
	}

	public void draw(Canvas canvas) {
		if (!isVisible()) // 判断是否可见
			return;

		// The white page background is painted before the node, so the content is drawn over it.
		canvas.drawRect(mBounds, mFillPaint); // 绘制当前的Pageview的区域的矩形
		mViewNode.draw(canvas); // 绘制当前的fragment

		// 绘制签名框
		if(mDocumentView.mFieldsRect.containsKey(mIndex)){
			// mFieldsRect is rebuilt in the background by updateVisibility and swapped in when
			// done, so it is empty on the first draws after a zoom change.
			for(int i = 0; i < mFieldsRect.size(); ++i){
				canvas.drawRect(mFieldsRect.get(i), mFillAlphaPaint);
			}
		}
		// (未)签名框的区域
		ArrayList<RectF> unsignedRect = mUnsignedRect;
		for (int i = 0; i < unsignedRect.size(); ++i) {
			RectF rect = unsignedRect.get(i);
			// 在界面绘制一个矩形，
			canvas.drawRect(rect, mFillAlphaPaint);
			// The label sits at the rect's bottom-left, drawn before the dash effect is set, so
			// the text is never dashed.
			canvas.drawText("在此处签名", rect.left, rect.bottom, mUnsignedPaint);
			DashPathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);//设置虚线效果
			mUnsignedPaint.setPathEffect(effects);
			canvas.drawRect(rect, mUnsignedPaint);
			// The dash effect is cleared after the outline so the next label is drawn without it.
			mUnsignedPaint.setPathEffect(null);
		}
		if(mDocumentView.mSearchTextRect.containsKey(mIndex)){
			ArrayList<RectF> findRect = mDocumentView.mSearchTextRect.get(mIndex);
			for(int j = 0,size = findRect.size(); j < size; ++j){
				// Search hits are looked up by this page's index and drawn as they are stored,
				// with no coordinate conversion here.
				canvas.drawRect(findRect.get(j), mHighlightPaint);
			}
		}
		if(mDocumentView.mCurrRect != null)
		{
			canvas.drawRect(mDocumentView.mCurrRect, mNextTextHighlight);
		}
	}

	private Paint nextTextHighlight(){
		// 在绘制对象上，所有的与绘制相关的API接口都定义在Paint类中，通过这个对象设置颜色、笔触和字体等
		Paint nextTextPaint = new Paint();
		nextTextPaint.setARGB(100, 34, 132, 34);
		nextTextPaint.setStyle(Paint.Style.FILL);
		return nextTextPaint;
	}
	
	private Paint highlightTextAlphaPaint(){
		// 在绘制对象上，所有的与绘制相关的API接口都定义在Paint类中，通过这个对象设置颜色、笔触和字体等
		Paint highlightPaint = new Paint();
		highlightPaint.setARGB(80, 49, 206, 49);
		highlightPaint.setStyle(Paint.Style.FILL);
		return highlightPaint;
	}
	private Paint fillPaint() {
		Paint pt = new Paint();
		pt.setColor(Color.WHITE);
		pt.setStyle(Paint.Style.FILL);// 形状为填充的矩形
		return pt;
	}

	private Paint fillAlphaPaint() {
		Paint pt = new Paint();
		pt.setARGB(50, 105, 158, 255); // 选择显示区域颜色以及透明度
		pt.setStyle(Paint.Style.FILL);
		return pt;
	}

	private Paint fillUnsignedPaint() {
		Paint pt = new Paint();
		pt.setColor(Color.RED); // 选择显示区域颜色
		pt.setTextSize(10);
		pt.setTypeface(Typeface.DEFAULT_BOLD);
		pt.setStyle(Paint.Style.STROKE); // 矩形为空心
		return pt;
	}

	public float getAspectRatio() {
		return mAspectRatio;
	}

	public void setAspectRatio(float ar) {
		// invalidatePageSizes runs only on a real change, not on every call.
		if (mAspectRatio != ar) {
			mAspectRatio = ar;
			mDocumentView.invalidatePageSizes();
		}
	}

	public boolean isVisible() {
		// Visible means the page bounds intersect SPView's current view rectangle.
		return RectF.intersects(mDocumentView.getViewRect(), mBounds);
	}

	void setBounds(RectF bounds) {
		mBounds = bounds;
		// New bounds make the node recompute its own bounds.
		mViewNode.invalidateNodeBounds();
	}

	void setPageSize(float pageWidth, float pageHeight) {

		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
	}

	public void updateVisibility() {
		mViewNode.updateVisibility();
		// 是否显示，在当前界面中是否显示
		if (isVisible()) {
			// Zoom is compared exactly, and mFieldsRect is emptied at once so boxes laid out at
			// the old zoom are not drawn while the task runs.
			if (mZoom != mDocumentView.getZoom()) {
				mFieldsRect.clear();
				mZoom = mDocumentView.getZoom();
				// Filled on the background thread and published only in onPostExecute.
				final ArrayList<RectF> fieldsRect = new ArrayList<RectF>();
				new AsyncTask<Void, Void, Void>() { 
					@Override
					protected Void doInBackground(Void... params) {
						// The unsigned rectangles are rebuilt in the same background pass, and
						// that method publishes its own list.
						setNeedsRepaintUnsignedRect();
						if(mDocumentView.mFieldsRect.containsKey(mIndex)){
							// 将PDF页面坐标转换为视图坐标
							ArrayList<SPRect> list = mDocumentView.mFieldsRect.get(mIndex);
							for(int i = 0; i < list.size(); ++i){
								SPRect rect = list.get(i);
								// The (llx, ury) and (urx, lly) corners are converted in place and
								// then passed to RectF.set as left, top, right, bottom.
								mPoints[0][0] = rect.llx;
								mPoints[0][1] = rect.ury;
								mPoints[1][0] = rect.urx;
								mPoints[1][1] = rect.lly;
								mDocumentView.coordinateUserToView(mIndex, mPoints[0]);
								mDocumentView.coordinateUserToView(mIndex, mPoints[1]);
								RectF rectF = new RectF();
								rectF.set(mPoints[0][0], mPoints[0][1],mPoints[1][0], mPoints[1][1]);						
								fieldsRect.add(rectF);
							}
					      }
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// onPostExecute runs on the UI thread, so the swap and the repaint it
						// requests happen there.
						mFieldsRect = fieldsRect;
						invalidate();		
					}

				}.execute();
			}
		}
	}

	public void invalidate() {
		mViewNode.invalidate();
	}

	public void setNeedsRepaintUnsignedRect() {
		// Rebuilt from scratch on each call from the document's unsigned field rects, keyed by
		// page index, and swapped in whole so that draw never sees a half-built list.
		ArrayList<RectF> unsignedRect = new ArrayList<RectF>();
		// The unsigned field rectangles come back as a map keyed by page index; pages with no
		// entry end up with an empty list.
		TreeMap<Integer, ArrayList<SPRect>> tm = mDocumentView.getDocument()
				.getFields().getUnsignedFieldsRects(false);
		if (tm.containsKey(mIndex)) {
			ArrayList<SPRect> list = tm.get(mIndex);

			for (int i = 0; i < list.size(); ++i) {
				// 将PDF页面坐标转换为视图坐标
				SPRect rect = list.get(i);
				mPoints[0][0] = rect.llx;
				mPoints[0][1] = rect.ury;
				mPoints[1][0] = rect.urx;
				mPoints[1][1] = rect.lly;
				mDocumentView.coordinateUserToView(mIndex, mPoints[0]);
				mDocumentView.coordinateUserToView(mIndex, mPoints[1]);
				RectF rectF = new RectF();
				rectF.set(mPoints[0][0], mPoints[0][1], mPoints[1][0],
						mPoints[1][1]);
				unsignedRect.add(rectF);
			}
		}
		// A single assignment publishes the finished list.
		mUnsignedRect = unsignedRect;
	}
}
