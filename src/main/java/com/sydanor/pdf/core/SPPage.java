/*
 * Holds one page's crop-box width and height as read by SPDocument.Pages.getPage; only this
 * package can construct it.
 */
package com.sydanor.pdf.core;

/**
 * 
 * 主要功能:
 * PDF文档的一页，宽高单位为点
 * </p>
 *
 */
public class SPPage {
	private final float mWidth;
	private final float mHeight;

	SPPage(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}
}
