/*
 * Holds the app's external storage folder constants, picks a cache directory, and writes image
 * bytes to timestamped JPEG files.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用在存储卡上的文件。
 */
public class FileUtil {

	/** 应用目录 */
	public static final String BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DOCTOR/";

	/** 录音目录(应用目录下) */
	public static final String BASE_RECORD_DIR = "records/";

	/**
	 * 缓存目录：存储卡可用时为外部缓存目录，否则为内部缓存目录
	 */
	public static String getDiskCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable; the internal cache
		// is used then.
		return (dir != null ? dir : context.getCacheDir()).getPath();
	}

	/**
	 * 把数据写入应用目录下的新图片文件，出错时返回 null
	 */
	public static File createFile(byte[] data) {
		File dir = new File(BASE_DIR + "images");
		// The mkdirs result is ignored. If the folder cannot be made, opening the stream fails and
		// the method returns null.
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
