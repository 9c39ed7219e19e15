/*
 * Maps the direction code to a value; getType returns CUSTOMER for "0" and for any unknown or null
 * code.
 */
package com.melraro.base.application;

/**
 * 聊天消息方向：对方发来的，或自己发出的。
 */
public enum ChatType {
	CUSTOMER("0"), MYSELF("1");

	private final String value;

	ChatType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static ChatType getType(String value) {
		for (ChatType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return CUSTOMER;
	}
}
