/*
 * Reads the system display metrics: the screen size in pixels, and dip values scaled by density
 * and rounded to the nearest pixel.
 */
package com.selnerel.download;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与单位换算。
 */
public class DisplayUtil {

	public static int[] getDeviceWidthHeight() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static int dipToPixel(int dip) {
		// Adding 0.5 before truncating rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5,
		// which is 5.
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
