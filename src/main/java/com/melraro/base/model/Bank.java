/*
 * A bank entry exposed only through getters.
 */
package com.melraro.base.model;

/**
 * 支付银行：代码、名称与图标。
 */
public class Bank {

	private String bank;
	private String title;
	private String logo;

	public String getBank() {
		return bank;
	}

	public String getTitle() {
		return title;
	}

	public String getLogo() {
		return logo;
	}
}
