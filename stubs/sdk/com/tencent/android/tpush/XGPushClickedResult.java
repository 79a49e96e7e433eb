// Stand-in for the push service SDK (not rebuilt): a clicked notification, with the custom
// content (JSON text) the push carried.
package com.tencent.android.tpush;

public class XGPushClickedResult {

	private final String mCustomContent;

	public XGPushClickedResult(String customContent) {
		mCustomContent = customContent;
	}

	public String getCustomContent() {
		return mCustomContent;
	}
}
