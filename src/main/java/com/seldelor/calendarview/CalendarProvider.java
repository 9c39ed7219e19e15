/*
 * Serves the events table of a SQLite database over a content URI, with one path for the whole
 * table and one for a single row. Every operation opens the writable database through db(), which
 * creates the table once per provider instance on first use. where() turns a single-row URI into
 * an _id condition, and insert accepts only the table URI. Query cursors and ChangeObserver both
 * listen on CONTENT_URI, the URI each successful write notifies, so readers refresh after any
 * change.
 */
package com.seldelor.calendarview;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melraro.base.utils.SQLiteDBUtil;

/**
 * 日程的本地存放处：doctor.db 中的 events 表，由日历界面从服务器取回后写入，
 * 月历的标记和 DayFragment 的列表从这里读出。
 * <p>
 * 地址：content://com.seldelor.calendarview.provider/events（单条：.../events/#，# 为 _id）。
 * 每次增、删、改都会通知 CONTENT_URI 的观察者。
 */
public class CalendarProvider extends ContentProvider {

	public static final String AUTHORITY = "com.seldelor.calendarview.provider";
	public static final String TABLE = "events";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

	public static final String ID = "_id";
	/** 所属日历，未给出时为 1 */
	public static final String CALENDAR_ID = "calendar_id";
	/** 服务器上的日程 id */
	public static final String EVENT_ID = "event_id";
	/** 标题 */
	public static final String EVENT = "event";
	public static final String LOCATION = "location";
	/** 备注；预约（event_type 为 1）时是预约的 book_id */
	public static final String DESCRIPTION = "description";
	/** 开始、结束时刻，毫秒 */
	public static final String START = "start";
	public static final String END = "end";
	/** 开始、结束的儒略日（Time.getJulianDay） */
	public static final String START_DAY = "start_day";
	public static final String END_DAY = "end_day";
	/** 开始、结束在当天的分钟数 */
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	/** com.melraro.base.application.EventType 的值："1" 预约，"0" 日程 */
	public static final String EVENT_TYPE = "event_type";

	/**
	 * Every column of the table, in table order; DayFragment queries with it.
	 */
	public static final String[] EVENT_PRIVATE_PROJECTION = new String[] { ID, CALENDAR_ID, EVENT_ID, EVENT,
			LOCATION, DESCRIPTION, START, END, START_DAY, END_DAY, START_TIME, END_TIME, EVENT_TYPE };

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CALENDAR_ID + " INTEGER DEFAULT 1, " + EVENT_ID + " INTEGER, "
			+ EVENT + " TEXT, " + LOCATION + " TEXT, " + DESCRIPTION + " TEXT, " + START + " INTEGER, " + END
			+ " INTEGER, " + START_DAY + " INTEGER, " + END_DAY + " INTEGER, " + START_TIME + " INTEGER, " + END_TIME
			+ " INTEGER, " + EVENT_TYPE + " TEXT)";

	private static final int EVENTS = 1;
	private static final int EVENT_ROW = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, TABLE, EVENTS);
		MATCHER.addURI(AUTHORITY, TABLE + "/#", EVENT_ROW);
	}

	private SQLiteDBUtil helper;
	/**
	 * Set once the CREATE TABLE IF NOT EXISTS has run; db() is synchronized, so concurrent first
	 * calls run it only once.
	 */
	private boolean tableReady;

	@Override
	public boolean onCreate() {
		helper = new SQLiteDBUtil(getContext());
		return true;
	}

	private synchronized SQLiteDatabase db() {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (!tableReady) {
			db.execSQL(CREATE_TABLE);
			tableReady = true;
		}
		return db;
	}

	/** 单条地址时把 _id 条件并入 selection */
	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case EVENTS:
			return selection;
		case EVENT_ROW:
			String byId = ID + "=" + ContentUris.parseId(uri);
			// Parentheses keep an OR in the caller's selection from escaping the id test:
			// .../events/7 with "a=? OR b=?" becomes "_id=7 AND (a=? OR b=?)".
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// An empty or null sortOrder falls back to ascending start time.
		Cursor c = db().query(TABLE, projection, where(uri, selection), selectionArgs, null, null,
				TextUtils.isEmpty(sortOrder) ? START + " ASC" : sortOrder);
		// The cursor watches CONTENT_URI rather than the queried URI, so single-row cursors also
		// see any change to the table.
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Any URI other than a single row, including an unmatched one, reports the directory type.
		return MATCHER.match(uri) == EVENT_ROW ? "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE
				: "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != EVENTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = db().insert(TABLE, null, values);
		// A failed insert (row id -1) returns null and sends no notification.
		if (rowId < 0) {
			return null;
		}
		notifyChange();
		return ContentUris.withAppendedId(CONTENT_URI, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db().delete(TABLE, where(uri, selection), selectionArgs);
		// Nothing is sent when no row matched, so observers aren't woken for writes that changed
		// nothing.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db().update(TABLE, values, where(uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * 日程变化时在主线程执行一次 onChange 动作(连续的变化合并为一次)
	 */
	public static class ChangeObserver extends ContentObserver {

		private final Handler handler;
		private final Runnable action;

		public ChangeObserver(Runnable action) {
			this(new Handler(Looper.getMainLooper()), action);
		}

		/**
		 * The same main-thread Handler goes to ContentObserver, so onChange runs on the main
		 * thread, and it is kept for posting the action.
		 */
		private ChangeObserver(Handler handler, Runnable action) {
			super(handler);
			this.handler = handler;
			this.action = action;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Removing before posting merges the calls: several notifications that arrive before
			// the main loop runs the action produce one run.
			handler.removeCallbacks(action);
			handler.post(action);
		}

		public void register(Context context) {
			// Descendants are included, so notifications on .../events/# URIs also reach it.
			context.getContentResolver().registerContentObserver(CONTENT_URI, true, this);
		}

		public void unregister(Context context) {
			// Drops an action that is already posted, so it doesn't run after unregistering.
			handler.removeCallbacks(action);
			context.getContentResolver().unregisterContentObserver(this);
		}
	}
}
