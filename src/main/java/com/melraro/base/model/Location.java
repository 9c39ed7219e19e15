/*
 * A serializable pair of Province and City; either may be null, and serializing a Location also
 * needs Province to be serializable.
 */
package com.melraro.base.model;

import java.io.Serializable;

/**
 * 所在地：省份与城市
 */
public class Location implements Serializable {

	private Province province;
	private City city;

	public Province getProvince() {
		return province;
	}

	public void setProvince(Province province) {
		this.province = province;
	}

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

}
