/*
 * Resolves a path under the external storage root, creating any missing directories, and returns
 * its absolute path.
 */
package com.selnerel.download;

import android.os.Environment;

import java.io.File;

/**
 * 存储卡路径。
 */
public class SDCardUtil {

	/**
	 * 存储卡下的路径(如 "/.img0523")，并建好该目录
	 */
	public static String getStoragePath(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
