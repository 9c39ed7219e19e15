/*
 * Search entry holding id, title, and full and short pinyin spellings.
 */
package com.melraro.base.model;

public class SearchSickness {
	public int id;
	public String title;
	public String pinyin;
	public String short_pinyin;
}
