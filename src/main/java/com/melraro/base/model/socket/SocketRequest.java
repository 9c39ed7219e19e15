/*
 * Pairs a command name with a parameter object of any type T for one request over the long-lived
 * connection.
 */
package com.melraro.base.model.socket;

/**
 * 经长连接发出的请求：命令与参数。
 */
public class SocketRequest<T> {

	private String cmd;
	private T params;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public T getParams() {
		return params;
	}

	public void setParams(T params) {
		this.params = params;
	}
}
