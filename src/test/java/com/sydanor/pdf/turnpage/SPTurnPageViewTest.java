/*
 * Builds an SPTurnPageView around a fresh SPView, lays it out at a chosen size and inspects the
 * SPCurlView it holds as its first child. The first test writes a three-page PDF to the fixed book
 * path. It then checks that a portrait layout holds one full-size page, that a tap moves to the
 * next index, and that a landscape layout holds two half-width pages. The second test checks that
 * with no book a toast appears and no page is built. The book is deleted after every test, so the
 * missing-book case never sees a file left by another test.
 */
package com.sydanor.pdf.turnpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sydanor.pdf.TestPdf;
import com.sydanor.pdf.viewer.SPView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SPTurnPageViewTest {
	private static final File BOOK = new File("/sdcard/AndroidBook.pdf");

	@After
	public void deleteBook() {
		// Runs after each test whatever its order, so the missing-book test always starts without
		// the file.
		BOOK.delete();
	}

	/**
	 * The curl view only exists once layout has run, which is why the size is applied before the
	 * child is read.
	 */
	private SPCurlView show(int width, int height) {
		SPTurnPageView turnPage = new SPTurnPageView(RuntimeEnvironment.getApplication(), new SPView(RuntimeEnvironment.getApplication()));
		turnPage.layout(0, 0, width, height);
		return (SPCurlView) turnPage.getChildAt(0);
	}

	@Test
	public void showsOnePageUprightTwoSideBySideAndTurnsOnATap() throws Exception {
		new SPView(RuntimeEnvironment.getApplication());
		// The parent directory may not exist in the test sandbox, and writing the PDF would fail
		// without it.
		BOOK.getParentFile().mkdirs();
		TestPdf.write(BOOK, 3);

		SPCurlView upright = show(360, 640);
		assertEquals(1, upright.mPages.size());
		Bitmap texture = upright.mPages.get(0).getTexture(SPCurlPage.SIDE_FRONT);
		assertEquals(360, texture.getWidth());
		assertEquals(640, texture.getHeight());

		long t = SystemClock.uptimeMillis();
		// A press and release at the same point 50 ms apart, inside the 360-pixel-wide page,
		// counts as a tap.
		upright.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		upright.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
		assertEquals(1, upright.mCurrentIndex);
		assertEquals(1, upright.mPages.size());

		SPCurlView wide = show(640, 360);
		assertEquals(2, wide.mPages.size());
		// The 640-pixel width is split between two pages, so each front texture is 320 wide.
		assertEquals(320, wide.mPages.get(1).getTexture(SPCurlPage.SIDE_FRONT).getWidth());
	}

	@Test
	public void aMissingBookShowsTheToastAndAsksForNoPage() {
		SPCurlView curl = show(360, 640);
		assertEquals("没有找到相应的PDF文件，请导入一个PDF文件并命名为AndroidBook！", ShadowToast.getTextOfLatestToast());
		assertTrue(curl.mPages.isEmpty());
	}
}
