/*
 * A plain holder for one news item; every field, the time included, is a string.
 */
package com.melraro.base.model;

/**
 * 系统资讯
 */
public class News {

	private String id;
	private String title;
	private String content;
	/**
	 * createTime is text, so sorting by it is a string comparison unless it is parsed first.
	 */
	private String createTime;
	/**
	 * picture and url are stored as given; nothing here resolves them against a base address.
	 */
	private String picture;
	private String url;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
