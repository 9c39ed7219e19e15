/*
 * Plain data holder for a case category: id, name and delete flag.
 */
package com.melraro.base.model;

public class CategoryOfCase {

	public int cat_id;
	public String name;
	public int is_delete;

}
