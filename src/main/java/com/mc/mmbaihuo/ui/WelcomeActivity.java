/*
 * Offers three ways into the app: the school area opens EnterActivity, the work area stores a
 * UserInfo with area_id 0, registers for push and opens MainActivity, and the login button opens
 * LoginActivity. onCreate first checks CacheHelper's exit flag; when it is set, no layout is
 * built, and onResume clears the flag and finishes. Otherwise, every resume with stored login info
 * starts SplashActivity.
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.EnterActivity;
import com.mc.mmbaihuo.ui.sub.SplashActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGPushManager;

/**
 * @category 加载地区，根据不同的地区进入不同的产品展示视图
 * */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
	/**上下文对象*/
	Context mContext;

	RelativeLayout schoolWrap;
	RelativeLayout workWrap;
	/**快速登录按钮*/
	TextView btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext=this;
		// CacheHelper must be initialised here, before the getInstance calls in this method and in
		// onResume.
		CacheHelper.init(mContext);

		// When the exit flag is set the layout and listeners are skipped, because onResume will
		// finish the activity straight away.
		if(!CacheHelper.getInstance().getIsExit()){
			initScreen();
			setContentView(R.layout.activity_welcome);
			initView();
		}
	}
	
	protected void onResume() {
		super.onResume();

		if (CacheHelper.getInstance().getIsExit()) {
			// Clearing the flag lets the next launch show this screen normally instead of closing
			// again.
			CacheHelper.getInstance().setIsExit(false);
			finish();
		} else {
		// This runs on every resume, including a return from another screen, so any stored login
		// info sends the user on to SplashActivity again.
		if (CacheHelper.getInstance().getLoginInfo() != null) {
				/*判断是否是有效的登录*/
			Intent i = new Intent(mContext, SplashActivity.class);
				startActivity(i);
			}
		}
	}

	private void initScreen() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Screen size is kept in static Utils fields, where other code can read it without a
		// Context.
		Utils.SCREENHEIGHT = displaymetrics.heightPixels;
		Utils.SCREENWIDTH = displaymetrics.widthPixels;

	}

	private void initView() {
		schoolWrap = (RelativeLayout) findViewById(R.id.school_wrap);
		schoolWrap.setOnTouchListener(Utils.TouchDark);
		schoolWrap.setOnClickListener(this);

		workWrap = (RelativeLayout) findViewById(R.id.work_wrap);
		workWrap.setOnTouchListener(Utils.TouchDark);
		workWrap.setOnClickListener(this);

		btnLogin = (TextView) findViewById(R.id.btn_login);
		btnLogin.setOnTouchListener(Utils.TouchDark);
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.school_wrap:
			Intent t = new Intent(mContext, EnterActivity.class);
			startActivity(t);
			break;
		case R.id.work_wrap:
			UserInfo loginInfo = new UserInfo();
			// The work choice needs no sign-in: it stores a UserInfo whose area_id is 0 as the
			// login info before MainActivity starts.
			loginInfo.setArea_id(0);
			CacheHelper.getInstance().setLoginInfo(loginInfo);

		    //信鸽推送
			XGPushManager.registerPush(this);
			
			Intent i = new Intent(mContext, MainActivity.class);
			startActivity(i);
			break;
		case R.id.btn_login:
			startActivity(new Intent(mContext, LoginActivity.class));
			break;
		default:
			break;
		}
	}
}
