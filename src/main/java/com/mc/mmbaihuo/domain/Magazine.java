/*
 * Holds one magazine row. Only the collect fields have setters, so a screen can change collect_num
 * and is_collect in place while the other fields stay as they were read.
 */
package com.mc.mmbaihuo.domain;

/**
 * A magazine (专辑). type 1 opens RecommendActivity, any other type ArticleActivity.
 */
public class Magazine {

	private int mid;
	private int type;
	private String title;
	private String description;
	private int comment_num;
	private int collect_num;
	private int is_collect;

	public int getMid() {
		return mid;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getComment_num() {
		return comment_num;
	}

	public int getCollect_num() {
		return collect_num;
	}

	public void setCollect_num(int collect_num) {
		this.collect_num = collect_num;
	}

	public int getIs_collect() {
		return is_collect;
	}

	public void setIs_collect(int is_collect) {
		this.is_collect = is_collect;
	}
}
