/*
 * A wallet record read through getters only; the amounts stay strings while type is an int.
 */
package com.melraro.base.model;

/**
 * 钱包收支记录：type 为 1 收入，其他为支出。
 */
public class AccountDetail {

	private String title;
	private String balance;
	private String created_time;
	private String money;
	/**
	 * Stays 0 when never assigned, which counts as an expense.
	 */
	private int type;

	public String getTitle() {
		return title;
	}

	public String getBalance() {
		return balance;
	}

	public String getCreated_time() {
		return created_time;
	}

	public String getMoney() {
		return money;
	}

	public int getType() {
		return type;
	}
}
