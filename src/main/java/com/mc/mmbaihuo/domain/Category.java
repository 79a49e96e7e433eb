/*
 * A read-only tag record. It is Serializable, so a Category can be put into an Intent extra or a
 * Bundle. color starts as "" rather than null.
 */
package com.mc.mmbaihuo.domain;

import java.io.Serializable;

/**
 * A product category / tag. color is a hex colour without the leading "#".
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private int cid;
	private String name;
	private String description;
	private String color = "";

	public int getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getColor() {
		return color;
	}
}
