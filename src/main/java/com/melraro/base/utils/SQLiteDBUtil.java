/*
 * Wraps one SQLite file opened through SQLiteOpenHelper and builds tables on demand rather than in
 * onCreate. Callers check isExistTable, then call createTable or createTextTable, then
 * insertRecord, and read rows back as lists of string-valued maps. genCommonData ties these steps
 * together: it downloads a JSON list for COUNTRY, PROVINCE or CITY and stores it, but only when
 * that table is missing. The static provinceId is shared by every instance and selects which
 * province's cities are fetched, so it must be set before CITY is loaded.
 */
package com.melraro.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melraro.base.application.ServiceConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteDBUtil extends SQLiteOpenHelper {

	/**
	 * Fixed at 1. Because onCreate and onUpgrade are empty, the schema exists only in the tables
	 * that callers create at run time.
	 */
	private final static int DATABASE_VERSION = 1;
	private final static String DATABASE_NAME = "doctor.db";
	/**
	 * Static, so setProvinceId on any instance changes the province used by every genCommonData
	 * call for CITY.
	 */
	private static String provinceId;
	/**
	 * 构造函数
	 * @param context 
	 */
	public SQLiteDBUtil( Context context ) {
		this( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

	/**
	 * 构造函数
	 * @param context   执行语句用来打开或创建数据库
	 * @param name     数据库名字
	 * @param factory 指向查询数据的cursor，null则为默认
	 * @param version   忽略，始终使用 DATABASE_VERSION
	 */
	public SQLiteDBUtil( Context context, String name, SQLiteDatabase.CursorFactory factory, int version ) {
		super( context, name, factory, DATABASE_VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {}

	/**
	 * 判断表是否存在
	 * @param tableName 表名
	 */
	public boolean isExistTable( String tableName ) {
		// Stays false for a null name and for any exception from opening or querying the database,
		// because the catch swallows it.
		boolean isExist = false;
		Cursor cursor = null;
		if ( tableName != null ) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				// sqlite_master lists one row per schema object. The name is bound as a parameter
				// and trimmed, so " CITY " matches CITY.
				String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
				cursor = db.rawQuery( sql, new String[] { tableName.trim() } );
				if ( cursor.moveToNext() ) {
					int count = cursor.getInt( 0 );
					if ( count > 0 ) {
						isExist = true;
					}
				}
			} catch ( Exception e ) {}finally {
				if ( cursor != null ) {
	            	cursor.close();
	            }    
			}
		}
		return isExist;
	}
	
	
	/**
	 * 判断记录是否存在
	 * @param tableName 表名
	 * @param where 以 " where " 开头的条件语句，可为空
	 */
	public boolean isExistRecord( String tableName, String where ) {
		boolean isExist = false;
		Cursor cursor = null;
		// The table check runs first, so a missing table yields false without building the count
		// query.
		if ( tableName != null && isExistTable( tableName ) ) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String sql = "select count(*) as c from " + tableName.trim();
				// The where text is appended as is, e.g. " where code='1'" gives select count(*)
				// as c from CITY where code='1'.
				if(StringUtil.isNotEmpty( where )){
					sql +=where;
				}
				cursor = db.rawQuery( sql, null );
				if ( cursor.moveToNext() ) {
					int count = cursor.getInt( 0 );
					if ( count > 0 ) {
						isExist = true;
					}
				}
			} catch ( Exception e ) {}finally {
				if ( cursor != null ) {
	            	cursor.close();
	            }    
			}
		}
		return isExist;
	}
	
	/**
	 * 创建表
	 * @param tableName 表名
	 * @param fields 字段名和数据类型
	 */
	public void createTable( String tableName, Map<String, String> fields ) {
		// Every table gets an autoincrement id first. Each map entry adds "name type," and the
		// last comma is cut, e.g. {title=text} gives CREATE TABLE if not exists CITY (id INTEGER
		// primary key autoincrement,title text);. With an empty map, the cut removes the comma
		// after autoincrement, leaving a table with only id. An existing table is left unchanged.
		String sql = "CREATE TABLE if not exists " + tableName + " (id INTEGER primary key autoincrement,";
		for ( String field : fields.keySet() ) {
			sql += field + " " + fields.get( field ) + ",";
		}
		sql =  sql.substring( 0, sql.length() - 1 ) + ");";
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL( sql );
	}
	
	/**
	 * 创建表
	 * @param tableName 表名
	 * @param fields 字段名
	 */
	public void createTextTable( String tableName, Map<String, String> fields ) {
		// Same as createTable, but it ignores the map values and declares every column as text.
		String sql = "CREATE TABLE if not exists " + tableName + " (id INTEGER primary key autoincrement,";
		for ( String field : fields.keySet() ) {
			sql += field + " text,";
		}
		sql =  sql.substring( 0, sql.length() - 1 ) + ");";
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL( sql );
	}

	/**
	 * 查询表
	 * @param tableName 表名
	 * @param fields 字段名
	 */
	public Cursor selectRecord( String tableName, String[] fields ) {
		SQLiteDatabase db = getReadableDatabase();
		// Returns all columns and rows of the table. The caller owns the cursor and must close it.
		return db.query( tableName, null, null, null, null, null, null );
	}
	
	/**
	 * 通过SQL语句查询所有表记录
	 * @param tableName
	 * @param fields
	 */
	public  List<HashMap<String, Object>> getAllRecords( String tableName, String[] fields ) {

		SQLiteDatabase db = getReadableDatabase();
		String fieldStr = ""; 
		// fields needs at least one name, because the substring below drops the trailing comma and
		// fails on an empty string.
		for ( String field : fields ) {
			fieldStr += " " + field + ",";
		}
		Cursor c = db.rawQuery( "select " + fieldStr.substring( 0, fieldStr.length() - 1 ) + " from " + tableName, null );

		int columnsSize = c.getColumnCount();
		List<HashMap<String,Object>> listData = new ArrayList<HashMap<String,Object>>();
	
		while ( c.moveToNext() ) {
			HashMap<String,Object> map = new HashMap<String,Object>();
			for ( int i = 0; i < columnsSize; i++ ) {
				for ( String field : fields ) {
					// Each field is read by name with getString, so every map value is a String or
					// null, whatever the column type.
					map.put( field, c.getString( c.getColumnIndex( field ) ) );
				}
			}
			listData.add( map );
		}
		c.close();

		return listData;
	}
	
	/**
	 * 通过SQL语句查询所有表记录
	 * @param tableName
	 * @param fields
	 * @param where 字段名和值，以 and 连接
	 */
	public  List<HashMap<String, Object>> getAllRecords( String tableName, String[] fields, Map<String, Object> where  ) {

		SQLiteDatabase db = getReadableDatabase();
		String fieldStr = ""; 
		String whereStr = ""; 
		List<String> whereArgs = new ArrayList<String>();
		for ( String field : fields ) {
			fieldStr += " " + field + ",";
		}
		if(where!=null){
			whereStr += " where ";
			for ( String key : where.keySet() ) {
				whereStr += key +"=?";
				// String.valueOf turns a null value into the text "null", which then matches only
				// that literal string.
				whereArgs.add( String.valueOf( where.get( key ) ) );
				// Each key becomes key=? joined by and, with values bound in keySet order. For
				// example, {code=5, parent_code=3} builds " where code=? and parent_code=? and ";
				// cutting the last four characters drops the trailing "and" and leaves one space.
				// With one key, no and is added.
				if(where.size()>1){
					whereStr+=" and ";
				}
			}
			if(where.size()>1){
				whereStr = whereStr.substring( 0, whereStr.length()-4);
			}
		}
		String sql = "select " + fieldStr.substring( 0, fieldStr.length() - 1 ) + " from " + tableName + whereStr;
		Cursor c = db.rawQuery( sql, whereArgs.toArray( new String[whereArgs.size()] ) );

		int columnsSize = c.getColumnCount();
		List<HashMap<String,Object>> listData = new ArrayList<HashMap<String,Object>>();
	
		while ( c.moveToNext() ) {
			HashMap<String,Object> map = new HashMap<String,Object>();
			for ( int i = 0; i < columnsSize; i++ ) {
				for ( String field : fields ) {
					map.put( field, c.getString( c.getColumnIndex( field ) ) );
				}
			}
			listData.add( map );
		}
		if(c !=null){
			c.close();
		}
		return listData;
	}


	/**
	 * 插入数据
	 * @param tableName 表名
	 * @param fieldsList 需要加入的记录字段
	 */
	public void insertRecord( String tableName, List<Map<String, String>> fieldsList ) {

		SQLiteDatabase db = getWritableDatabase();
		// All rows go in one transaction, so they are committed together rather than one commit
		// per row.
		db.beginTransaction();
		for ( Map<String, String> fields : fieldsList ) {
			ContentValues cv = new ContentValues();
			for ( String field : fields.keySet() ) {
				cv.put( field, fields.get( field ) );
			}
			// insert returns -1 for a failing row instead of throwing, so the transaction is still
			// marked successful and the other rows are kept.
			db.insert( tableName, null, cv );
		}
		db.setTransactionSuccessful();
		db.endTransaction();  
	}
	
	/**
	 * 删除记录
	 * @param tableName 表名
	 * @param id 需要删除的记录ID
	 */
	public void deleteRecord( String tableName, int id ) {
		SQLiteDatabase db = getWritableDatabase();
		// Matches the autoincrement id column that createTable adds.
		String where = "id = ?";
	    String[] whereValue = { Integer.toString( id ) };
	    db.delete( tableName, where, whereValue );
	}
	
	/**
	 * 删除表所有记录
	 * @param tableName 表名
	 */
	public void deleteAllRecord( String tableName ) {
		SQLiteDatabase db = getWritableDatabase();
	    // A null where clause deletes every row but keeps the table and its columns.
	    db.delete( tableName,null,null );
	}

	/**
	 * 删除数据表
	 * @param tableName
	 */
	public void dropTable( String tableName ) {
		String sql = "DROP TABLE IF EXISTS " + tableName;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL( sql );
		// onCreate creates nothing, so the table stays absent and isExistTable returns false,
		// which lets genCommonData load it again.
		onCreate( db );
	}
	
	public static void genCommonData( SQLiteDBUtil sqLiteDBUtil, String tableName, Map<String, String> fieldsMap, Context context ) {
		
		// Runs only when the table is missing, so data is downloaded once and later calls reuse
		// the stored rows.
		if( !sqLiteDBUtil.isExistTable( tableName )){
			try {
				String url = ServiceConstants.BASEURL;
				// The table name picks the endpoint. CITY needs a non-empty provinceId; any other
				// name, or CITY without one, requests BASEURL alone.
				if("COUNTRY".equals( tableName )){
					url += ServiceConstants.GET_COUNTRY;
				}else if("PROVINCE".equals( tableName )){
					url += ServiceConstants.GET_PROVINCE;
				}else if("CITY".equals( tableName )&& StringUtil.isNotEmpty( provinceId )){
					url += ServiceConstants.GET_CITY +"?province="+provinceId;
				}
				String result = HttpClientUtil.get( url , context);
				
				JSONObject object = new JSONObject( result );
				// The reply must be an object whose boolean stat is true and whose data array
				// holds the rows. A missing key throws JSONException, which is caught below.
				if ( object.getBoolean( "stat" ) ) {
					JSONArray jsonArray = object.getJSONArray( "data" );
					// The table is created only when data is non-empty, so an empty reply leaves
					// it missing and the next call tries again.
					if ( jsonArray.length() > 0 ) {
						sqLiteDBUtil.createTable( tableName, fieldsMap );
						List<Map<String,String>> fieldsList = new ArrayList<Map<String,String>>(); 
						for ( int i = 0; i < jsonArray.length(); i++ ) {
							Map<String, String> fields = new HashMap<String, String>();
							for ( String filed : fieldsMap.keySet() ) {
								// Each column name in fieldsMap is read as the same key from the
								// JSON row. A missing key aborts the whole load before anything is
								// inserted.
								fields.put( filed,jsonArray.getJSONObject( i ).getString( filed ) );
							}
							if("CITY".equals( tableName )&&StringUtil.isNotEmpty(provinceId)){
								// Tags each city row with the province it was fetched for.
								fields.put( "provinceId", provinceId );
							}
							fieldsList.add( fields );
						}
						if("COUNTRY".equals( tableName )){
							// Sorted before insert, so the autoincrement ids follow
							// CountryComparator order.
							Collections.sort(fieldsList, new CountryComparator());
						}
						sqLiteDBUtil.insertRecord(tableName, fieldsList);
					}
				} 
			} catch ( ClientProtocolException e ) {
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
			} catch ( JSONException e ) {
				e.printStackTrace();
			} 
		}
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId( String provinceId ) {
		SQLiteDBUtil.provinceId = provinceId;
	}

	
}
