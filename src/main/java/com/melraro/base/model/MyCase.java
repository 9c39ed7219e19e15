/*
 * Public-field record of a case, with its user, personal details, creation time and title.
 */
package com.melraro.base.model;

public class MyCase {

	public String case_id;
	public String user_id;
	public String name;
	public int gender;
	public String birthday;
	public int age;
	public String created_time;
	public String title;

}
