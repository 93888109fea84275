/*
 * Shows a PDF as a page-curl book: the view holds one SPCurlView child and always lays it out to
 * fill the whole view. The constructor wires the curl view to a PageProvider, which opens the
 * document from a fixed path, and to a size observer that picks the number of pages shown. The
 * curl view then asks the provider for the page count and, for each page it shows, a bitmap sized
 * to the requested width and height.
 */
package com.sydanor.pdf.turnpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydanor.pdf.SPReaderViews;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;

public class SPTurnPageView extends ViewGroup {
	private SPCurlView mCurlView;
	private Context mContext;
	private SPView mView;
	private SPDocument mDocument;
	/**
	 * Page index the curl view starts on, passed to setCurrentIndex in the constructor.
	 */
	private int index = 0;

	public SPTurnPageView(Context context, SPView view) {
		super(context);
		mView = view;
		mContext = context;
		mCurlView = new SPCurlView(context);
		//
		// Page provider
		mCurlView.setPageProvider(new PageProvider());
		//
		// We use SizeChangedObserver to detect when our view
		// actually
		// changes the size.
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		//
		// Set initial index
		mCurlView.setCurrentIndex(index);
		//
		// We also want background color
				mCurlView.setBackgroundColor(0xFF202830);
		mCurlView.setPressed(true);
		addView(mCurlView);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			// Each child is forced visible and given the full bounds of this view, whatever size
			// it asks for.
			v.setVisibility(VISIBLE);
			v.layout(0, 0, getWidth(), getHeight());

		}
	}

	/**
	 * CurlView size changed observer.
	 */
	private class SizeChangedObserver implements
			SPCurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// Landscape shows two pages, portrait one
			if (w > h) {
				// Wider than tall selects mode 2 and otherwise mode 1; for example 1280x720 gives
				// 2 and 720x1280 gives 1.
				mCurlView.setViewMode(2);
			} else {
				mCurlView.setViewMode(1);
			}

		}
	}

	/**
	 * Bitmap provider.
	 */
	private class PageProvider implements SPCurlView.PageProvider {

		public PageProvider() {
			mDocument = new SPDocument();
			long openResult = mDocument.open("/sdcard/AndroidBook.pdf");
			// A zero result from open counts as success and shows the document in a reader view;
			// any other result only shows a toast saying the PDF was not found.
			if(openResult == 0){
				SPReaderViews readerView = new SPReaderViews(mContext,
						mDocument);
			     readerView.showDocument();
			}
			else{
				Toast.makeText(mContext, "没有找到相应的PDF文件，请导入一个PDF文件并命名为AndroidBook！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public int getPageCount() {
			// The page count is read as a long and narrowed to int.
			return (int) mDocument.getPages().getCount();
		}

		private Bitmap loadBitmap(int width, int height, int index) {
			SPPage page = mDocument.getPages().getPage(index);
			Rect rect = new Rect();
			rect.right = (int) page.getWidth();
			rect.bottom = (int) page.getHeight();
			// The whole page is rendered into a rect that starts at the origin and has the page's
			// own size.
			Bitmap b = mDocument.renderPageToBitmap(index, 72, rect);
			// Scale factors map the page size onto the requested size; for example width 540 on a
			// page 612 wide gives sx of about 0.88, so the scaled bitmap comes out about 540
			// pixels wide.
			float sx = width / page.getWidth();
			float sy = height / page.getHeight();
			Matrix mx = new Matrix();
			mx.postScale(sx, sy);
			return Bitmap.createBitmap(b, 0, 0, (int) page.getWidth(),
					(int) page.getHeight(), mx, true);
		}

		@Override
		public void updatePage(SPCurlPage page, int width, int height, int index) {

			page.setTexture(loadBitmap(width, height, index),
					3);

			// The back side gets a half-transparent white colour (alpha 127).
			page.setColor(Color.argb(127, 255, 255, 255), SPCurlPage.SIDE_BACK);
		}
	}

}
