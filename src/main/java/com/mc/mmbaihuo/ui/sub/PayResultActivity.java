/*
 * Shows only the static activity_pay_result layout. It reads no extras and adds no behaviour
 * beyond BaseActivity.
 */
package com.mc.mmbaihuo.ui.sub;

import android.os.Bundle;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.ui.BaseActivity;

/**
 * 支付成功页
 */
public class PayResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_result);
	}
}
