/*
 * A read-only order record carrying its product rows. PayActivity shows product_price plus
 * mail_price, added as floats, as the total.
 */
package com.mc.mmbaihuo.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * An order. status is 0..3 (index into the status texts); created_time is in unix seconds.
 */
public class Order {

	private int oid;
	private int status;
	private int created_time;
	private float mail_price;
	private float product_price;
	private List<Product> product_list = new ArrayList<Product>();

	public int getOid() {
		return oid;
	}

	public int getStatus() {
		return status;
	}

	public int getCreated_time() {
		return created_time;
	}

	public float getMail_price() {
		return mail_price;
	}

	public float getProduct_price() {
		return product_price;
	}

	/**
	 * Never returns null: a null field is replaced by a new empty list, which is kept, so later
	 * calls and additions share the same list.
	 */
	public List<Product> getProduct_list() {
		if (product_list == null) {
			product_list = new ArrayList<Product>();
		}
		return product_list;
	}
}
