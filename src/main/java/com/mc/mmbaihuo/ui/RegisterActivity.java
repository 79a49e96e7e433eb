/*
 * Registers a new account from a phone number, password, SMS code and selected school. The send
 * button makes a six-digit code on the device and posts it with the phone number to the SMS
 * endpoint; on return code 1000 it starts a 100-second countdown that blocks resending.
 * Registration is sent only once the typed code equals that stored code. School, area and city
 * come from the cached login info at start and from SelectProvinceActivity's result later. A
 * successful register reply stores the uid, token and phone in CacheHelper, registers the device
 * for push under the uid, shows a toast and closes the screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpAPI;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.sub.SelectProvinceActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @todo 用户注册
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	EditText phoneEdit;
	EditText pwdEdit;
	EditText verifyEdit;
	Button btnRegister;
	Button btnBack;
	Button btnSend;// 获取验证码按钮
	ProgressDialog pd;
	TextView tvSchool;
	/**
	 * Shown while the code request is in flight; pd covers the register request instead.
	 */
	ProgressDialog progressDialog;

	int area_id;
	String area_name;

	/**
	 * Last code generated by doVerify; it stays empty until one is sent, and the register click
	 * compares the typed code against it.
	 */
	String verify_code = "";

	Context mContext;

	/**
	 * Cached login info, or a fresh UserInfo if none is cached; it supplies the initial school
	 * fields and receives the new uid.
	 */
	UserInfo loginInfo;

	/**
	 * Replaced each time a countdown starts and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	int seconds = 0;// 时间计数器

	int school_id = 0;
	String school_name;

	int city_id = 0;

	private static final int SELECT_FINISH = 1001;// 选择学校

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		initSchool();

	}

	private void initView() {

		mContext = this;
		// CacheHelper is initialised here, before getInstance is used on the next line and in the
		// register callback.
		CacheHelper.init(mContext);
		loginInfo = CacheHelper.getInstance().getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new UserInfo();
		}

		progressDialog = new ProgressDialog(mContext,
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage(getString(R.string.verify_code_getting));

		phoneEdit = (EditText) findViewById(R.id.phone);
		pwdEdit = (EditText) findViewById(R.id.password);

		verifyEdit = (EditText) findViewById(R.id.verify_code);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnSend = (Button) findViewById(R.id.btn_code_send);
		tvSchool = (TextView) findViewById(R.id.tv_school);

		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.register_on));

		btnSend.setOnTouchListener(Utils.TouchDark);
		btnSend.setOnClickListener(this);

		tvSchool.setOnTouchListener(Utils.TouchDark);
		tvSchool.setOnClickListener(this);

		btnRegister.setOnTouchListener(Utils.TouchDark);
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				final String phoneNum = phoneEdit.getText().toString();
				final String pwdNum = pwdEdit.getText().toString();
				String verifyNum = verifyEdit.getText().toString();

				// The checks run in this order and stop at the first failure, each with its own
				// toast. A blank code fails before the mismatch check, so an unsent (empty)
				// verify_code never matches.
				if (!Utils.isMobileNO(phoneNum)) {
					Utils.showToast(mContext, R.string.telphone_not_match);
				} else if (pwdNum.equals("")) {
					Utils.showToast(mContext, R.string.password_not_empty);
				} else if (verifyNum.equals("")) {
					Utils.showToast(mContext, R.string.verify_empty);
				} else if (!verifyNum.equals(verify_code)) {
					Utils.showToast(mContext, R.string.verify_wrong);
				} else {

					pd.show();

					RequestParams params = new RequestParams();
					params.put("telphone", phoneNum);
					params.put("password", pwdNum);
					params.put("code", verifyNum);
					params.put("device", String.valueOf(1));
					params.put("school_id", String.valueOf(school_id));
					params.put("school_name", school_name);
					params.put("area_id", String.valueOf(area_id));
					params.put("area_name", area_name);
					params.put("city_id", String.valueOf(city_id));

					HttpRequest
							.register(mContext, params,
									new AbstractHttpRequestCallBack<JSONObject>(
											mContext) {

										@Override
										public void onSuccess(JSONObject obj) {

											try {
												// On 1000, only the uid from user_info is copied
												// into the cached login info, keeping its other
												// fields, before the token and phone are stored.
												if (obj.getInt("return_code") == 1000) {
													UserInfo userInfo = (UserInfo) Utils
															.readJson2Entity(
																	obj.getString("user_info"),
																	new UserInfo());

													loginInfo.setUid(userInfo
															.getUid());
													CacheHelper.getInstance()
															.setLoginInfo(
																	loginInfo);
													CacheHelper
															.getInstance()
															.setToken(
																	obj.getString("token"));
													CacheHelper
															.getInstance()
															.setTelphone(
																	phoneNum);

													// Push registration uses the account "u_" plus the
													// uid; its result is only logged and does not affect
													// the flow.
													XGPushManager
															.registerPush(
																	mContext.getApplicationContext(),
																	"u_"
																			+ String.valueOf(loginInfo
																					.getUid()),
																	new XGIOperateCallback() {

																		@Override
																		public void onSuccess(
																				Object data,
																				int flag) {
																			Log.e("MH",
																					"success="
																							+ flag);
																		}

																		@Override
																		public void onFail(
																				Object data,
																				int errCode,
																				String msg) {
																			Log.e("MH",
																					"failure="
																							+ msg);
																		}
																	});

													pd.dismiss();

													pageDirect();

													// A new Message has what 0, which is the case
													// myHandler turns into the success toast.
													Message message = new Message();
													myHandler
															.sendMessage(message);

													finish();
												} else {
													pd.dismiss();
													Utils.showToast(
															mContext,
															obj.getString("return_info"));

												}
											} catch (JSONException e) {
												e.printStackTrace();
												// A reply missing an expected key is handled like a
												// request failure, which also dismisses pd.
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

		});
	}

	/**
	 * Posts the success toast through the main-thread queue; only what 0 is handled.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				Utils.showToast(mContext, R.string.register_success);
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Pre-fills the school fields from the cached login info; with nothing cached they hold the
	 * fresh UserInfo's values.
	 */
	private void initSchool() {

		school_id = loginInfo.getSchool_id();
		school_name = loginInfo.getSchool_name();

		area_id = loginInfo.getArea_id();
		area_name = loginInfo.getArea_name();

		city_id = loginInfo.getCity_id();

		tvSchool.setText(school_name);
	}

	private void doVerify() {

		// A new code replaces verify_code before sending, so any earlier code stops matching even
		// if this request fails.
		verify_code = getVerifyCode();

		RequestParams params = new RequestParams();
		params.put("telphone", phoneEdit.getText().toString());
		params.put("code", verify_code);

		progressDialog.show();
		HttpAPI.getAsyncHttpClient(mContext).post(
				"https://shop.example/msgSend/send.php",
				params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						Log.e("danshen", "onFailure" + "=" + content);
						// A null content is treated as a connection error; other failures only
						// close the dialog.
						if (content == null) {
							Utils.showToast(mContext, R.string.connect_error);
						}
						progressDialog.cancel();
					}

					@Override
					public void onSuccess(int statusCode, String content) {

						SimpleReturn obj = (SimpleReturn) Utils.readJson2Entity(content,
								new SimpleReturn());
						if (obj == null) {// 返回内容无法解析，按请求失败处理
							onFailure(null, null);
							return;
						}

						// Only a 1000 reply starts the countdown and disables the button; the
						// server message is shown either way.
						if (obj.getReturn_code() == 1000) {

							doSendTimer();
							btnSend.setClickable(false);
						}

						Utils.showToast(mContext, obj.getReturn_info());
						progressDialog.cancel();

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled picker, leave the current school
		// untouched.
		switch (resultCode) {

		case (RESULT_OK): {
			switch (requestCode) {
			case SELECT_FINISH:
				tvSchool.setText(data.getStringExtra("school_name"));

				school_id = data.getIntExtra("school_id", 0);
				school_name = data.getStringExtra("school_name");

				area_id = data.getIntExtra("area_id", 0);
				area_name = data.getStringExtra("area_name");

				city_id = data.getIntExtra("city_id", 0);

				break;
			default:
				break;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Runs one countdown tick on the main thread. Starting from 100, the label shows 100, 99 … 1
	 * seconds; the tick that finds 0 restores the label and makes the button clickable. The timer
	 * keeps firing after that, and each later tick repeats that restore.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1: {

				if (seconds == 0) {
					btnSend.setClickable(true);
					btnSend.setText("获取验证码");
				} else {
					btnSend.setText(seconds + "秒");
					seconds--;
				}
			}
			default:
				break;
			}
		}
	};

	/**
	 * Cancels any running timer before starting a new one, so two countdowns never tick together.
	 * The first tick fires immediately and then every 1000 ms, and it goes through mHandler
	 * because the timer thread must not touch views.
	 */
	private void doSendTimer() {
		seconds = 100;
		timer.cancel();
		timer = new Timer();

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		};
		timer.schedule(task, 0, 1000);
	}

	@Override
	public void onClick(View v) {

		Intent intent;

		switch (v.getId()) {

		case (R.id.tv_school): {
			intent = new Intent(mContext, SelectProvinceActivity.class);
			startActivityForResult(intent, SELECT_FINISH);
		}
			break;
		case R.id.btn_code_send:
			// The phone format is checked before any code is generated or sent.
			if (!Utils.isMobileNO(phoneEdit.getText().toString())) {
				Utils.showToast(mContext, "手机号格式不正确");
			} else {
				doVerify();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its thread stops posting ticks after the screen closes.
		timer.cancel();
	}

	/**
	 * @todo 生成验证码的内容
	 */
	private String getVerifyCode() {

		// nextInt(900000) gives 0 to 899999, so the result spans 100000 to 999999 and always has
		// six digits; for example, 42 becomes 100042.
		int codeInt = 100000 + new SecureRandom().nextInt(900000);// 随机生成六位验证码

		return String.valueOf(codeInt);
	}
}
