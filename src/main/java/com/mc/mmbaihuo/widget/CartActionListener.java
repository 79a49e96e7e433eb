package com.mc.mmbaihuo.widget;

/**
 * Cart row callbacks; each one receives the position of the row acted on.
 */
public interface CartActionListener {
	public abstract void increase(int postion);
	
	public abstract void decrease(int postion);
	
	public abstract void delete(int position);
}
