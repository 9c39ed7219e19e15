/*
 * Anything other than "1", including null, maps to EVENT, so unknown values become the doctor's
 * own event.
 */
package com.melraro.base.application;

/**
 * 日程类型：预约，或医生自己的日程。
 */
public enum EventType {
	BOOK("1"), EVENT("0");

	private final String value;

	EventType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static EventType getType(String value) {
		return BOOK.value.equals(value) ? BOOK : EVENT;
	}
}
