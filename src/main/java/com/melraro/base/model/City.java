/*
 * A serializable city code and title, so it can travel inside Location and Hospital when they are
 * serialized.
 */
package com.melraro.base.model;

import java.io.Serializable;

/**
 * 城市
 */
public class City implements Serializable {

	private String code;
	private String title;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
