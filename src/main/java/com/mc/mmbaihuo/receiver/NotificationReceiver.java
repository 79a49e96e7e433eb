/*
 * Handles Tencent push events but acts only when a notification is clicked. It reads type and
 * node_id from the custom JSON, stores them in CacheHelper as the push type and node, and starts
 * WelcomeActivity in a new task. All other push callbacks are empty.
 */
package com.mc.mmbaihuo.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mc.mmbaihuo.ui.WelcomeActivity;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

public class NotificationReceiver extends XGPushBaseReceiver {

	@Override
	public void onDeleteTagResult(Context arg0, int arg1, String arg2) {

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult click) {
		String type = "";
		String node_id = "";
		boolean hasRedirect = false;
		// Missing or malformed custom content leaves both strings empty and hasRedirect false, so
		// the app still opens without storing any push values.
		try {
			JSONObject json = new JSONObject(click.getCustomContent());
			if (json.has("type")) {
				type = json.getString("type");
				hasRedirect = true;
			}
			if (json.has("node_id")) {
				node_id = json.getString("node_id");
				hasRedirect = true;
			}
		} catch (Exception e) {

		}
		Intent intent = new Intent(context, WelcomeActivity.class);
		if (hasRedirect) {
			CacheHelper.init(context);
			if (!TextUtils.isEmpty(type)) {
				// Integer.valueOf throws NumberFormatException on a non-numeric value; it is not
				// caught here, so in that case the activity is not started.
				CacheHelper.getInstance().setPushType(Integer.valueOf(type));
			}
			if (!TextUtils.isEmpty(node_id)) {
				CacheHelper.getInstance().setPushNode(Integer.valueOf(node_id));
			}
		}
		// A receiver's context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onNotifactionShowedResult(Context arg0,
			XGPushShowedResult result) {

	}

	@Override
	public void onRegisterResult(Context arg0, int arg1,
			XGPushRegisterResult arg2) {

	}

	@Override
	public void onSetTagResult(Context arg0, int arg1, String arg2) {

	}

	@Override
	public void onTextMessage(Context arg0, XGPushTextMessage arg1) {

	}

	@Override
	public void onUnregisterResult(Context arg0, int arg1) {

	}

}
