/*
 * A serializable pair of slot bounds whose field names are fixed by the submitted keys.
 */
package com.melraro.base.model;

import java.io.Serializable;

/**
 * 预约选中的一个时间段（yyyy-MM-dd HH:mm:ss）。
 * 以 JSONUtil.parse 转成 {"start_time":..,"end_time":..} 提交，字段名即接口的键名。
 */
public class ItemTime implements Serializable {

	private String start_time;
	private String end_time;

	/**
	 * Leaves both bounds null until the setters run.
	 */
	public ItemTime() {
	}

	/**
	 * Stores both strings as given, with no check of their format or that the start comes before
	 * the end.
	 */
	public ItemTime(String start_time, String end_time) {
		this.start_time = start_time;
		this.end_time = end_time;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

}
