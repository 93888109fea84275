/*
 * Keeps at most 8 SPCacheBitmap entries in a fixed array, ordered so the most recently pushed
 * entry is last. pushToCache appends while there is room. When the cache is full and the entry is
 * new, it drops the entry at index 0. When the entry is already cached, it moves that entry to the
 * end. getCacheBitmap hands out the live array, with null in the slots beyond the current size.
 */
package com.sydanor.pdf.viewer;

public class SPCacheBitmapTool {
	private final static int CACHE_CAPACITY = 8;
	private final SPCacheBitmap mBitmapCacheArray[] = new SPCacheBitmap[CACHE_CAPACITY];
	private int mCacheSize;

	private boolean cacheIsOutOfBoundary() {
		return mCacheSize >= CACHE_CAPACITY;
	}

	private int indexOfElement(SPCacheBitmap cacheBitmap) {
		// Matches by reference identity and scans all eight slots, including empty ones.
		for (int i = 0; i < CACHE_CAPACITY; i++) {
			if (cacheBitmap == mBitmapCacheArray[i])
				return i;
		}
		return -1;
	}

	public SPCacheBitmap pushToCache(SPCacheBitmap cacheBitmap) {
		int moveElementIndex = -1;
		if (cacheIsOutOfBoundary() || indexOfElement(cacheBitmap) != -1) {
			if(cacheIsOutOfBoundary() && indexOfElement(cacheBitmap) == -1)
			{
				for (int j = 0; j < mCacheSize - 1; j++) {
					mBitmapCacheArray[j] = mBitmapCacheArray[j + 1];
				}
				mBitmapCacheArray[mCacheSize - 1] = cacheBitmap;
			}
			else{
				// move cached layer
				moveElementIndex = indexOfElement(cacheBitmap);
				// Already cached: later entries shift left over its slot and it goes last; for
				// example pushing A onto [A, B, C] gives [B, C, A], and the method returns B, the
				// entry now in A's old slot.
				for (int j = moveElementIndex; j < mCacheSize - 1; j++) {
					mBitmapCacheArray[j] = mBitmapCacheArray[j + 1];
				}
				mBitmapCacheArray[mCacheSize - 1] = cacheBitmap;
			}
		} else {
			// Only this branch grows mCacheSize, so the size stops at CACHE_CAPACITY.
			mBitmapCacheArray[mCacheSize] = cacheBitmap;
			mCacheSize++;
		}
		if (-1 == moveElementIndex)
			return null;
		return mBitmapCacheArray[moveElementIndex];
	}

	public SPCacheBitmap[] getCacheBitmap() {
		return mBitmapCacheArray;
	}
}
