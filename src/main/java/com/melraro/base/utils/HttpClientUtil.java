/*
 * Sends GET and POST requests to the server and returns each response body as a UTF-8 string.
 * setToken stores the login token in several places; execute reads UserData's id and token to add
 * a token header to every request once a token exists. A POST body is a URL-encoded form, or
 * multipart when any parameter value is a File.
 */
package com.melraro.base.utils;

import android.content.Context;

import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.database.UserData;
import com.melraro.base.http.HttpContext;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 访问服务端接口：请求头带上登录令牌，返回应答正文。
 */
public class HttpClientUtil {

	/**
	 * Applied to both the connect timeout and the socket read timeout, 15 s each.
	 */
	private static final int TIMEOUT = 15 * 1000;

	public static String get(String url, Context context) throws ClientProtocolException, IOException {
		return execute(new HttpGet(url));
	}

	/**
	 * POST 表单；参数中有文件时以 multipart 上传
	 */
	public static String post(String url, Map<String, ?> params, Context context)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			// One File value anywhere in the map switches the whole body to multipart.
			post.setEntity(params.values().stream().anyMatch(v -> v instanceof File) ? multipart(params) : form(params));
		}
		return execute(post);
	}

	/**
	 * 登录或注册后保存令牌
	 */
	public static void setToken(String token, String userId, Context context) {
		// The token goes into ApplicationConstants, HttpContext and UserData. Of these, execute
		// only reads UserData.
		ApplicationConstants.getInstant(context);
		ApplicationConstants.setToken(token);
		HttpContext.getInstant().setToken(token);
		UserData.userId = userId;
		UserData.userToken = token;
	}

	private static HttpEntity form(Map<String, ?> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, ?> param : params.entrySet()) {
			// String.valueOf sends a null value as the text "null".
			pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
		}
		return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
	}

	private static HttpEntity multipart(Map<String, ?> params) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
		for (Map.Entry<String, ?> param : params.entrySet()) {
			if (param.getValue() instanceof File) {
				// Each File becomes a binary part named by its key. Every other value is sent as a
				// UTF-8 text part.
				builder.addBinaryBody(param.getKey(), (File) param.getValue());
			} else {
				builder.addTextBody(param.getKey(), String.valueOf(param.getValue()),
						ContentType.create("text/plain", StandardCharsets.UTF_8));
			}
		}
		return builder.build();
	}

	private static String execute(HttpRequestBase request) throws IOException {
		// StringUtil.isEmpty also treats a "null" token string as absent. Only the token is
		// URL-encoded: uid=<id>&token=<encoded>&ver=1.0.
		if (StringUtil.isNotEmpty(UserData.userToken)) {
			request.setHeader("token", "uid=" + UserData.userId + "&token="
					+ URLEncoder.encode(UserData.userToken, "UTF-8") + "&ver=1.0");
		}
		// A new client is built for each request, and the finally block shuts its connection
		// manager down even when sending or reading the body throws.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		try {
			// The body is returned whatever the HTTP status code is.
			return EntityUtils.toString(client.execute(request).getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
