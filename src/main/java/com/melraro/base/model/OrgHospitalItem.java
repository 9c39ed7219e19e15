/*
 * Holds one examination item of an institution as strings: id, title, price with its unit, and
 * catalog.
 */
package com.melraro.base.model;

/**
 * 机构的体检项目
 */
public class OrgHospitalItem {

	private String id;
	private String title;
	/**
	 * Price and unit are separate strings; show them together, as a price per unit.
	 */
	private String price;
	private String unit;
	private String catalog;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}


	public String getCatalog() {
		return catalog;
	}
}
