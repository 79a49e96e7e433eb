/*
 * A read-only recommended-product record that carries a subset of Product's fields plus weight. It
 * is not Serializable, so it cannot be passed as a Serializable extra as it is.
 */
package com.mc.mmbaihuo.domain;

/**
 * A product recommended by a magazine (magazine/detail "product" for RecommendActivity).
 */
public class Recommend {

	private int pid;
	private String title;
	private String description;
	private String banner_img;
	private float price;
	private float price_yuan;
	private int weight;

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

	public int getWeight() {
		return weight;
	}
}
