/*
 * A thin wrapper over one writable SQLite database opened in the constructor through SQLiteDBUtil.
 * Table setup goes through the helper, and row operations go straight to the database handle.
 */
package com.melraro.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melraro.base.database.po.BaseObject;
import com.melraro.base.utils.SQLiteDBUtil;

import java.util.Map;

/**
 * 本地数据库(doctor.db)的表操作。
 */
public class DBManager {

	private final SQLiteDBUtil helper;
	private final SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new SQLiteDBUtil(context);
		db = helper.getWritableDatabase();
	}

	public void create(String tableName, Map<String, String> fields) {
		helper.createTable(tableName, fields);
	}

	public void drop(String tableName) {
		helper.dropTable(tableName);
	}

	public void clear(String tableName) {
		helper.deleteAllRecord(tableName);
	}

	/**
	 * Builds ContentValues from BaseObject.getFields; the String cast holds because getFields
	 * stores String.valueOf results. Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	public long insert(BaseObject object) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, Object> field : object.getFields().entrySet()) {
			cv.put(field.getKey(), (String) field.getValue());
		}
		return db.insert(object.getTableName(), null, cv);
	}

	/**
	 * Returns the number of rows changed; a null where clause affects every row.
	 */
	public int update(String tableName, ContentValues cv, String where, String[] whereArgs) {
		return db.update(tableName, cv, where, whereArgs);
	}

	public int delete(String tableName, String where, String[] whereArgs) {
		return db.delete(tableName, where, whereArgs);
	}

	/**
	 * Passes null grouping, having and ordering. The caller owns the returned Cursor and must
	 * close it.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs) {
		return query(tableName, columns, selection, selectionArgs, null, null, null);
	}

	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public void close() {
		helper.close();
	}
}
