/*
 * Maps the gender codes "1" and "2"; null or any other string, such as "3", falls back to UNKNOWN,
 * whose toString is empty text.
 */
package com.melraro.base.application;

/**
 * 性别，toString 为显示文字。
 */
public enum GenderType {
	MALE("1", "男"), FEMALE("2", "女"), UNKNOWN("", "");

	private final String value;
	private final String text;

	GenderType(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public static GenderType getType(String value) {
		for (GenderType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return text;
	}
}
