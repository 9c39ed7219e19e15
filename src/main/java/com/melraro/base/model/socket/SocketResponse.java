/*
 * Read-only view of a pushed command and its Result; with no setters, the fields must be filled by
 * whatever builds or deserialises it.
 */
package com.melraro.base.model.socket;

/**
 * 长连接推送：命令与结果 {stat, data}。
 */
public class SocketResponse {

	private String cmd;
	private Result result;

	public String getCmd() {
		return cmd;
	}

	public Result getResult() {
		return result;
	}

	public static class Result {

		private boolean stat;
		private String msg;
		private SocketContent data;

		public boolean isStat() {
			return stat;
		}

		public String getMsg() {
			return msg;
		}

		public SocketContent getData() {
			return data;
		}
	}
}
