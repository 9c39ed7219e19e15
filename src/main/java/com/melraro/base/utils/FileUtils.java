/*
 * Copies an input stream into a file under a folder on external storage, returning the file or
 * null on an I/O error.
 */
package com.melraro.base.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 写文件到存储卡。
 */
public class FileUtils {

	/**
	 * 把输入流写到存储卡的 dir/fileName，出错时返回 null
	 */
	public File write2SDFromInput(String dir, String fileName, InputStream input) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		File file = new File(folder, fileName);
		// Listing the parameter input as a resource closes the caller's stream too, whether or not
		// the copy succeeds.
		try (input; OutputStream output = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
