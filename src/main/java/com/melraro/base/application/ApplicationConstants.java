/*
 * Keeps app-wide session state in static fields. The login token, current user and sort set are
 * also written to the private preferences file named by PREFS, so they survive a restart.
 * getInstant must run first: it binds prefs and loads the saved values, and until then every
 * setter that writes prefs would hit a null reference. The location, update URL and temporary user
 * live only in memory, and the screen size lives on the singleton instance itself.
 */
package com.melraro.base.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melraro.base.model.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * 应用全局数据：登录令牌、当前用户等，保存在 SharedPreferences 中，重启后仍可读取。
 */
public class ApplicationConstants {

	private static final String PREFS = "application";

	/**
	 * The singleton. It is replaced whenever getInstant sees a different preferences object, which
	 * also resets screenWidth and screenHeight to 0.
	 */
	private static ApplicationConstants instant;
	private static SharedPreferences prefs;

	private static String token;
	private static UserInfo userInfo;
	private static UserInfo tempUserInfo;
	private static String updateUrl;
	private static Set<String> sortSet;
	private static String latitude;
	private static String longitude;

	private int screenWidth;
	private int screenHeight;

	private ApplicationConstants() {
	}

	public static synchronized ApplicationConstants getInstant(Context context) {
		SharedPreferences appPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Reloads on the first call, or when the application context gives back a different
		// preferences object; otherwise the cached statics are kept as they are.
		if (instant == null || prefs != appPrefs) {
			instant = new ApplicationConstants();
			prefs = appPrefs;
			token = prefs.getString("token", null);
			userInfo = (UserInfo) read(prefs.getString("userinfo", null));
			// Copied into a fresh HashSet, so later edits by callers never touch the set that
			// getStringSet returned.
			sortSet = new HashSet<String>(prefs.getStringSet("sort", new HashSet<String>()));
		}
		return instant;
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		ApplicationConstants.token = token;
		// commit writes synchronously before returning, and its boolean result is ignored.
		prefs.edit().putString("token", token).commit();
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo userInfo) {
		ApplicationConstants.userInfo = userInfo;
		prefs.edit().putString("userinfo", write(userInfo)).commit();
	}

	public static UserInfo getTempUserInfo() {
		return tempUserInfo;
	}

	public static void setTempUserInfo(UserInfo tempUserInfo) {
		ApplicationConstants.tempUserInfo = tempUserInfo;
	}

	public static String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		ApplicationConstants.updateUrl = updateUrl;
	}

	public static Set<String> getSortSet() {
		return sortSet;
	}

	public static void setSortSet(Set<String> sortSet) {
		ApplicationConstants.sortSet = sortSet;
		prefs.edit().putStringSet("sort", sortSet).commit();
	}

	public static String getLatitude() {
		return latitude;
	}

	public static String getLongitude() {
		return longitude;
	}

	/**
	 * 当前位置(纬度、经度)
	 */
	public static void setLocation(String latitude, String longitude) {
		ApplicationConstants.latitude = latitude;
		ApplicationConstants.longitude = longitude;
	}

	public boolean isSetJpushTag() {
		return prefs.getBoolean("jpush_tag", false);
	}

	public void setJpushTag(boolean isSet) {
		prefs.edit().putBoolean("jpush_tag", isSet).commit();
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	/**
	 * Serialises with Java object streams, then encodes as Base64 without line breaks; null input
	 * or any exception gives null.
	 */
	private static String write(Object object) {
		if (object == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reverses write. Null text, bad Base64 or a failed readObject all give null, so a corrupt
	 * stored user loads as no user.
	 */
	private static Object read(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
