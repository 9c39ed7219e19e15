/*
 * Each public call opens its own SQLiteDBUtil, ensures the USERDATA table exists with COLUMNS as
 * text columns, works on it and closes it.
 */
package com.melraro.base.database.service;

import android.content.Context;

import com.melraro.base.utils.SQLiteDBUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地用户表 USERDATA：保存当前登录用户(一行)。
 */
public class UserDataService {

	private static final String TABLE = "USERDATA";
	private static final String[] COLUMNS = { "user_id", "user_realname", "user_token", "user_gender", "user_age" };

	private final Context context;

	public UserDataService(Context context) {
		this.context = context;
	}

	/**
	 * 保存当前用户，数据为空时清除
	 */
	public void saveData(Map<String, String> data) {
		SQLiteDBUtil db = open();
		// Deleting first keeps at most one row, so an empty map just clears the saved user; a null
		// map throws at isEmpty after the delete.
		db.deleteAllRecord(TABLE);
		if (!data.isEmpty()) {
			db.insertRecord(TABLE, List.of(data));
		}
		db.close();
	}

	public Map<String, String> getData() {
		SQLiteDBUtil db = open();
		Map<String, String> data = null;
		// Each row replaces data, so the last row returned wins; with no rows the result stays
		// null.
		for (HashMap<String, Object> row : db.getAllRecords(TABLE, COLUMNS)) {
			data = new HashMap<String, String>();
			for (String column : COLUMNS) {
				data.put(column, (String) row.get(column));
			}
		}
		db.close();
		return data;
	}

	private SQLiteDBUtil open() {
		SQLiteDBUtil db = new SQLiteDBUtil(context);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String column : COLUMNS) {
			fields.put(column, "text");
		}
		db.createTable(TABLE, fields);
		return db;
	}
}
