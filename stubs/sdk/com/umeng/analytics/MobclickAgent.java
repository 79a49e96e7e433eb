// Stand-in for the analytics service SDK: page tracking calls are no-ops (nothing is recorded or sent).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
