/*
 * Checks SPDocument against the file TestPdf writes: the page count and crop sizes, the one
 * unsigned field rectangle, and real pixels from rendering, which needs Robolectric's native
 * graphics mode. A second test checks that a missing file and a non-PDF both fail to open and
 * leave a page count of 0.
 */
package com.sydanor.pdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.sydanor.pdf.TestPdf;
import com.sydanor.pdf.viewer.SPView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SPDocumentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensMeasuresFindsUnsignedFieldsAndRendersARegion() throws Exception {
		// Built only so that its constructor prepares pdfbox's resources before loading.
		new SPView(RuntimeEnvironment.getApplication());
		SPDocument document = new SPDocument();
		assertEquals(0, document.open(TestPdf.write(folder.newFile("a.pdf"), 2).getPath()));

		assertEquals(2, document.getPages().getCount());
		assertEquals(300f, document.getPages().getPage(0).getWidth(), 0);
		assertEquals(400f, document.getPages().getPage(0).getHeight(), 0);
		assertEquals(200f, document.getPages().getPage(1).getWidth(), 0);
		assertEquals(300f, document.getPages().getPage(1).getHeight(), 0);

		TreeMap<Integer, ArrayList<SPRect>> fields = document.getFields().getUnsignedFieldsRects(true);
		// Only page index 1 holds an unsigned field, so it is the only key.
		assertEquals("[1]", fields.keySet().toString());
		SPRect rect = fields.get(1).get(0);
		assertEquals(20f, rect.llx, 0);
		assertEquals(40f, rect.lly, 0);
		// urx and ury are the lower-left corner plus the field's width of 120 and height of 50.
		assertEquals(140f, rect.urx, 0);
		assertEquals(90f, rect.ury, 0);

		// The top-left quarter of page 1 at 144 dpi holds its text "P1"; the region is white elsewhere.
		Bitmap region = document.renderPageToBitmap(0, 144, new Rect(0, 0, 300, 400));
		assertEquals(300, region.getWidth());
		assertEquals(400, region.getHeight());
		// The bottom-right pixel is far from the label, so it shows the white fill.
		assertEquals(Color.WHITE, region.getPixel(299, 399));
		assertTrue(TestPdf.countDark(region, new Rect(0, 0, 300, 400)) > 100);
		// The same text, shifted by the region's origin.
		Bitmap shifted = document.renderPageToBitmap(0, 144, new Rect(20, 0, 320, 400));
		// With the region's origin at x 20, shifted column 40 is page column 60, which is region
		// column 60.
		assertEquals(region.getPixel(60, 60), shifted.getPixel(40, 60));
	}

	@Test
	public void aMissingFileOrANonPdfDoesNotOpen() throws Exception {
		// Named .pdf but holding plain text, so open has to reject it by its content rather than
		// its extension.
		File text = folder.newFile("b.pdf");
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("not a pdf");
		}
		SPDocument document = new SPDocument();
		assertNotEquals(0, document.open(new File(folder.getRoot(), "missing.pdf").getPath()));
		// Still 0 after the failure, because open clears the document before loading.
		assertEquals(0, document.getPages().getCount());
		assertNotEquals(0, document.open(text.getPath()));
		assertEquals(0, document.getPages().getCount());
	}
}
