/*
 * A plain holder for a case record: its id, title and creation time, all strings, with no
 * validation.
 */
package com.melraro.base.model;

/**
 * 病历(预约、订单关联的病历)
 */
public class Case {

	private String id;
	private String title;
	private String createTime;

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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

}
