/*
 * Command paths for the socket connection, written without the leading slash that ServiceConstants
 * paths have.
 */
package com.melraro.base.application;

/**
 * 长连接命令。
 */
public enum SocketCommand {
	SEND("message/send"), READ("message/read"), SYSTEMREAD("system/read");

	private final String value;

	SocketCommand(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
