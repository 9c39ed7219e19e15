/*
 * Represents one chat or system message in two roles at once: the payload sent and received over
 * the long-lived connection, and a row of the local message table that getTableName names. Field
 * names keep underscore form and the getters follow them, as in getUser_id, except is_send, which
 * is exposed as getSendStatus. clone gives a shallow copy, so changing a copy's fields leaves the
 * original's untouched.
 */
package com.melraro.base.model.socket;

import com.melraro.base.database.po.BaseObject;

/**
 * 一条聊天或系统消息：长连接收发的内容，也是本地消息表 MESSAGE1 的一行。
 */
public class SocketContent extends BaseObject implements Cloneable {

	private String id;
	private String user_id;
	private String content;
	private String to_uid;
	private String created_ip;
	private String created_time;
	private String m_type;
	private String extra;
	private String message_id;
	private String from_uid;
	/**
	 * A String despite the name; getSendStatus and setSendStatus are its only accessors.
	 */
	private String is_send;
	/**
	 * The only boolean field; its getter is getIs_read, not isIs_read.
	 */
	private boolean is_read;
	private String from_user_head;
	private String from_user_realname;
	private String from_user_nickname;
	private String type;
	private String extend;

	@Override
	public Object clone() {
		// The class implements Cloneable, so Object.clone should not throw; the checked exception
		// is wrapped as unchecked so callers need no try block.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getTableName() {
		// Every instance returns the same name, so messages of any type share one table.
		return "MESSAGE1";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTo_uid() {
		return to_uid;
	}

	public void setTo_uid(String to_uid) {
		this.to_uid = to_uid;
	}

	public String getCreated_ip() {
		return created_ip;
	}

	public void setCreated_ip(String created_ip) {
		this.created_ip = created_ip;
	}

	public String getCreated_time() {
		return created_time;
	}

	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}

	public String getM_type() {
		return m_type;
	}

	public void setM_type(String m_type) {
		this.m_type = m_type;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getMessage_id() {
		return message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public String getFrom_uid() {
		return from_uid;
	}

	public void setFrom_uid(String from_uid) {
		this.from_uid = from_uid;
	}

	public String getSendStatus() {
		return is_send;
	}

	public void setSendStatus(String is_send) {
		this.is_send = is_send;
	}

	public boolean getIs_read() {
		return is_read;
	}

	public void setIs_read(boolean is_read) {
		this.is_read = is_read;
	}

	public String getFrom_user_head() {
		return from_user_head;
	}

	public void setFrom_user_head(String from_user_head) {
		this.from_user_head = from_user_head;
	}

	public String getFrom_user_realname() {
		return from_user_realname;
	}

	public void setFrom_user_realname(String from_user_realname) {
		this.from_user_realname = from_user_realname;
	}

	public String getFrom_user_nickname() {
		return from_user_nickname;
	}

	public void setFrom_user_nickname(String from_user_nickname) {
		this.from_user_nickname = from_user_nickname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}
}
