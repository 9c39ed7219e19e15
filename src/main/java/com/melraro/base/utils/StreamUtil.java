/*
 * Reads a stream to its end into a byte array and closes it.
 */
package com.melraro.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流读取。
 */
public class StreamUtil {

	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed even when a read throws, so the caller hands over ownership of
			// it.
			in.close();
		}
		return out.toByteArray();
	}
}
