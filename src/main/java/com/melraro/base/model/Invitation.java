/*
 * A plain holder for one invitation record, with all four values kept as strings.
 */
package com.melraro.base.model;

/**
 * 邀请记录：被邀请人、有效期与奖励
 */
public class Invitation {

	private String realName;
	/**
	 * startTime and endTime are text; nothing here checks that the period is valid or in order.
	 */
	private String startTime;
	private String endTime;
	/**
	 * The reward amount is kept as text.
	 */
	private String money;

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

}
