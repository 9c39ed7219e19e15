/*
 * Converts between JSON text and objects with one shared Gson, and between org.json types and Java
 * maps and lists.
 */
package com.melraro.base.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 与对象互转。
 */
public class JSONUtil {

	/**
	 * One Gson instance serves all calls; Gson can be shared between threads.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * JSON 转为对象，格式不符时返回 null
	 */
	public static <T> T format(String json, Class<T> type) {
		try {
			// Only malformed JSON is caught here. Gson returns null for null or empty input.
			return GSON.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public static <T> List<T> formatList(String json, Class<T> type) {
		// getParameterized builds the type List<type>, so the elements come back as that class
		// instead of maps. Unlike format, syntax errors are thrown.
		return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
	}

	public static String parse(Object object) {
		return GSON.toJson(object);
	}

	public static JSONObject mapToJson(Map<String, ?> map) {
		return new JSONObject(map);
	}

	public static JSONArray listToJsonArray(List<String> list) {
		// A null list gives an empty array instead of failing.
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	public static Map<String, Object> jsonObjtoMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// opt keeps values in their org.json form: nested objects stay JSONObject or
			// JSONArray, and JSON null stays JSONObject.NULL.
			map.put(key, json.opt(key));
		}
		return map;
	}
}
