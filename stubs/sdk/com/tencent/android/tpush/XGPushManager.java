// Stand-in for the push service SDK (not rebuilt): registering always succeeds at once and no
// push service is contacted.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	private XGPushManager() {
	}

	public static void registerPush(Context context) {
	}

	/** Registers under the account name and reports success (a token of the stand-in's own, flag 0). */
	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		if (callback != null) {
			callback.onSuccess("stand-in-token-" + account, 0);
		}
	}
}
