/*
 * Collects the server locations: mutable base addresses set at startup, and fixed relative paths
 * grouped by area. Paths follow /module/resource/action; for example, /member/user/login is module
 * member, resource user, action login. No path carries a host, so each one works only once
 * combined with BASEURL. Until configuration runs, BASEURL, SOCKET_HOST and the two download
 * addresses are empty strings.
 */
package com.melraro.base.application;

/**
 * 服务端接口地址。BASEURL 与 SOCKET_HOST 在启动时由配置(res/values/config.xml)设定。
 */
public class ServiceConstants {

	/**
	 * Public and non-final, so any code can reassign it; the path constants below stay the same
	 * whatever it holds.
	 */
	public static String BASEURL = "";

	/**
	 * Set separately from BASEURL, so the socket host and the interface address can point at
	 * different servers.
	 */
	public static String SOCKET_HOST = "";

	/**
	 * Final and relative, with no leading slash, unlike the mutable address fields around it.
	 */
	public static final String DOWNLOAD_DIR = "DOCTOR/download";

	/** 应用下载地址(分享用) */
	public static String DOWNLOAD_URL = "";

	/** 安装包目录的地址 */
	public static String UPGRADE_APK_URL = "";

	// 系统
	public static final String POST_CHECK_VERSION = "/system/version/check";
	/**
	 * Region lists come in three levels: country, province and city.
	 */
	public static final String GET_COUNTRY = "/system/country/list";
	public static final String GET_PROVINCE = "/system/province/list";
	public static final String GET_CITY = "/system/city/list";
	/**
	 * The cms module serves feedback, news and tools; system messages live under /message instead.
	 */
	public static final String POST_SEND_FEEDBACK = "/cms/feedback/post";
	public static final String GET_NEWS_TODAY = "/cms/news/today";
	public static final String GET_NEWS_LIST = "/cms/news/list";
	public static final String GET_TOOLS_LIST = "/cms/tools/list";
	public static final String SYSTEM_MESSAGE_LIST = "/message/system/list";

	// 用户
	public static final String POST_LOGIN = "/member/user/login";
	/**
	 * Each user action has a matching verify path: /member/verify/regist goes with
	 * /member/user/regist, and /member/verify/reset goes with /member/user/resetpwd.
	 */
	public static final String POST_VERIFY_REGIST = "/member/verify/regist";
	public static final String POST_REGIST = "/member/user/regist";
	public static final String POST_VERIFY_RESET = "/member/verify/reset";
	public static final String POST_REST_PWD = "/member/user/resetpwd";
	public static final String POST_UPDATE_USER_INFO = "/member/userinfo/update";
	public static final String GET_USER_INFO_BY_USER_ID = "/member/userinfo/show";
	public static final String POST_DOCTOR_UPDATE = "/member/doctor/update";
	public static final String POST_NEW_DOCTOR = "/member/doctor/add";
	public static final String GET_LIST_TRANK = "/member/doctor/listrank";
	public static final String GET_DOCTOR_LISTPRICE = "/member/doctor/listprice";
	/**
	 * The follow resource has four actions: list, cancel, createlist and pass.
	 */
	public static final String POST_FOLLOW_LIST = "/member/follow/list";
	public static final String POST_FOLLOW_CANCEL = "/member/follow/cancel";
	public static final String GET_FRIEND_CREATE_LIST = "/member/follow/createlist";
	public static final String POST_FRIEND_PASS = "/member/follow/pass";
	public static final String GET_INVITATION_LIST = "/member/invitation/list";

	// 医院、机构
	public static final String GET_HOSPITAL = "/hospital/hospital/list";
	public static final String GET_HOSPITAL_OFFICE = "/hospital/office/list";
	public static final String GET_SEARCH_HOSPITAL = "/hospital/hospital/search";
	public static final String GET_ORG_ITEMTS = "/hospital/org/items";
	public static final String GET_ORG_MAP_LIST = "/hospital/org/maplist";
	public static final String GET_SEARCH_ORGANIZE = "/hospital/org/search";

	// 预约
	public static final String GET_CONSULT_BOOK_LIST_D = "/book/book/listofdoctor";
	/**
	 * The _D and _P suffixes name the doctor-side and user-side lists, listofdoctor and
	 * listofuser.
	 */
	public static final String GET_CONSULT_BOOK_LIST_P = "/book/listofuser";
	public static final String GET_BOOK_INFO = "/book/book/info";
	public static final String POST_BOOK_ADD = "/book/book/add";
	public static final String POST_BOOK_SET = "/book/book/set";
	public static final String POST_BOOK_CONFIRM = "/book/book/confirm";
	public static final String POST_BOOK_REJECT = "/book/book/reject";
	public static final String POST_BOOK_CANCEL = "/book/book/cancel";
	public static final String POST_BOOK_DELETE = "/book/book/delete";
	public static final String POST_BOOK_MODIFY = "/book/book/modify";
	public static final String POST_BOOK_SUPPLY = "/book/book/supply";
	public static final String POST_BOOK_PAY = "/book/book/pay";

	// 咨询订单
	public static final String GET_CONSULT_ORDER_LIST_D = "/talk/consult/listofdoctor";
	/**
	 * Same _D and _P pairing as the book lists, here under /talk/consult.
	 */
	public static final String GET_CONSULT_ORDER_LIST_P = "/talk/consult/listofuser";
	public static final String GET_ORDER_INFO = "/talk/consult/getorderinfo";
	public static final String POST_ORDER_CONFIRM = "/talk/consult/confirm";
	public static final String POST_ORDER_REJECT = "/talk/consult/reject";
	public static final String POST_ORDER_CANCEL = "/talk/consult/cancel";
	public static final String POST_ORDER_DELETE = "/talk/consult/deleteorder";
	public static final String POST_ORDER_LINK = "/talk/consult/link";
	public static final String POST_ORDER_PAY = "/talk/consult/pay";
	/**
	 * Chat media uploads sit under /talk/upload rather than /talk/consult.
	 */
	public static final String POST_TALK_PIC = "/talk/upload/pic";
	public static final String POST_TALK_VOICE = "/talk/upload/voice";

	// 病历
	public static final String GET_CASE_LIST = "/anamnesis/case/list";
	public static final String POST_CASE_VIEW_LIST = "/anamnesis/case/viewlist";

	// 日程
	public static final String GET_EVENT_LIST = "/calendar/event/list";
	public static final String GET_EVENT_UPDATE = "/calendar/event/update";
	public static final String GET_EVENT_DELETE = "/calendar/event/delete";

	// 钱包
	public static final String GET_PAYMENTS_BALANCE = "/payments/account/balance";
	public static final String GET_PAYMENTS_ACCOUNT_RECORD = "/payments/account/record";
	public static final String GET_PAYMENTS_CARD_LIST = "/payments/card/list";
	public static final String GET_PAYMENTS_BANKS = "/payments/bank/list";
	public static final String POST_PAYMENTS_CASH = "/payments/account/cash";
	public static final String POST_PAYMENTS_GEN = "/payments/order/gen";
	/**
	 * All payment password paths share /payments/secret, with the actions isset, check, set,
	 * update, verify and reset.
	 */
	public static final String GET_IS_SET_PAY_PASSWORD = "/payments/secret/isset";
	public static final String POST_PAYMENTS_SECRETCHECK = "/payments/secret/check";
	public static final String POST_PAY_SET = "/payments/secret/set";
	public static final String POST_PAY_UPDATE = "/payments/secret/update";
	public static final String POST_VERIFY_RESET_PAY = "/payments/secret/verify";
	public static final String POST_PAY_RESET = "/payments/secret/reset";

	// 页面
	public static final String WAP_PROTOCOL = "/wap/page/protocol";
	public static final String WAP_HELP = "/wap/page/help";
	public static final String WAP_ABOUT = "/wap/page/about";
	/**
	 * WAP_PAY, WAP_DOCTOR and WAP_JUMP_MEMBER end with a slash, unlike the three page paths, so
	 * text appended to them needs no extra separator.
	 */
	public static final String WAP_PAY = "/wap/pay/";
	public static final String WAP_DOCTOR = "/wap/doctor/";
	public static final String WAP_JUMP_MEMBER = "/wap/member/";
}
