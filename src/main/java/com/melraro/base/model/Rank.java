/*
 * Holds one professional rank as a serializable id and title pair, read and written through plain
 * accessors.
 */
package com.melraro.base.model;

import java.io.Serializable;

/**
 * 职称
 */
public class Rank implements Serializable {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
