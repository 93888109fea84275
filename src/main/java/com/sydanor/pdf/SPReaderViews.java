/*
 * Pairs a context with an already opened SPDocument; each showDocument call builds a new SPView
 * over that document and keeps only the latest one.
 */
package com.sydanor.pdf;

import android.content.Context;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;

/**
 * 
 * 主要功能:
 * 为已打开的文档创建阅读视图
 * </p>
 *
 */
public class SPReaderViews {
	private final Context mContext;
	private final SPDocument mDocument;
	private SPView mView;

	public SPReaderViews(Context context, SPDocument document) {
		mContext = context;
		mDocument = document;
	}

	public void showDocument() {
		mView = new SPView(mContext);
		mView.setDocument(mDocument);
	}
}
