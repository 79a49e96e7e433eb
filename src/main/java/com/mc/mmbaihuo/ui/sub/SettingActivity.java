/*
 * Shows a settings screen with two tappable rows. The feedback row opens FeedbackActivity. The
 * logout button closes this screen with RESULT_OK and an empty Intent, so the logout itself is
 * left to the Activity that started this screen for a result.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;

/**
 * 设置：意见反馈和退出登录（退出由 MyActivity 在收到 RESULT_OK 后完成）
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	Context mContext;
	RelativeLayout feedbackWrap;
	Button btnLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
	}

	private void initView() {
		mContext = this;

		feedbackWrap = (RelativeLayout) findViewById(R.id.feedback_wrap);
		// TouchDark returns false from its touch handler, so the click listener set on the next
		// line still receives the tap.
		feedbackWrap.setOnTouchListener(Utils.TouchDark);
		feedbackWrap.setOnClickListener(this);

		btnLogout = (Button) findViewById(R.id.btn_logout);
		btnLogout.setOnTouchListener(Utils.TouchDark);
		btnLogout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_wrap:
			startActivity(new Intent(mContext, FeedbackActivity.class));
			break;
		case R.id.btn_logout:
			// The empty Intent carries no extras, so the result code alone is the signal.
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			break;
		}
	}
}
