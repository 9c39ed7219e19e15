/*
 * A plain holder for one appointment, with every value, amount and status included, kept as a
 * string.
 */
package com.melraro.base.model;

/**
 * 预约：患者、时间段、状态与金额
 */
public class Book {

	private String bookId;
	private String userName;
	private String period;
	/**
	 * Held as received; nothing here checks or parses it.
	 */
	private String status;
	/**
	 * The amount is text, so any sum or comparison needs parsing first.
	 */
	private String amount;
	private String createdTime;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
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
