/*
 * Holds process-wide mutable static state that any class can read or write: the current case ID
 * and name, hospital and location strings, and boolean delete, choose and refresh flags.
 */
package com.selnerel.download;

/** 全局标志位 */
public class GlobalFlag {

	// 当前项目ID
	public static int cur_caseid = 0;
	// 当前项目名称
	public static String cur_caseName;
	public static boolean isDelOrder = false;
	public static boolean isDelChatDb = false;
	public static boolean isChooseHospital = false;

	public static String hospital_id;
	public static String hospital_name;
	public static String location_name;
	public static String proffice_name;
	public static boolean needRefresh = false;
	
	public static  boolean needRefreshCaseList = false;
}
