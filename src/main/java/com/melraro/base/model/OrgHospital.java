/*
 * Describes one examination institution and can be built from a server JSON object through
 * fromJson. Being Serializable, an instance can be put into an Intent extra and read back whole.
 * All fields, coordinates and price included, stay strings exactly as the JSON gave them.
 */
package com.melraro.base.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 体检机构(可经 Intent 传递)
 */
public class OrgHospital implements Serializable {

	private String id;
	private String title;
	private String address;
	private String province;
	private String city;
	private String tel;
	private String lat;
	private String lng;
	private String price;
	private String unit;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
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

	/**
	 * 服务端的机构数据(与 OrgItemListScreen 解析的相同)
	 */
	public static OrgHospital fromJson(JSONObject json) throws JSONException {
		OrgHospital hospital = new OrgHospital();
		// getJSONObject throws JSONException when location is absent, so such a record fails the
		// whole parse rather than giving a partial hospital.
		JSONObject location = json.getJSONObject("location");
		hospital.setId(json.getString("hospital_id"));
		hospital.setTitle(json.getString("title"));
		hospital.setAddress(json.getString("address"));
		// Province and city are nested objects under location; only their title strings are kept.
		hospital.setProvince(location.getJSONObject("province").getString("title"));
		hospital.setCity(location.getJSONObject("city").getString("title"));
		hospital.setTel(json.getString("tel"));
		// Latitude and longitude stay text; parse them before passing them to a map.
		hospital.setLat(json.getString("latitude"));
		hospital.setLng(json.getString("longitude"));
		// optString gives an empty string when price or price_unit is missing, while the getString
		// calls above throw, so only these two keys are optional.
		hospital.setPrice(json.optString("price"));
		hospital.setUnit(json.optString("price_unit"));
		return hospital;
	}
}
