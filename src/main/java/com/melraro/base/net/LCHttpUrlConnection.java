/*
 * Static helpers for the HTTP layer. They open an HttpURLConnection from a path and optional
 * params, delegate header setup to HttpRequestHeader, and read a connection's response body as
 * UTF-8 text.
 */
package com.melraro.base.net;

import android.content.Context;

import com.melraro.base.utils.StreamUtil;
import com.melraro.base.utils.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LCHttpUrlConnection {

	private LCHttpUrlConnection() {

	}

	public static HttpURLConnection getHttpConnection(String path, String params)
			throws MalformedURLException, IOException {
		// A path rejected by checkStr gives null instead of an exception, so callers must check
		// the result.
		if (!StringUtil.checkStr(path)) {
			return null;
		}
		URL url = null;

		if (StringUtil.checkStr(params)) {

			// No separator is inserted, so params must carry their own "?" or "/".
			path = path + params;

			url = new URL(path);

		} else {
			url = new URL(path);
		}

		// openConnection does not contact the server yet; headers and timeouts can still be set
		// before the request is sent.
		return (HttpURLConnection) url.openConnection();
	}

	public static HttpURLConnection getHttpConnectionWithHeader(Context context,
			String params) throws MalformedURLException, IOException {
		return HttpRequestHeader.constructHeader(context, params);
	}

	public static String decodeConnectionToString(
			HttpURLConnection httpConnection) throws IOException {

		// getInputStream sends the request, and HttpURLConnection throws IOException here for
		// error status codes.
		byte[] stream_byte = StreamUtil.readStream(httpConnection
				.getInputStream());

		String temp = null;

		// A missing or zero-length body returns null, not an empty string.
		if (stream_byte == null || stream_byte.length == 0) {
			return temp;
		}

		temp = new String(stream_byte, "UTF-8");

		return temp;
	}
}
