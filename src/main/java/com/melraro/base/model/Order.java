/*
 * Carries one consultation order as plain strings: order id, a num value, the patient's name, the
 * time period, status, amount and creation time. Nothing here parses or checks the values, so each
 * keeps whatever text the caller set.
 */
package com.melraro.base.model;

/**
 * 咨询订单：患者、时间段、状态与金额
 */
public class Order {

	private String orderId;
	private String num;
	private String userName;
	private String period;
	private String status;
	/**
	 * Kept as text, not a number, so any arithmetic must parse it first.
	 */
	private String amount;
	private String createdTime;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getNum() {
		return num;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

}
