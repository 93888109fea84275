/*
 * Mutable holder that pairs a bitmap with the rectangle it covers and the index of the page it
 * belongs to. The constructor and setRect store the given Rect itself, so the edge getters reflect
 * any later change made to that Rect through other references.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class SPCacheBitmap {
	private Rect mRect;
	private Bitmap mBitmap = null;
	private int mPageIndex;
	public SPCacheBitmap(Rect rect,Bitmap bitmap,int pageIndex){
		mRect = rect;
		mBitmap = bitmap;
		mPageIndex = pageIndex;
	}
	public int getLeft(){
		return mRect.left;
	}
	public int getTop(){
		return mRect.top;
	}
	public int getRight(){
		return mRect.right;
	}
	public int getBottom(){
		return mRect.bottom;
	}
	public Bitmap getBitmap(){
		return mBitmap;
	}
	public void setBitmap(Bitmap bitmap){
		mBitmap = bitmap;
	}

	public Rect getRect(){ 
		return mRect; 
	}
	public void setRect(Rect rect){
		mRect = rect; 
	} 
	public int getPageIndex(){
		return mPageIndex; 
	}
	public void setPageIndex(int pageIndex) {
		mPageIndex = pageIndex; 
	}
}
