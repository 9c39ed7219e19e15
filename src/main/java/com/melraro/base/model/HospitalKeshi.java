/*
 * Tree node with id and title; children holds nested nodes and may be null.
 */
package com.melraro.base.model;

import java.util.ArrayList;

public class HospitalKeshi {
	public int id;
	public String title;
	public ArrayList<HospitalKeshi> children;
}
