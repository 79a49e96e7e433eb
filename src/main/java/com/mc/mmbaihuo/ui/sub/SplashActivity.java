/*
 * Holds the launch screen for SPLASH_TIME milliseconds, then opens MainActivity and finishes
 * itself. onCreate first sets up the preference cache and registers for push. It then posts goMain
 * on a main-thread Handler, and onDestroy removes that Runnable so that a splash closed early
 * never starts MainActivity afterwards.
 */
package com.mc.mmbaihuo.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.ui.MainActivity;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGPushManager;

/**
 * 启动页：已有登录记录的用户从欢迎页来到这里，停留片刻后进入主界面
 */
public class SplashActivity extends BaseActivity {

	/** 停留时间（毫秒） */
	private static final int SPLASH_TIME = 1500;

	Context mContext;
	Handler mHandler = new Handler();

	Runnable goMain = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(mContext, MainActivity.class));
			// finish() takes the splash off the back stack, so Back from MainActivity does not
			// return here.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		initView();
	}

	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);

		//信鸽推送
		XGPushManager.registerPush(this);

		mHandler.postDelayed(goMain, SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(goMain);
	}
}
