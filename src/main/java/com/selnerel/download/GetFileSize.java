/*
 * Sums the byte lengths of a file, or of every file under a directory; a directory that cannot be
 * listed adds zero.
 */
package com.selnerel.download;

import java.io.File;

/**
 * 文件或目录的大小(字节)。
 */
public class GetFileSize {

	public long getFileSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getFileSize(child);
			}
		}
		return size;
	}
}
