package com.mc.mmbaihuo.widget;

/**
 * Callback for an action on an adapter row; type and position are passed through unchanged.
 */
public interface AdapterActionListener {
	public abstract void doAction(int type, int position);
}
