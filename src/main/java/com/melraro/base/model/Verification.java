/*
 * Holds one friend request: the requester's id, name and image, plus the reason text attached, all
 * plain strings.
 */
package com.melraro.base.model;

/**
 * 好友请求：请求人与附言
 */
public class Verification {

	private String userId;
	private String userName;
	/**
	 * Kept as the caller gave it.
	 */
	private String image;
	private String reason;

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

}
