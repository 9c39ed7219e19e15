/*
 * Plain holder for a title, a code and a hospital id, all strings.
 */
package com.melraro.base.model;

public class LocationM {
	public String title;
	public String code;
	public String hospital_id;
}
