/*
 * Codes 1 to 4 are chat content and codes 11 to 14 are system notices; getType turns unknown or
 * null codes into TEXT.
 */
package com.melraro.base.application;

/**
 * 消息类型(m_type)。
 */
public enum MessageType {
	TEXT("1"), PICTURE("2"), AUDIO("3"), CASE("4"), SYSTEM_BOOK("11"), SYSTEM_ORDER("12"), SYSTEM_NEWS("13"), SYSTEM_ERROR("14");

	private final String value;

	MessageType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static MessageType getType(String value) {
		for (MessageType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return TEXT;
	}
}
