package com.melraro.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melraro.base.database.po.Userinfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoManager {
	private static String TABLE_USERINFO = "USERINFO";

	private static String[] columns = new String[] { "user_id", "email",
			"nickname", "telephone", "country", "head", "realname", "province",
			"city", "address", "gender", "utype", "birthday", "reg_ip",
			"reg_time", "hospital", "poffice", "office", "rank", "age" };

	private static Map<String, String> fileds = new HashMap<String, String>();
	static {
		for (String s : columns) {
			fileds.put(s, "text");
		}
	}

	public static void createTable(Context context) {
		DBManager dbManager = new DBManager(context);
		dbManager.create(TABLE_USERINFO, fileds);
		dbManager.close();
	}

	public static void dropTable(Context context) {
		DBManager dbManager = new DBManager(context);
		dbManager.drop(TABLE_USERINFO);
		dbManager.close();
	}

	public static void clearTable(Context context) {
		DBManager dbManager = new DBManager(context);
		dbManager.clear(TABLE_USERINFO);
		dbManager.close();
	}

	public static void save(Context context, List<Userinfo> infos) {
		for (Userinfo info : infos) {
			save(context, info);
		}
	}

	public static Userinfo getUser(Context context, String user_id) {
		String selection = "user_id=?";
		String[] selectionArgs = { user_id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_USERINFO, columns, selection,
				selectionArgs);
		Userinfo info = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			info = parse(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		dbManager.close();
		return info;
	}

	private static Userinfo parse(Cursor cursor) {
		Userinfo info = new Userinfo();
		info.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
		info.setHead(cursor.getString(cursor.getColumnIndex("head")));
		info.setRealname(cursor.getString(cursor.getColumnIndex("realname")));
		info.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
		info.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
		info.setPoffice(cursor.getString(cursor.getColumnIndex("poffice")));
		info.setOffice(cursor.getString(cursor.getColumnIndex("office")));
		info.setRank(cursor.getString(cursor.getColumnIndex("rank")));
		info.setGender(cursor.getString(cursor.getColumnIndex("gender")));
		info.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
		info.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		return info;
	}

	public static void save(Context context, String user_id, String age,
			String address) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("age", age);
		cv.put("address", address);
		String where = "user_id=?";
		String[] whereArgs = { user_id };
		dbManager.update(TABLE_USERINFO, cv, where, whereArgs);
		dbManager.close();
	}

	public static void save(Context context, Userinfo info) {
		DBManager dbManager = new DBManager(context);
		if (isExistRecord(context, info.getUser_id())) {
			ContentValues cv = new ContentValues();
			for (String key : info.getFields().keySet()) {
				cv.put(key, (String) info.getFields().get(key));
			}

			String where = "user_id=?";
			String[] whereArgs = { info.getUser_id() };
			dbManager.update(TABLE_USERINFO, cv, where, whereArgs);
		} else {
			dbManager.insert(info);
		}
		dbManager.close();
	}

	public static void update() {

	}

	public static String getHead(Context context, String user_id) {
		String head = "";
		String[] columns = new String[] { "head" };
		String selection = "user_id=?";
		String[] selectionArgs = { user_id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_USERINFO, columns, selection,
				selectionArgs);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			head = cursor.getString(cursor.getColumnIndex("head"));
		}
		cursor.close();
		dbManager.close();
		return head;
	}

	public static String getRealName(Context context, String user_id) {
		String realName = "";
		String[] columns = new String[] { "realname" };
		String selection = "user_id=?";
		String[] selectionArgs = { user_id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_USERINFO, columns, selection,
				selectionArgs);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			realName = cursor.getString(cursor.getColumnIndex("realname"));
		}
		cursor.close();
		dbManager.close();
		return realName;
	}

	public static boolean isExistRecord(Context context, String user_id) {
		String[] columns = new String[] { "user_id" };
		String selection = "user_id=?";
		String[] selectionArgs = { user_id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_USERINFO, columns, selection,
				selectionArgs);
		boolean isExist = false;
		if (cursor.getCount() > 0) {
			isExist = true;
		}

		cursor.close();
		dbManager.close();
		return isExist;
	}
}
