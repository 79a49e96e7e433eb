/*
 * A read-only holder for one comment row. created_time counts seconds, so multiply it by 1000
 * before using it as Java milliseconds.
 */
package com.mc.mmbaihuo.domain;

/**
 * A comment on a magazine. created_time is in unix seconds; louceng is the floor number.
 */
public class Comment {

	private int cid;
	private int uid;
	private String nickname;
	private String telphone;
	private String content;
	private int created_time;
	private int louceng;

	public int getCid() {
		return cid;
	}

	public int getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getTelphone() {
		return telphone;
	}

	public String getContent() {
		return content;
	}

	public int getCreated_time() {
		return created_time;
	}

	public int getLouceng() {
		return louceng;
	}
}
