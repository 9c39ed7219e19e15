/*
 * Maps error codes to messages; an unlisted code such as 403 gives 请求失败(403).
 */
package com.melraro.base.application;

/**
 * 服务端错误码对应的提示。
 */
public class ErrorCode {

	public static String getErrorMsg(int code) {
		switch (code) {
		case 0:
			return "数据解析错误";
		case 401:
			return "登录已失效，请重新登录";
		case 404:
			return "请求的资源不存在";
		case 500:
			return "服务器错误";
		default:
			return "请求失败(" + code + ")";
		}
	}
}
