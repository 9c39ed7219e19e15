/*
 * Prepares the connection for an API call. It appends the caller's params to the base URL plus "/"
 * and returns null when no connection was opened. Otherwise it adds a "token" header built from
 * the logged-in user's id and token, charset and Connection: Close headers, and 15-second connect
 * and read timeouts. Headers are set before anything is sent, so the caller still chooses the
 * method and reads the response.
 */
package com.melraro.base.net;

import android.content.Context;

import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.UserData;
import com.melraro.base.utils.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class HttpRequestHeader {

	private static final String TAG = "HttpRequestHeader";

	public static HttpURLConnection constructHeader(Context context,
			String params) throws MalformedURLException, IOException {
		// params are concatenated directly after the slash, so they must already contain any path
		// and query string.
		String requestUrl = ServiceConstants.BASEURL + "/";
		HttpURLConnection httpConnection = LCHttpUrlConnection
				.getHttpConnection(requestUrl, params);
		LogUtil.d(TAG, "requestUrl is " + requestUrl + ",httpConnection is "
				+ httpConnection);
		if (httpConnection == null) {
			return null;
		}
		// token header: uid, token and protocol version
		StringBuilder sbToken = new StringBuilder();

		// Example: userId 7 and token "a b" give "uid=7&token=a+b&ver=1.0". URLEncoder
		// form-encodes the token, turning the space into "+".
		sbToken.append("uid").append("=");
		sbToken.append(UserData.userId).append("&");
		sbToken.append("token").append("=");
		sbToken.append(URLEncoder.encode(UserData.userToken)).append("&");
		sbToken.append("ver").append("=");
		sbToken.append("1.0");

		String value = sbToken.toString();

		httpConnection.setRequestProperty("token", value);

		httpConnection.setRequestProperty("charset", "utf-8");
		httpConnection.setRequestProperty("Connection", "Close");
		// 15 * 1000 = 15000 ms, used for both the connect and read timeouts.
		httpConnection.setConnectTimeout(15 * 1000);
		httpConnection.setReadTimeout(15 * 1000);

		return httpConnection;
	}

}
