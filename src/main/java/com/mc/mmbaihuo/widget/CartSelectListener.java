/*
 * Receives the cart dialog's two chosen attribute values and quantity.
 */
package com.mc.mmbaihuo.widget;

public interface CartSelectListener {
	public void select(String attr1, String attr2, int count);
}
