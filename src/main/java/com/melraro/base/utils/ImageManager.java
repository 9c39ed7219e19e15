package com.melraro.base.utils;

import android.content.Context;
import android.widget.ImageView;

import com.melraro.base.ui.activity.MyApplication;

/**
 * 显示网络图片，经应用的 ImageLoad 加载与缓存。
 */
public class ImageManager {

	private final MyApplication application;

	private ImageManager(Context context) {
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
}
