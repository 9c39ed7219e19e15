/*
 * Keeps RecyclingBitmapDrawable display counts in step with what this view shows. Each
 * setImageDrawable marks the new drawable as displayed and the one it replaces as no longer
 * displayed, looking inside layer drawables. Detaching from the window sets the image to null,
 * which releases the last drawable.
 */
package com.selnerel.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 告知 RecyclingBitmapDrawable 自己何时显示、何时不再显示它，以便不再使用的位图得以回收。
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// 离开窗口时放下当前图片
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		final Drawable previousDrawable = getDrawable();
		super.setImageDrawable(drawable);
		// The new drawable is counted before the old one is released. Setting the same drawable
		// again therefore goes 1, 2, 1 and never reaches zero, so a bitmap still on screen is not
		// recycled.
		notifyDrawable(drawable, true);
		notifyDrawable(previousDrawable, false);
	}

	/**
	 * A null or plain drawable matches neither branch and is ignored; layers are visited
	 * recursively, so nested layer drawables are reached too.
	 */
	private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			// 例如 TransitionDrawable：逐层通知
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
				notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}
}
