/*
 * Wraps a pdfbox-android PDDocument. open loads a file and builds one PDFRenderer for it, Pages
 * reports the page count and crop-box sizes, renderPageToBitmap draws any pixel region of a page,
 * and Fields finds the unsigned signature widgets. Pages and Fields are inner instances that read
 * the outer fields, so the objects from getPages and getFields always follow whichever document
 * open loaded last. Only getCount copes with no document; getPage, rendering and field lookup need
 * a successful open first. Rendering locks the SPDocument, while field lookup locks the Fields
 * object.
 */
package com.sydanor.pdf.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * 主要功能:
 * PDF文档：打开、页面、渲染以及签名域，由pdfbox-android实现。
 * pdfbox-android的资源需先由PDFBoxResourceLoader.init准备好（SPView负责）。
 * </p>
 *
 */
public class SPDocument {
	private PDDocument mDocument;
	private PDFRenderer mRenderer;
	/**
	 * Last result of getUnsignedFieldsRects; null means it is not computed yet, and open clears it
	 * so that a new file is scanned afresh.
	 */
	private TreeMap<Integer, ArrayList<SPRect>> mUnsignedFieldsRects;
	private final Pages mPages = new Pages();
	private final Fields mFields = new Fields();

	/**
	 * 功能:打开PDF文件，成功返回0，文件不存在、不可读或不是PDF时返回-1
	 */
	public long open(String path) {
		// Cleared before loading so that a failed load leaves no document and getCount reports 0,
		// which the missing-file test expects.
		mDocument = null;
		mUnsignedFieldsRects = null;
		try {
			mDocument = PDDocument.load(new File(path));
			mRenderer = new PDFRenderer(mDocument);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public Pages getPages() {
		return mPages;
	}

	public Fields getFields() {
		return mFields;
	}

	/**
	 * 功能:按dpi渲染页面（72即一点一像素），rect为该dpi下页面中的像素区域，底色为白色
	 */
	public synchronized Bitmap renderPageToBitmap(int pageIndex, int dpi, Rect rect) {
		// The bitmap is only as large as the requested region. Translating by the region's
		// top-left puts page pixel (rect.left, rect.top) at bitmap (0, 0): for example, rect (20,
		// 0, 320, 400) gives a 300 x 400 bitmap whose column 0 is page column 20.
		Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-rect.left, -rect.top);
		// The renderer fills the page with this paint first, then draws the page with it.
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		try {
			// The scale is pixels per point, so 144 dpi gives 2. On IOException the stack trace is
			// printed and the bitmap is still returned, holding as much as was drawn.
			mRenderer.renderPageToGraphics(pageIndex, paint, canvas, dpi / 72f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public class Pages {
		/**
		 * 功能:页数，未打开文档时为0
		 */
		public long getCount() {
			return mDocument == null ? 0 : mDocument.getNumberOfPages();
		}

		/**
		 * Sizes are the crop box in points, so a 300 x 400 point page yields SPPage(300, 400).
		 */
		public SPPage getPage(int index) {
			PDRectangle box = mDocument.getPage(index).getCropBox();
			return new SPPage(box.getWidth(), box.getHeight());
		}
	}

	public class Fields {
		/**
		 * 功能:未签名签名域各控件的矩形，按页（从0开始）分组。reload为true时重新读取文档，为false时沿用上次的结果
		 */
		public synchronized TreeMap<Integer, ArrayList<SPRect>> getUnsignedFieldsRects(boolean reload) {
			// The map is rebuilt when a reload is asked for or when open has cleared it. Otherwise
			// the same map instance is returned, so every caller shares it and sees any change
			// made to it.
			if (reload || mUnsignedFieldsRects == null) {
				TreeMap<Integer, ArrayList<SPRect>> rects = new TreeMap<Integer, ArrayList<SPRect>>();
				PDAcroForm form = mDocument.getDocumentCatalog().getAcroForm();
				// Identity set: a page annotation matches only when it is the very same COS
				// dictionary object that the form's widget holds, not merely an equal one.
				Set<COSDictionary> widgets = Collections.newSetFromMap(new IdentityHashMap<COSDictionary, Boolean>());
				if (form != null) {
					for (PDField field : form.getFieldTree()) {
						// A signature field with no value counts as unsigned, and every widget of
						// that field is collected.
						if (field instanceof PDSignatureField && ((PDSignatureField) field).getValue() == null) {
							for (PDAnnotationWidget widget : field.getWidgets()) {
								widgets.add(widget.getCOSObject());
							}
						}
					}
				}
				try {
					// A widget's page index is the page whose annotation list holds it. The page
					// scan is skipped entirely when no unsigned widget was found.
					for (int i = 0; i < mDocument.getNumberOfPages() && !widgets.isEmpty(); i++) {
						for (PDAnnotation annotation : mDocument.getPage(i).getAnnotations()) {
							if (widgets.contains(annotation.getCOSObject())) {
								// Rectangles are in user-space points. A widget set to
								// PDRectangle(20, 40, 120, 50) gives llx 20, lly 40, urx 140, ury
								// 90.
								PDRectangle box = annotation.getRectangle();
								SPRect rect = new SPRect();
								rect.llx = box.getLowerLeftX();
								rect.lly = box.getLowerLeftY();
								rect.urx = box.getUpperRightX();
								rect.ury = box.getUpperRightY();
								if (!rects.containsKey(i)) {
									rects.put(i, new ArrayList<SPRect>());
								}
								rects.get(i).add(rect);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mUnsignedFieldsRects = rects;
			}
			return mUnsignedFieldsRects;
		}
	}
}
