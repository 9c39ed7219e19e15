/*
 * Receives a loaded Drawable from SyncImageLoader and sets it on the ImageView held since
 * construction.
 */
package com.melraro.base.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片加载完成后显示在 ImageView 中。
 */
public class CallbackImplements implements SyncImageLoader.ImageCallback {

	private final ImageView imageView;

	public CallbackImplements(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void imageLoaded(Drawable imageDrawable) {
		imageView.setImageDrawable(imageDrawable);
	}
}
