/*
 * Callbacks to increase, decrease or delete the cart row at a position.
 */
package com.mc.mmbaihuo.widget;

public interface CartActionListener {
	public abstract void increase(int position);
	
	public abstract void decrease(int position);
	
	public abstract void delete(int position);
}
