/*
 * Empties a directory recursively, emptying each subdirectory before deleting it; the top
 * directory itself is kept, and a path that lists nothing is ignored.
 */
package com.selnerel.download;

import java.io.File;

/**
 * 图片缓存目录的文件操作。
 */
public class FileUtil {

	/**
	 * 删除目录下的所有文件
	 */
	public static void deleteFiles(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFiles(file.getAbsolutePath());
				}
				file.delete();
			}
		}
	}
}
