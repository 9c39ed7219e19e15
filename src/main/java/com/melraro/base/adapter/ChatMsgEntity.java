/*
 * Plain holder for one chat message's display data, filled field by field through setters. Besides
 * text and date it carries send status, avatar, message id, an extra string, and the message and
 * chat types. msgType true marks a message from the other side.
 */
package com.melraro.base.adapter;

import com.melraro.base.application.ChatType;
import com.melraro.base.application.MessageType;

/**
 * 聊天列表中的一条消息：msgType 为 true 表示对方发来。
 */
public class ChatMsgEntity {

	private String name;
	private String date;
	private String text;
	private boolean msgType;
	/**
	 * Kept as free text, unlike messageType and chatType, which have their own types.
	 */
	private String sendStatus;
	private String head;
	private String messageId;
	private String extend;
	private MessageType messageType;
	private ChatType chatType;

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public String getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}
}
