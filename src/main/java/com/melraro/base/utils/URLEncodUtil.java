/*
 * Encodes and decodes URL query text as UTF-8, e.g. "a b" becomes "a+b" and back. Both methods
 * return null when StringUtil.checkStr rejects the input or UTF-8 is unavailable.
 */
package com.melraro.base.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLEncodUtil {
	public static String getEncodeStr(String  params){
		String s = null;
		if( StringUtil.checkStr( params )){
			try {
				s = URLEncoder.encode( params, "utf-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		}
		return s;
	}
	public static String getDecodeStr(String  params){
		String s = null;
		if( StringUtil.checkStr( params )){
			try {
				s = URLDecoder.decode( params, "utf-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		}
		return s;
	}
}
