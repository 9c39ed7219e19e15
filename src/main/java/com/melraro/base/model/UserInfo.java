/*
 * Holds the logged-in user's profile, with a nested location and a nested doctor record. Being
 * Serializable, it can travel between screens whole. isCompleted decides whether the profile has
 * every field the given client needs, null-checking each nested object before reading from it.
 */
package com.melraro.base.model;

import com.melraro.base.utils.StringUtil;

import java.io.Serializable;

/**
 * 当前登录用户的资料
 */
public class UserInfo implements Serializable {

	private String userId;
	private String email;
	private String nickName;
	private String telphone;
	private String country;
	private String realName;
	private String gender;
	private String regIp;
	private String head;
	private String birthday;
	private String balance;
	private Location location;
	private DoctorInfo doctorInfo;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getRegIp() {
		return regIp;
	}

	public void setRegIp(String regIp) {
		this.regIp = regIp;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public DoctorInfo getDoctorInfo() {
		return doctorInfo;
	}

	public void setDoctorInfo(DoctorInfo doctorInfo) {
		this.doctorInfo = doctorInfo;
	}

	/**
	 * 资料是否完整：医生端("1")需姓名、医院、科室、职称、价格与时间，患者端需姓名、所在地、生日与性别。
	 */
	public boolean isCompleted(String client) {
		// Both roles need a nickname and a real name; either one empty returns false at once,
		// before the client is looked at.
		if (StringUtil.isEmpty(nickName) || StringUtil.isEmpty(realName)) {
			return false;
		}
		// Written as "1".equals(client), so a null client falls through to the patient check
		// instead of throwing.
		if ("1".equals(client)) {
			DoctorInfo d = doctorInfo;
			// Each nested object is checked for null before its title is read, so a doctor record
			// with a rank but no office gives false, not a NullPointerException; all eight values
			// must be non-empty: hospital, first-level department, department, rank, both price
			// ids, start and end time.
			return d != null && d.getHospital() != null && StringUtil.isNotEmpty(d.getHospital().getHospital())
					&& d.getPoffice() != null && StringUtil.isNotEmpty(d.getPoffice().getTitle())
					&& d.getOffice() != null && StringUtil.isNotEmpty(d.getOffice().getTitle())
					&& d.getRank() != null && StringUtil.isNotEmpty(d.getRank().getTitle())
					&& StringUtil.isNotEmpty(d.getTelPriceId()) && StringUtil.isNotEmpty(d.getTalkPriceId())
					&& StringUtil.isNotEmpty(d.getStartTime()) && StringUtil.isNotEmpty(d.getEndTime());
		}
		// Patient branch: province title, city title, birthday and gender must all be non-empty;
		// doctorInfo is not looked at here.
		return location != null && location.getProvince() != null && StringUtil.isNotEmpty(location.getProvince().getTitle())
				&& location.getCity() != null && StringUtil.isNotEmpty(location.getCity().getTitle())
				&& StringUtil.isNotEmpty(birthday) && StringUtil.isNotEmpty(gender);
	}

}
