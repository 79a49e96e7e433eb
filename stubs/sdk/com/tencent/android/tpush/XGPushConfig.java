// Stand-in for the push service SDK (not rebuilt): its configuration (debug logging is a no-op).
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	private XGPushConfig() {
	}

	public static void enableDebug(Context context, boolean debug) {
	}
}
