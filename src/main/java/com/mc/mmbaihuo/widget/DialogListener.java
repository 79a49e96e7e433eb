/*
 * Callback that gets a dialog's choice as an untyped object.
 */
package com.mc.mmbaihuo.widget;

/**
 * 点击事件的监听
 */
public interface DialogListener{
	public void onSelect(Object obj);
}
