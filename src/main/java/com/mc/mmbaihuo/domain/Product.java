/*
 * A product record that is Serializable, so it can travel as an Intent extra; PayActivity reads
 * one under "product". Its tag and attribute strings start as "" rather than null. setProduct
 * copies every field from another instance, and a caller can then overwrite count and the chosen
 * attribute values through the setters.
 */
package com.mc.mmbaihuo.domain;

import java.io.Serializable;

/**
 * A product. attr1 / attr2 are the attribute names ("" = none). On a product from the server
 * attr1_value / attr2_value hold the comma-separated options; on a cart item or order row they hold
 * the one chosen value, and count the quantity. tag is comma-separated.
 */
public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private int pid;
	private String title;
	private String description;
	private String banner_img;
	private float price;
	private float price_yuan;
	private int count;
	private int collect_num;
	private String tag = "";
	private String attr1 = "";
	private String attr2 = "";
	private String attr1_value = "";
	private String attr2_value = "";

	/**
	 * Copies the values of the given product into this one (used to make a cart or buy item).
	 */
	public void setProduct(Product p) {
		// This is a shallow, field-by-field copy. The String fields share their objects, which is
		// harmless because Strings are immutable. count is copied as well, so a caller that needs
		// its own quantity must call setCount afterwards.
		this.pid = p.pid;
		this.title = p.title;
		this.description = p.description;
		this.banner_img = p.banner_img;
		this.price = p.price;
		this.price_yuan = p.price_yuan;
		this.count = p.count;
		this.collect_num = p.collect_num;
		this.tag = p.tag;
		this.attr1 = p.attr1;
		this.attr2 = p.attr2;
		this.attr1_value = p.attr1_value;
		this.attr2_value = p.attr2_value;
	}

	public int getPid() {
		return pid;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getBanner_img() {
		return banner_img;
	}

	public float getPrice() {
		return price;
	}

	public float getPrice_yuan() {
		return price_yuan;
	}

	public int getCount() {
		return count;
	}

	/**
	 * No range check is made, so any int, including 0 or a negative number, is stored as given.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public int getCollect_num() {
		return collect_num;
	}

	public void setCollect_num(int collect_num) {
		this.collect_num = collect_num;
	}

	public String getTag() {
		return tag;
	}

	public String getAttr1() {
		return attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public String getAttr1_value() {
		return attr1_value;
	}

	public void setAttr1_value(String attr1_value) {
		this.attr1_value = attr1_value;
	}

	public String getAttr2_value() {
		return attr2_value;
	}

	public void setAttr2_value(String attr2_value) {
		this.attr2_value = attr2_value;
	}
}
