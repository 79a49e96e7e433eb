/*
 * A read-only address record. PayActivity shows receiver_name and receiver_tel on one line, and
 * city_name, area and detailed on the next, and sends only aid when paying.
 */
package com.mc.mmbaihuo.domain;

/**
 * A delivery address of the user.
 */
public class UserAddress {

	private int aid;
	private String city_name;
	private String area;
	private String detailed;
	private String receiver_name;
	private String receiver_tel;

	public int getAid() {
		return aid;
	}

	public String getCity_name() {
		return city_name;
	}

	public String getArea() {
		return area;
	}

	public String getDetailed() {
		return detailed;
	}

	public String getReceiver_name() {
		return receiver_name;
	}

	public String getReceiver_tel() {
		return receiver_tel;
	}
}
