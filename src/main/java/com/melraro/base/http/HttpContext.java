/*
 * Lazily created singleton around one token string. The token is a static field, so every holder
 * of the instance sees the same value.
 */
package com.melraro.base.http;

public class HttpContext {
	private HttpContext() {

	}

	private static HttpContext httpContext;
	private static String token;

	public static HttpContext getInstant() {
		if (httpContext == null) {
			httpContext = new HttpContext();
		}
		return httpContext;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		HttpContext.token = token;
	}

}
