/*
 * Empty persistence object that adds only a no-argument constructor to BaseObject.
 */
package com.melraro.base.database.po;

public class Message extends BaseObject {

	public Message() {
	}
}
