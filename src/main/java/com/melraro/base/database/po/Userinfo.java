/*
 * A cached profile of another user, saved as a row of USERINFO through BaseObject reflection. Each
 * non-null field becomes a column of the same name, so renaming a field renames its column. All
 * fields are strings, so String.valueOf in getFields passes them through unchanged. There is no id
 * field, so every field that has been set is written.
 */
package com.melraro.base.database.po;

/**
 * 本地缓存的其他用户(好友、消息发送者)资料，表 USERINFO。
 */
public class Userinfo extends BaseObject {

	/**
	 * The key of the cached user; if it is left null, it is simply left out of the inserted row.
	 */
	private String user_id;
	private String head;
	private String realname;
	private String nickname;
	private String hospital;
	private String poffice;
	private String office;
	private String rank;
	private String gender;
	private String birthday;
	private String address;
	private String utype;
	private String province;
	private String city;
	private String country;
	private String email;
	private String reg_ip;
	private String reg_time;
	private String telephone;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getPoffice() {
		return poffice;
	}

	public void setPoffice(String poffice) {
		this.poffice = poffice;
	}

	public String getOffice() {
		return office;
	}

	public void setOffice(String office) {
		this.office = office;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUtype() {
		return utype;
	}

	public void setUtype(String utype) {
		this.utype = utype;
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
	/**
	 * country, email, reg_ip, reg_time and telephone have setters but no getters; their values
	 * reach the database through getFields, which reads the fields directly.
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setReg_ip(String reg_ip) {
		this.reg_ip = reg_ip;
	}

	public void setReg_time(String reg_time) {
		this.reg_time = reg_time;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
