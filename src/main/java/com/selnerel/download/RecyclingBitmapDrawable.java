/*
 * Counts how many caches and how many views hold this bitmap. After every change, checkState
 * recycles the bitmap once both counts are zero or below, but only if it has been displayed at
 * least once. A bitmap that is cached and then evicted without ever being shown is therefore kept.
 */
package com.selnerel.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 记录是否仍在内存缓存中的位图；移出缓存且不再显示时回收位图。
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int cacheRefCount = 0;
	private int displayRefCount = 0;
	private boolean hasBeenDisplayed;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setIsDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				displayRefCount++;
				hasBeenDisplayed = true;
			} else {
				displayRefCount--;
			}
		}
		checkState();
	}

	public void setIsCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				cacheRefCount++;
			} else {
				cacheRefCount--;
			}
		}
		checkState();
	}

	private synchronized void checkState() {
		// Example: cached once and displayed once, then dropped by its view, leaves display 0 and
		// cache 1, so the bitmap is kept; eviction then brings both to 0 and recycles it.
		if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && getBitmap() != null
				&& !getBitmap().isRecycled()) {
			getBitmap().recycle();
		}
	}
}
