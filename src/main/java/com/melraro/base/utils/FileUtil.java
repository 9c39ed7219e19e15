package com.melraro.base.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用在存储卡上的文件。
 */
public class FileUtil {

	/** 应用目录 */
	public static final String BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DOCTOR/";

	/**
	 * 把数据写入应用目录下的新图片文件，出错时返回 null
	 */
	public static File createFile(byte[] data) {
		File dir = new File(BASE_DIR + "images");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
