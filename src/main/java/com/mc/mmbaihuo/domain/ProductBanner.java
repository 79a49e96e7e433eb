/*
 * A read-only gallery image record; img_name starts as "" rather than null.
 */
package com.mc.mmbaihuo.domain;

/**
 * An image of a product's gallery (product/detail "banner").
 */
public class ProductBanner {

	private String img_name = "";

	public String getImg_name() {
		return img_name;
	}
}
