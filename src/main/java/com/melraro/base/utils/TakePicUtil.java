package com.melraro.base.utils;

import android.content.Context;

import java.io.File;

/**
 * 拍照：相机保存照片的本地路径。
 */
public class TakePicUtil {

	/**
	 * 新照片的本地路径(应用目录下的 images)
	 */
	public static String getLocalImgPath(Context context) {
		File dir = new File(FileUtil.BASE_DIR + "images");
		dir.mkdirs();
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}
}
