/*
 * A static copy of the logged-in user's fields, filled by setUserData from the USERDATA table
 * through UserDataService.
 */
package com.melraro.base.database;

import android.content.Context;

import com.melraro.base.database.service.UserDataService;

import java.util.Map;

/**
 * 当前登录用户的基本数据，启动时从本地用户表读入。
 */
public class UserData {

	public static String userId;
	public static String userRealName;
	public static String userToken;
	public static String user_gender;
	public static String user_age;
	public static String user_birthday;

	private final Context context;

	public UserData(Context context) {
		this.context = context;
	}

	public void setUserData() {
		Map<String, String> data = new UserDataService(context).getData();
		// getData returns null when the table has no rows; the statics then keep whatever they
		// held before.
		if (data != null) {
			userId = data.get("user_id");
			userRealName = data.get("user_realname");
			userToken = data.get("user_token");
			user_gender = data.get("user_gender");
			user_age = data.get("user_age");
		}
	}
}
