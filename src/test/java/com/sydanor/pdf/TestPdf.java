/*
 * Writes the PDF that the rendering and field tests read, using pdfbox directly, and counts dark
 * pixels to check drawn output. The AcroForm is set on the catalog, and the signature widget goes
 * into both the form's fields and page 1's annotation list, because SPDocument finds unsigned
 * widgets through the form and finds their page by scanning annotations.
 */
package com.sydanor.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.File;
import java.io.IOException;

/**
 * Writes a test PDF: page 0 is 300 x 400 points, the others 200 x 300; each shows large text near
 * its top left, and page 1 holds an unsigned signature field at FIELD. Needs
 * PDFBoxResourceLoader.init first (an SPView does it).
 */
public final class TestPdf {
	/**
	 * x, y, width and height in points: the lower-left corner is (20, 40) and the upper-right is
	 * (140, 90).
	 */
	public static final PDRectangle FIELD = new PDRectangle(20, 40, 120, 50);

	public static File write(File file, int pageCount) throws IOException {
		// try-with-resources closes the document after saving, so the file is complete by the time
		// it is returned.
		try (PDDocument document = new PDDocument()) {
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			for (int i = 0; i < pageCount; i++) {
				PDPage page = new PDPage(i == 0 ? new PDRectangle(300, 400) : new PDRectangle(200, 300));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA_BOLD, 40);
					// The baseline sits 50 points below the top of the media box and 10 points
					// from the left, which keeps the 40-point label inside the top-left corner.
					content.newLineAtOffset(10, page.getMediaBox().getHeight() - 50);
					content.showText("P" + (i + 1));
					content.endText();
				}
				if (i == 1) {
					// A new signature field has no value, so SPDocument counts it as unsigned; its
					// first widget carries the rectangle and the page.
					PDSignatureField field = new PDSignatureField(form);
					PDAnnotationWidget widget = field.getWidgets().get(0);
					widget.setRectangle(FIELD);
					widget.setPage(page);
					page.getAnnotations().add(widget);
					form.getFields().add(field);
				}
			}
			document.save(file);
		}
		return file;
	}

	/** Counts the pixels of the area whose red is below half. */
	public static int countDark(Bitmap bitmap, Rect area) {
		int dark = 0;
		for (int x = area.left; x < area.right; x++) {
			for (int y = area.top; y < area.bottom; y++) {
				// White has red 255, so only drawn pixels such as text count. The area must lie
				// inside the bitmap, or getPixel throws.
				if (Color.red(bitmap.getPixel(x, y)) < 128) {
					dark++;
				}
			}
		}
		return dark;
	}
}
