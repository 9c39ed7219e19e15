/*
 * Draws an activity's content view into a bitmap and writes it as a PNG at the given path, logging
 * any failure.
 */
package com.melraro.base.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 截取页面内容保存为 PNG。
 */
public class ScreenShot {

	public static void shoot(Activity activity, String filePath) {
		View view = activity.findViewById(android.R.id.content);
		// Width and height are clamped to 1 because createBitmap rejects zero sizes, which a view
		// has before layout; that case saves a 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
