/*
 * A read-only envelope with getters only. An instance that was never filled has return_code 0,
 * which is not the success code.
 */
package com.mc.mmbaihuo.domain;

/**
 * The plain reply envelope: return_code 1000 is success, return_info the message.
 */
public class SimpleReturn {

	private int return_code;
	private String return_info;

	public int getReturn_code() {
		return return_code;
	}

	public String getReturn_info() {
		return return_info;
	}
}
