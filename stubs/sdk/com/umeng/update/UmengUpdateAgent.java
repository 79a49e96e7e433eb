// Stand-in for the update service SDK: every check reports no update, so nothing is shown.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private UmengUpdateAgent() {
	}

	/** Checks for an update and finds none (no dialog). */
	public static void update(Context context) {
	}

	/** Checks for an update quietly and finds none. */
	public static void silentUpdate(Context context) {
	}
}
