/*
 * Builds service addresses from ServiceConstants: the HTTP host is the base URL plus "/", and the
 * socket URL adds a ticket query parameter.
 */
package com.melraro.base.net;

import com.melraro.base.application.ServiceConstants;

public class NetUrl {
	
	private static final String ONLINE_HOST = "wap.host.example/";
	
	private static final String TEST_HOST = "192.168.1.202:8081/";
	
	public static String getHost() {
		return ServiceConstants.BASEURL + "/";
	}
	
	public static String getWebSocketUrl(String ticket) {
		// The ticket is appended without encoding; ticket "abc" gives SOCKET_HOST followed by
		// "?ticket=abc".
		return ServiceConstants.SOCKET_HOST + "?ticket="+ticket;
	}

}
