/*
 * Displays network images: into an ImageView through the application's mImgLoad, or into a
 * TextView through SyncImageLoader and TextCallbackImplements.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.base.ui.activity.MyApplication;

/**
 * 显示网络图片，经应用的 ImageLoad 加载与缓存。
 */
public class ImageManager {

	private final MyApplication application;

	private ImageManager(Context context) {
		// Throws ClassCastException if the application object is not a MyApplication.
		application = (MyApplication) context.getApplicationContext();
	}

	public static ImageManager from(Context context) {
		return new ImageManager(context);
	}

	/**
	 * 加载完成前显示默认图片
	 */
	public void displayImage(ImageView imageView, String url, int defaultImgId) {
		application.mImgLoad.loadImg(imageView, url, defaultImgId);
	}

	/**
	 * 图片显示在文字视图中(聊天图片消息)
	 */
	public void displayImage(TextView textView, String url) {
		// loadDrawable returns a cached drawable at once, or returns null and later calls the
		// callback on the main thread. The explicit call covers the cached case, so the callback
		// handles both paths.
		TextCallbackImplements callback = new TextCallbackImplements(textView);
		Drawable cached = new SyncImageLoader().loadDrawable(url, callback);
		if (cached != null) {
			callback.imageLoaded(cached);
		}
	}
}
