/*
 * Holds a key string and a sort value that may be null.
 */
package com.melraro.base.model;

public class KeyItem {

	public Integer sort;
	public String key;

	public KeyItem() {

	}
}
