/*
 * Holds one address-book contact as strings only, flags and prices included, with a plain getter
 * and setter for each field.
 */
package com.melraro.base.model;

/**
 * 通讯录中的好友：基本资料，医生的医院、职称与咨询价格
 */
public class Contact {

	/**
	 * The contact key. equals is not overridden, so two Contact objects with the same userId still
	 * count as different objects.
	 */
	private String userId;
	private String userName;
	/**
	 * Age is held as a string and is not computed from anything.
	 */
	private String age;
	private String image;
	/**
	 * Province and city are held as ids, not as display names.
	 */
	private String provinceId;
	private String cityId;
	private String userType;
	private String hospital;
	/**
	 * price is separate from talkPriceStr and messagePriceStr; nothing here derives one from
	 * another.
	 */
	private String price;
	/**
	 * isBuy, isTel and isVerified are strings rather than booleans, so checks must compare text;
	 * null means the value was never set.
	 */
	private String isBuy;
	private String isTel;
	private String description;
	private String isVerified;
	private String rank;
	private String talkPriceStr;
	private String messagePriceStr;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getIsBuy() {
		return isBuy;
	}

	public void setIsBuy(String isBuy) {
		this.isBuy = isBuy;
	}

	public String getIsTel() {
		return isTel;
	}

	public void setIsTel(String isTel) {
		this.isTel = isTel;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsVerified() {
		return isVerified;
	}

	public void setIsVerified(String isVerified) {
		this.isVerified = isVerified;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getTalkPriceStr() {
		return talkPriceStr;
	}

	public void setTalkPriceStr(String talkPriceStr) {
		this.talkPriceStr = talkPriceStr;
	}

	public String getMessagePriceStr() {
		return messagePriceStr;
	}

	public void setMessagePriceStr(String messagePriceStr) {
		this.messagePriceStr = messagePriceStr;
	}

}
