/*
 * Downloads a URL to a file under external storage, skipping files that already exist and deleting
 * partial files on failure.
 */
package com.melraro.base.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载文件到存储卡(聊天图片、语音，资讯图片)。
 */
public class HttpDownLoader {

	/**
	 * 下载 url 到存储卡的 path/fileName：0 成功，1 文件已存在，-1 出错
	 */
	public int downfile(String url, String path, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		File file = new File(dir, fileName);
		// An existing file counts as already downloaded, and its content is never checked.
		if (file.exists()) {
			return 1;
		}
		dir.mkdirs();
		try (InputStream input = new URL(url).openStream(); OutputStream output = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			// Removing the partial file lets a later call retry instead of returning 1 for a
			// broken file.
			file.delete();
			return -1;
		}
	}
}
