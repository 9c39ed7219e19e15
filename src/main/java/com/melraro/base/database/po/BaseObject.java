/*
 * Reflects an object's own and inherited fields into a map from field name to string, which
 * DBManager.insert turns into a row.
 */
package com.melraro.base.database.po;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 可存入本地数据库的对象：字段名即列名，表名默认为类名的大写。
 */
public class BaseObject {

	public String getTableName() {
		return getClass().getSimpleName().toUpperCase();
	}

	/**
	 * 非空字段及其值(以字符串存储)。
	 */
	public Map<String, Object> getFields() {
		Map<String, Object> fields = new HashMap<String, Object>();
		// Walks from the runtime class up to, but not including, BaseObject. If a subclass and a
		// superclass share a field name, the superclass value is put last and wins.
		for (Class<?> c = getClass(); c != BaseObject.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				try {
					Object value = field.get(this);
					// Null values and the field named id are left out, so insert never sets those
					// columns.
					if (value != null && !"id".equals(field.getName())) {
						fields.put(field.getName(), String.valueOf(value));
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return fields;
	}
}
