/*
 * Shows a phone-and-password login form and posts the credentials through HttpRequest.wpLogin. On
 * a return_code of 1000 it stores the parsed UserInfo, the token and the phone number in
 * CacheHelper, registers the account for Tencent XG push, and leaves this screen. CacheHelper is
 * initialised in initView before any login can start, so the success callback can use its
 * singleton. A progress dialog covers the request and is dismissed on each branch of the callback.
 */
package com.mc.mmbaihuo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	Context mContext;
	EditText etTelphone;
	EditText etPassword;
	Button btnLogin;
	TextView btnReg;
	ProgressDialog pd;
	UserInfo loginInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView() {
		mContext = this;
		// Must run before goLogin, whose callback calls CacheHelper.getInstance().
		CacheHelper.init(mContext);
		etTelphone = (EditText) findViewById(R.id.et_telphone);
		etPassword = (EditText) findViewById(R.id.et_password);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnTouchListener(Utils.TouchDark);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goLogin();
			}
		});
		btnReg = (TextView) findViewById(R.id.btn_register);
		btnReg.setOnTouchListener(Utils.TouchDark);
		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, RegisterActivity.class));
				finish();
			}
		});
		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.login_on));
	}

	private void goLogin() {
		final String telphone = etTelphone.getText().toString();
		final String password = etPassword.getText().toString();

		// The phone field is checked first, so when both fields are empty only the phone toast
		// appears, and no request is sent while either is empty.
		if (telphone.equals("")) {
			Utils.showToast(mContext, R.string.telphone_not_empty);
		} else if (password.equals("")) {
			Utils.showToast(mContext, R.string.password_not_empty);
		} else {
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			pd.show();
			RequestParams params = new RequestParams();
			params.put("telphone", telphone);
			params.put("password", password);
			// The device field is sent as the fixed string "1".
			params.put("device", String.valueOf(1));

			HttpRequest.wpLogin(mContext, params, new AbstractHttpRequestCallBack<JSONObject>(mContext){
				@Override
				public void onSuccess(JSONObject obj) {//映射实体对象
					try {
						// Only 1000 counts as success; any other code shows the server's
						// return_info text as a toast.
						if (obj.getInt("return_code") == 1000) {
							
							// user_info arrives as a JSON string and is mapped onto a fresh
							// UserInfo, which the push alias below reads.
							loginInfo = (UserInfo)Utils.readJson2Entity(obj.getString("user_info"), new UserInfo());

							CacheHelper.getInstance().setLoginInfo(loginInfo);
							CacheHelper.getInstance().setToken(obj.getString("token"));
							CacheHelper.getInstance().setTelphone(telphone);

							// 添加xg推送
							XGPushConfig.enableDebug(mContext, true);// 开启Debug
							// The push alias is "u_" followed by the uid, so uid 42 registers as
							// "u_42"; both callbacks only log the outcome.
							XGPushManager.registerPush(getApplicationContext(), "u_"+String.valueOf(loginInfo.getUid()),new XGIOperateCallback() {
                                        @Override public void onSuccess(Object data, int flag) {Log.e("MH", "arg1=" + flag);}
                                        @Override public void onFail(Object data, int errCode, String msg) {Log.e("MH", "failure=" + msg);}
											});
							
							pd.dismiss();
							pageDirect();
							// A new Message has what 0, which is the value myHandler tests, so
							// this queues the login_success toast; the handler runs it after
							// finish() returns.
							Message message = new Message();
							myHandler.sendMessage(message);
							finish();
						} else {
							pd.dismiss();
							Utils.showToast(mContext, obj.getString("return_info"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Malformed JSON falls through to onFailure(null), which dismisses the
						// dialog and hands null to the base class handler.
						onFailure(null);
					}
				}

				@Override
				public void onFailure(String error) {
					pd.dismiss();
					super.onFailure(error);
				}
			});
		}
	}

	/**
	 * Runs on the thread that created the activity and shows the success toast only for messages
	 * whose what is 0.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 登录成功提示
			if (msg.what == 0) {
				Utils.showToast(mContext, R.string.login_success);
			}
			super.handleMessage(msg);
		}
	};

}
