/*
 * A serializable doctor profile. It combines ids; nested Hospital, Poffice, Office and Rank
 * objects; a time window; and two price options, each made of a price id, a price and a unit
 * string.
 */
package com.melraro.base.model;

import java.io.Serializable;

/**
 * 医生资料
 */
public class DoctorInfo implements Serializable {

	/**
	 * doctorId and userId are separate keys held side by side.
	 */
	private String doctorId;
	private String userId;
	/**
	 * Public, unlike the other fields, so it can be read or replaced without the accessors.
	 */
	public Hospital hospital;
	/**
	 * Java serialization of a DoctorInfo throws NotSerializableException unless the Poffice,
	 * Office and Rank objects held here are serializable too, as Hospital is.
	 */
	private Poffice poffice;
	private Office office;
	private Rank rank;
	private String createdTime;
	private String isVerified;
	/**
	 * startTime and endTime are strings; nothing here checks that the start comes before the end.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Each price comes as a triple of price id, price text and unit, kept separately for the tel
	 * option and the talk option.
	 */
	private String telPriceId;
	private String talkPriceId;
	private String telPrice;
	private String telUnit;
	private String talkPrice;
	private String talkUnit;
	private String goodat;

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Hospital getHospital() {
		return hospital;
	}

	public void setHospital(Hospital hospital) {
		this.hospital = hospital;
	}

	public Poffice getPoffice() {
		return poffice;
	}

	public void setPoffice(Poffice poffice) {
		this.poffice = poffice;
	}

	public Office getOffice() {
		return office;
	}

	public void setOffice(Office office) {
		this.office = office;
	}

	public Rank getRank() {
		return rank;
	}

	public void setRank(Rank rank) {
		this.rank = rank;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getIsVerified() {
		return isVerified;
	}

	public void setIsVerified(String isVerified) {
		this.isVerified = isVerified;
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

	public String getTelPriceId() {
		return telPriceId;
	}

	public void setTelPriceId(String telPriceId) {
		this.telPriceId = telPriceId;
	}

	public String getTalkPriceId() {
		return talkPriceId;
	}

	public void setTalkPriceId(String talkPriceId) {
		this.talkPriceId = talkPriceId;
	}

	public String getTelPrice() {
		return telPrice;
	}

	public void setTelPrice(String telPrice) {
		this.telPrice = telPrice;
	}

	public String getTelUnit() {
		return telUnit;
	}

	public void setTelUnit(String telUnit) {
		this.telUnit = telUnit;
	}

	public String getTalkPrice() {
		return talkPrice;
	}

	public void setTalkPrice(String talkPrice) {
		this.talkPrice = talkPrice;
	}

	public String getTalkUnit() {
		return talkUnit;
	}

	public void setTalkUnit(String talkUnit) {
		this.talkUnit = talkUnit;
	}

	public String getGoodat() {
		return goodat;
	}

	public void setGoodat(String goodat) {
		this.goodat = goodat;
	}

}
