/*
 * A read-only banner record. bid identifies the banner itself, while type and node_id decide what
 * a tap opens.
 */
package com.mc.mmbaihuo.domain;

/**
 * A banner of the home page (product/list "banner"): type 1 product, 2 recommendation, other
 * article; node_id is the pid or mid it opens.
 */
public class HomeBanner {

	private int bid;
	private int node_id;
	private int type;

	public int getBid() {
		return bid;
	}

	public int getNode_id() {
		return node_id;
	}

	public int getType() {
		return type;
	}
}
