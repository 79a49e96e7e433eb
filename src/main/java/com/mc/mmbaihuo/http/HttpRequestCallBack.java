/*
 * Receives a request's parsed result on success, or the error text, possibly null, on failure.
 */
package com.mc.mmbaihuo.http;

public interface HttpRequestCallBack<T> {
	void onSuccess(T t);
	void onFailure(String errorMsg);
}
