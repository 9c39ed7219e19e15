package com.melraro.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melraro.base.model.socket.SocketContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageManager {
	private static String TABLE_MESSAGE = "MESSAGE1";

	private static String[] columns = new String[] { "id", "user_id",
			"content", "to_uid", "created_ip", "created_time", "m_type",
			"extra", "message_id", "from_uid", "is_send", "is_read",
			"from_user_head", "from_user_realname", "from_user_nickname",
			"type", "extend" };

	private static Map<String, String> fileds = new HashMap<String, String>();
	static {
		for (String s : columns) {
			fileds.put(s, "text");
		}
	}

	public static void createTable(Context context) {
		DBManager dbManager = new DBManager(context);
		fileds.remove("id");
		dbManager.create(TABLE_MESSAGE, fileds);
		dbManager.close();
	}

	public static long saveMessage(Context context, SocketContent socketContent) {
		long rowid = 0;
		DBManager dbManager = new DBManager(context);
		rowid = dbManager.insert(socketContent);
		dbManager.close();
		return rowid;
	}

	public static void deleteMessage(Context context, String user_id, String uid) {
		String where = "user_id=? and (to_uid=? or from_uid=?)";
		String[] whereArgs = { user_id, uid, uid };
		DBManager dbManager = new DBManager(context);
		dbManager.delete(TABLE_MESSAGE, where, whereArgs);
		dbManager.close();
	}

	public static void deleteMessageById(Context context, String id) {
		String where = "id=?";
		String[] whereArgs = { id };
		DBManager dbManager = new DBManager(context);
		dbManager.delete(TABLE_MESSAGE, where, whereArgs);
		dbManager.close();
	}

	public static void deleteMessageByExtra(Context context, String extra,
			String user_id) {
		String where = "extra=? and user_id=?";
		String[] whereArgs = { extra, user_id };
		DBManager dbManager = new DBManager(context);
		dbManager.delete(TABLE_MESSAGE, where, whereArgs);
		dbManager.close();
	}

	public static void deleteCustomRecord(Context context, String user_id,
			String m_type, String message_id) {
		String where = "message_id=? and m_type=? and user_id=?";
		String[] whereArgs = { message_id, m_type, user_id };
		DBManager dbManager = new DBManager(context);
		dbManager.delete(TABLE_MESSAGE, where, whereArgs);
		dbManager.close();
	}

	public static void updateContent(Context context, String id, String extend) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("content", extend);
		String where = "id=?";
		String[] whereArgs = { id };
		dbManager.update(TABLE_MESSAGE, cv, where, whereArgs);
		dbManager.close();
	}

	public static void updateStatus(Context context, String id, String status) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("is_send", status);
		String where = "id=?";
		String[] whereArgs = { id };
		dbManager.update(TABLE_MESSAGE, cv, where, whereArgs);
		dbManager.close();
	}

	public static void updateStatus(Context context, String user_id) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("is_send", "2");
		String where = "user_id=? and is_send=?";
		String[] whereArgs = { user_id, "0" };
		dbManager.update(TABLE_MESSAGE, cv, where, whereArgs);
		dbManager.close();
	}

	public static void markRead(Context context, String id) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("is_read", true);
		String where = "id=?";
		String[] whereArgs = { id };
		dbManager.update(TABLE_MESSAGE, cv, where, whereArgs);
		dbManager.close();
	}

	public static void markSystemMessagesRead(Context context, String user_id) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("is_read", true);
		String where = "user_id=? and from_uid=?";
		String[] whereArgs = { user_id, "system" };
		dbManager.update(TABLE_MESSAGE, cv, where, whereArgs);
		dbManager.close();
	}

	public static void markNewsRead(Context context, String user_id) {
		DBManager dbManager = new DBManager(context);
		ContentValues cv = new ContentValues();
		cv.put("is_read", true);
		String where = "user_id=? and from_uid=?";
		String[] whereArgs = { user_id, "news" };
		dbManager.update(TABLE_MESSAGE, cv, where, whereArgs);
		dbManager.close();
	}

	public static SocketContent getLatestNews(Context context, String user_id) {
		SocketContent msg = new SocketContent();
		String[] columns = new String[] { "id", "user_id", "content", "to_uid",
				"created_ip", "max(created_time) created_time",
				"m_type", "extra", "message_id", "from_uid", "is_send",
				"from_user_head", "from_user_realname", "from_user_nickname",
				"type", "extend" };
		String selection = "user_id=? and from_uid=?";
		String[] selectionArgs = new String[] { user_id, "news" };
		String groupBy = "from_uid, to_uid"; // 分组
		String orderBy = "created_time desc"; // 倒序
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs, groupBy, null, orderBy);
		if (cursor.moveToNext()) {
			msg = parseContent(cursor);
		}
		cursor.close();
		dbManager.close();
		return msg;
	}

	public static boolean isExistRecord(Context context, String id) {
		String[] columns = new String[] { "user_id" };
		String selection = "extra=?";
		String[] selectionArgs = { id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count > 0;
	}

	public static boolean isExistRecordById(Context context, String id) {
		String[] columns = new String[] { "id" };
		String selection = "id=?";
		String[] selectionArgs = { id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count > 0;
	}

	public static boolean isExistRecordByMessageId(Context context,
			String user_id, String id, String m_type) {
		String[] columns = new String[] { "id" };
		String selection = "message_id=? and user_id=? and m_type=?";
		String[] selectionArgs = { id, user_id, m_type };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count > 0;
	}

	public static boolean isFirstChatTo(Context context, String user_id,
			String to_uid) {
		String[] columns = new String[] { "user_id" };
		String selection = "user_id=? and from_uid=? and to_uid=?";
		String[] selectionArgs = { user_id, to_uid, user_id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count <= 0;

	}

	public static boolean isExistCustomRecord(Context context, String user_id,
			String m_type) {
		String[] columns = new String[] { "user_id" };
		String selection = "user_id=? and m_type=?";
		String[] selectionArgs = { user_id, m_type };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count > 0;
	}

	public static int countUnRead(Context context, String user_id) {
		String[] columns = new String[] { "user_id" };
		String selection = "user_id=? and from_uid is not null and is_read='false'";
		String[] selectionArgs = { user_id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count;
	}

	public static int countUnRead(Context context, String user_id,
			String from_uid) {
		String[] columns = new String[] { "user_id" };
		String selection = "user_id=? and from_uid=? and is_read='false'";
		String[] selectionArgs = { user_id, from_uid };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		dbManager.close();
		return count;
	}

	public static SocketContent getMessage(Context context, String id) {
		SocketContent re = null;
		String selection = "id=?";
		String[] selectionArgs = { id };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		if (cursor.moveToFirst()) {
			re = parseContent(cursor);
		}
		cursor.close();
		dbManager.close();
		return re;
	}

	public static List<SocketContent> loadMessage(Context context, String user_id,
			String from_uid) {
		String selection = "user_id=? and from_uid=?";
		String[] selectionArgs = { user_id, from_uid };
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs);
		List<SocketContent> messageList = new ArrayList<>();
		while (cursor.moveToNext()) {
			SocketContent content = parseContent(cursor);
			messageList.add(content);
		}
		cursor.close();
		dbManager.close();
		return messageList;
	}

	public static List<SocketContent> listMessage(Context context, String user_id) {
		String[] columns = new String[] { "id", "user_id", "content", "to_uid",
				"created_ip", "max(created_time) created_time",
				"m_type", "extra", "message_id", "from_uid", "is_send",
				"from_user_head", "from_user_realname", "from_user_nickname",
				"type", "extend" };
		String selection = "user_id=? and from_uid <> 'redirect' and m_type <> '15'"; // 排除 redirect 来源和 m_type 为 15 的消息
		String[] selectionArgs = { user_id };
		String groupBy = "from_uid"; // 分组
		String orderBy = "created_time desc"; // 倒序
		DBManager dbManager = new DBManager(context);
		Cursor cursor = dbManager.query(TABLE_MESSAGE, columns, selection,
				selectionArgs, groupBy, null, orderBy);
		List<SocketContent> messageList = new ArrayList<>();

		while (cursor.moveToNext()) {
			SocketContent content = parseContent(cursor);
			messageList.add(content);
		}
		cursor.close();
		dbManager.close();
		return messageList;
	}

	private static SocketContent parseContent(Cursor cursor) {
		SocketContent socketContent = new SocketContent();
		socketContent.setUser_id(cursor.getString(cursor
				.getColumnIndex("user_id")));
		socketContent.setContent(cursor.getString(cursor
				.getColumnIndex("content")));
		socketContent.setTo_uid(cursor
				.getString(cursor.getColumnIndex("to_uid")));
		socketContent.setCreated_ip(cursor.getString(cursor
				.getColumnIndex("created_ip")));
		socketContent.setCreated_time(cursor.getString(cursor
				.getColumnIndex("created_time")));
		socketContent.setM_type(cursor.getString(cursor
				.getColumnIndex("m_type")));
		socketContent.setExtra(cursor.getString(cursor
				.getColumnIndex("extra")));
		socketContent.setMessage_id(cursor.getString(cursor
				.getColumnIndex("message_id")));
		socketContent.setFrom_uid(cursor.getString(cursor
				.getColumnIndex("from_uid")));
		socketContent.setSendStatus(cursor.getString(cursor
				.getColumnIndex("is_send")));
		socketContent.setId(cursor.getString(cursor
				.getColumnIndex("id")));
		socketContent.setFrom_user_head(cursor.getString(cursor
				.getColumnIndex("from_user_head")));
		socketContent.setFrom_user_nickname(cursor.getString(cursor
				.getColumnIndex("from_user_nickname")));
		socketContent.setFrom_user_realname(cursor.getString(cursor
				.getColumnIndex("from_user_realname")));
		socketContent.setType(cursor.getString(cursor.getColumnIndex("type")));
		socketContent.setExtend(cursor
				.getString(cursor.getColumnIndex("extend")));
		return socketContent;
	}
}
