/*
 * Sends GET or POST requests through LCHttpUrlConnection and returns the response body as a
 * string. Parameters are URL-encoded once by encode, then appended to the query for GET or written
 * as the form body for POST. When needCache is true, each non-null response is stored in the
 * net_cache preferences under a key built from method, target and form, and an IOException returns
 * that stored copy instead.
 */
package com.melraro.base.net.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.melraro.base.net.LCHttpUrlConnection;
import com.melraro.base.utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求服务端接口(路径相对 BASEURL，带登录令牌请求头)。要求缓存时保存应答，请求失败时返回上次的应答。
 */
public class NetRequestService {

	private static final String TAG = "NetRequestService";

	private final Context context;

	public NetRequestService(Context context) {
		this.context = context;
	}

	/**
	 * @param method "GET" 或 "POST"
	 * @param path 接口路径，可带查询参数
	 * @param params GET 时加在查询参数中，POST 时为表单
	 * @return 应答正文，失败且无缓存时为 null
	 */
	public String requestData(String method, String path, Map<String, String> params, boolean needCache) {
		String form = encode(params);
		// For GET with parameters, a path that already has a query gets '&' and one without gets
		// '?'; e.g. list?page=1 with {id=5} becomes list?page=1&id=5.
		String target = "POST".equals(method) || form.isEmpty() ? path : path + (path.contains("?") ? "&" : "?") + form;
		SharedPreferences cache = context.getSharedPreferences("net_cache", Context.MODE_PRIVATE);
		// POST keys include the form body so different forms to one path are cached apart; GET
		// keys already carry the query in target.
		String key = method + " " + target + ("POST".equals(method) ? " " + form : "");
		try {
			HttpURLConnection connection = LCHttpUrlConnection.getHttpConnectionWithHeader(context, target);
			connection.setRequestMethod(method);
			if ("POST".equals(method)) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			String result = LCHttpUrlConnection.decodeConnectionToString(connection);
			if (needCache && result != null) {
				// commit writes synchronously, so the stored copy exists before the result is
				// returned.
				cache.edit().putString(key, result).commit();
			}
			return result;
		} catch (IOException e) {
			LogUtil.d(TAG, method + " " + target + " failed: " + e);
			// Only IOException is caught; without needCache, or with nothing stored under the key,
			// the caller gets null.
			return needCache ? cache.getString(key, null) : null;
		}
	}

	private static String encode(Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				try {
					form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return form.toString();
	}
}
