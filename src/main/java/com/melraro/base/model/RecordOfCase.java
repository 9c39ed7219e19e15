/*
 * Record within a case, with numeric case, user and category ids, time, delete flag and catname.
 */
package com.melraro.base.model;

public class RecordOfCase {
	
	public int record_id;
	public int case_id;
	public int user_id;
	public int cat_id;
	public String time;
	public int is_delete;
	public String created_time;
	public String catname;
}
