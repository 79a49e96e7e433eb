/*
 * A read-only holder for one article block, with getters only. img_name starts as "", so an absent
 * image name reads as a text block.
 */
package com.mc.mmbaihuo.domain;

/**
 * One block of a magazine article (magazine/detail "detail"): an image when img_name is not empty
 * (width and height in pixels), otherwise a text block.
 */
public class ArticleDetail {

	private int mid;
	private String img_name = "";
	private String content;
	private int width;
	private int height;

	public int getMid() {
		return mid;
	}

	public String getImg_name() {
		return img_name;
	}

	public String getContent() {
		return content;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
