package com.mc.mmbaihuo.widget;

/**
 * Callback for an action on an adapter row; position and type are passed through unchanged.
 */
public interface AdapterActionListener {
	public abstract void doAction(int position, int type);
}
