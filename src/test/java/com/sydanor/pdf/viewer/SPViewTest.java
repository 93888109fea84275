/*
 * Renders a real two-page PDF through SPView with native graphics, so pixels can be inspected.
 * RecordingDocument logs the dpi of every render, and setup runs AsyncTask work inline before
 * laying the view out at phone size. The tests check user-to-view coordinate mapping, drawing,
 * scrolling by drag, the field outline, and re-rendering at a higher dpi after a pinch zoom. They
 * also check that a page renders again only after its bitmap is evicted, that two zooms still draw
 * each field box once, and that the cache keeps the eight most recent entries in order.
 */
package com.sydanor.pdf.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sydanor.pdf.TestPdf;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * Native graphics makes Bitmap and Canvas really rasterize, which the pixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SPViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private SPView view;
	private final RecordingDocument document = new RecordingDocument();

	/** Records the dpi of each render. */
	static class RecordingDocument extends SPDocument {
		/**
		 * Dpis in call order, so a test can count renders by the list's size and check which
		 * resolutions were asked for.
		 */
		final ArrayList<Integer> dpis = new ArrayList<Integer>();

		@Override
		public synchronized Bitmap renderPageToBitmap(int pageIndex, int dpi, Rect rect) {
			dpis.add(dpi);
			return super.renderPageToBitmap(pageIndex, dpi, rect);
		}
	}

	@Before
	public void showTwoPagesAtPhoneSize() throws Exception {
		// Background work of AsyncTasks runs synchronously on the calling thread, while the
		// results are still posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		view = new SPView(RuntimeEnvironment.getApplication());
		document.open(TestPdf.write(folder.newFile("a.pdf"), 2).getPath());
		view.setDocument(document);
		view.layout(0, 0, 360, 640);
	}

	@Test
	public void stacksRendersScrollsToTheUnsignedBoxAndReRendersOnZoom() {
		// Page 0 (300 x 400 points) fits the width at 1.2 pixels a point, page 1 (200 x 300) at 1.8.
		assertArrayEquals(new float[] { 360, 480 }, userToView(0, 300, 0), 0.01f);
		// PDF y grows upward, so user y 300 is the top of page 1, which starts right under page 0
		// at 400 x 1.2 = 480.
		assertArrayEquals(new float[] { 0, 480 }, userToView(1, 0, 300), 0.01f);
		// The bottom-right corner of page 1 is at 200 x 1.8 = 360 across and 480 + 300 x 1.8 =
		// 1020 down.
		assertArrayEquals(new float[] { 360, 1020 }, userToView(1, 200, 0), 0.01f);
		Bitmap screen = draw();
		// The first render is at 72 x 1.2 = 86.4, rounded to 86 dpi.
		assertEquals(Math.round(72 * 1.2f), (int) document.dpis.get(0));
		assertTrue(TestPdf.countDark(screen, new Rect(0, 0, 150, 120)) > 500);
		assertEquals(Color.WHITE, screen.getPixel(300, 400));

		// The drag is 500 pixels, but scrolling stops at the content height 1020 minus the view
		// height 640, which is 380.
		drag(600, 100);
		assertEquals(380, view.getScrollY());
		// The left x with the upper y gives the field's top-left corner in view space, because y
		// is flipped.
		float[] topLeft = userToView(1, TestPdf.FIELD.getLowerLeftX(), TestPdf.FIELD.getUpperRightY());
		float[] bottomRight = userToView(1, TestPdf.FIELD.getUpperRightX(), TestPdf.FIELD.getLowerLeftY());
		screen = draw();
		int left = Math.round(topLeft[0]);
		int reds = 0;
		// Rows are shifted up by the 380-pixel scroll, and a 3-pixel-wide column around the box's
		// left edge is sampled.
		for (int y = Math.round(topLeft[1]) - 380; y < Math.round(bottomRight[1]) - 380; y++) {
			for (int x = left - 1; x <= left + 1; x++) {
				int pixel = screen.getPixel(x, y);
				if (Color.red(pixel) - Color.green(pixel) > 80) {
					reds++;
				}
			}
		}
		// Dashes leave gaps, so only a count above 20 red-dominant pixels is required, not a solid
		// line.
		assertTrue("dashed red outline at x=" + left, reds > 20);

		pinch();
		float zoom = view.getZoom();
		assertTrue(zoom > 1.2f);
		// Zoom scales the fit-width mapping, so page 0's top-right corner moves from (360, 480) to
		// (360, 480) times the zoom.
		assertArrayEquals(new float[] { 360 * zoom, 480 * zoom }, userToView(0, 300, 0), 0.5f);
		draw();
		// After zooming, a render is asked for at round(72 x 1.2 x zoom) dpi.
		assertTrue(document.dpis.contains(Math.round(72 * 1.2f * zoom)));
	}

	@Test
	public void aNodeRendersAgainOnlyOnceItsBitmapLeftTheCache() {
		SPCacheBitmapTool cache = new SPCacheBitmapTool();
		SPPageView page = firstPageAtPhoneWidth(cache);
		// Baseline count, since the setup's layout may already have rendered.
		int renders = document.dpis.size();
		page.updateVisibility();
		shadowOf(Looper.getMainLooper()).idle();
		// The bitmap delivered by idle() is reused, so this call adds no render.
		page.updateVisibility();
		assertEquals(renders + 1, document.dpis.size());
		// Eight unrelated entries fill every cache slot and push out the page's bitmap, so the
		// next call renders again.
		for (int i = 0; i < 8; i++) {
			cache.pushToCache(new SPCacheBitmap(new Rect(), null, i));
		}
		page.updateVisibility();
		assertEquals(renders + 2, document.dpis.size());
	}

	@Test
	public void aSecondZoomBeforeTheBoxesAreBuiltStillDrawsEachBoxOnce() {
		ArrayList<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are only collected here, so both zoom rounds queue their work before
		// any of it runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		SPRect field = new SPRect();
		field.llx = 150;
		field.lly = 250;
		field.urx = 250;
		field.ury = 300;
		ArrayList<SPRect> fields = new ArrayList<SPRect>();
		fields.add(field);
		view.mFieldsRect.put(0, fields);
		SPPageView page = firstPageAtPhoneWidth(new SPCacheBitmapTool());
		page.updateVisibility();
		pinch();
		page.updateVisibility();
		// Indexed loop because running a task may append more tasks, which an iterator would
		// reject.
		for (int i = 0; i < background.size(); i++) {
			background.get(i).run();
		}
		shadowOf(Looper.getMainLooper()).idle();

		// User point (200, 275) is the centre of the field box on page 0.
		float[] center = userToView(0, 200, 275);
		// The bitmap is twice the centre point in each direction, so that point is well inside it.
		Bitmap screen = Bitmap.createBitmap(Math.round(center[0]) * 2, Math.round(center[1]) * 2, Bitmap.Config.ARGB_8888);
		screen.eraseColor(Color.WHITE);
		page.draw(new Canvas(screen));
		// One box of alpha 50 over white; a doubled box is darker.
		assertEquals(255 - 50 * (255 - 105) / 255, Color.red(screen.getPixel(Math.round(center[0]), Math.round(center[1]))), 2);
	}

	@Test
	public void theCacheKeepsTheLatestEight() {
		SPCacheBitmapTool cache = new SPCacheBitmapTool();
		SPCacheBitmap[] entries = new SPCacheBitmap[9];
		for (int i = 0; i < 9; i++) {
			entries[i] = new SPCacheBitmap(new Rect(), null, i);
		}
		for (int i = 0; i < 8; i++) {
			cache.pushToCache(entries[i]);
		}
		// Pushing an entry already present moves it to the last slot and shifts the later ones
		// down, so entries[3] goes from slot 3 to slot 2.
		cache.pushToCache(entries[2]);
		assertEquals(entries[2], cache.getCacheBitmap()[7]);
		assertEquals(entries[3], cache.getCacheBitmap()[2]);
		// A ninth distinct entry drops the oldest one, entries[0], so entries[1] moves to slot 0.
		cache.pushToCache(entries[8]);
		assertEquals(entries[1], cache.getCacheBitmap()[0]);
		assertEquals(entries[8], cache.getCacheBitmap()[7]);
	}

	/** A stand-alone view of page 0 (300 x 400 points) at the phone's width, as setDocument lays it out. */
	private SPPageView firstPageAtPhoneWidth(SPCacheBitmapTool cache) {
		// The cache is passed in so a test can flood it with other entries.
		SPPageView page = new SPPageView(view, 0, cache);
		page.setPageSize(300, 400);
		// The ratio is 360 / 300 = 1.2 pixels per point, which gives bounds of 360 x 480.
		page.setAspectRatio(1.2f);
		page.setBounds(new RectF(0, 0, 360, 480));
		return page;
	}

	private float[] userToView(int page, float x, float y) {
		float[] point = { x, y };
		// Converts the point in place and returns the same array.
		view.coordinateUserToView(page, point);
		return point;
	}

	/** Draws as the window would; the first pass starts the renders, whose results land on the main looper. */
	private Bitmap draw() {
		Bitmap screen = null;
		for (int pass = 0; pass < 2; pass++) {
			screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			// Shifting by the scroll makes the visible part of the content land at the bitmap's
			// origin.
			canvas.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(canvas);
			// Delivers the finished renders, so the second pass draws them.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, fromY, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, toY, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180, toY, 0));
	}

	/** Two fingers at 90 and 270 spread to 0 and 360. */
	private void pinch() {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 300, 0));
		// The second pointer's down action carries pointer index 1 in the action's index bits.
		view.onTouchEvent(twoFingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90));
		for (int i = 1; i <= 3; i++) {
			// The left finger moves to 60, 30 and 0 while the right one mirrors it, so their span
			// grows from 180 to 360.
			view.onTouchEvent(twoFingers(t, 10 + 20 * i, MotionEvent.ACTION_MOVE, 90 - 30 * i));
		}
	}

	private static MotionEvent twoFingers(long downTime, long after, int action, float left) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? left : 360 - left;
			coords[i].y = 300;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Two pointers with no meta or button state, precision 1 on both axes, and zero device,
		// edge flags, source and flags.
		return MotionEvent.obtain(downTime, downTime + after, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
