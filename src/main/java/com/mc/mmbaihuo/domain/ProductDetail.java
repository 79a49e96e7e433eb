/*
 * A read-only holder for one product description block, shaped like ArticleDetail but keyed by
 * pid. img_name starts as "", so an absent name reads as text.
 */
package com.mc.mmbaihuo.domain;

/**
 * One block of a product's description (product/detail "detail"): an image when img_name is not
 * empty (width and height in pixels), otherwise a text block.
 */
public class ProductDetail {

	private int pid;
	private String img_name = "";
	private String content;
	private int width;
	private int height;

	public int getPid() {
		return pid;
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
