/*
 * Base for the app's screens: it reports each resume and pause to the Umeng analytics agent and
 * offers helpers backed by the CacheHelper store. checkLogin and pageDirect work as a pair.
 * checkLogin stores a page code and parameter before sending the user to login, and pageDirect
 * reads them back, opens the matching screen and resets them. cartRefresh recounts the cached
 * cart.
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.CommentActivity;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {

	private Context mContext;
	private static final int notifiId = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns true when the cached user has a non-zero uid. Otherwise it starts LoginActivity,
	 * stores page and params for pageDirect, and returns false, so callers should act only on
	 * true.
	 */
	protected boolean checkLogin(int page, String params) {
		boolean flag = false;
		CacheHelper.init(mContext);
		UserInfo loginInfo = CacheHelper.getInstance().getLoginInfo();
		if (loginInfo.getUid() == 0) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			flag = true;
		}
		// 设置页面
		if (!flag) {
			CacheHelper.init(mContext);
			CacheHelper.getInstance().setLoginPage(page);
			CacheHelper.getInstance().setLoginParam(params);
		}

		return flag;
	}

	protected void pageDirect() {
		CacheHelper.init(mContext);
		int page = CacheHelper.getInstance().getLoginPage();
		String param = CacheHelper.getInstance().getLoginParam();
		// Only page 2 leads somewhere: it opens the comment screen, and param must hold the
		// numeric mid. Other codes just clear the stored target.
		switch (page) {
		case 2:
			mContext.startActivity(new Intent(mContext, CommentActivity.class)
					.putExtra("mid", Integer.valueOf(param)));
			break;
		}
		CacheHelper.getInstance().setLoginPage(0);
		CacheHelper.getInstance().setLoginParam("");
	}

	protected void cartRefresh() {
		CacheHelper.init(mContext);
		List<Product> mCart = CacheHelper.getInstance().getCartList();
		// Counts quantities, not lines: two products with counts 2 and 3 store 5. An empty cart
		// also resets the cart time fields.
		if (mCart.size() != 0) {
			int count = 0;
			for (int i = 0; i < mCart.size(); i++) {
				count += mCart.get(i).getCount();
			}
			// 记录cart的数量
			CacheHelper.getInstance().setCartNum(count);
		} else {
			CacheHelper.getInstance().setCartTime(0);
			CacheHelper.getInstance().setCartNum(0);
			CacheHelper.getInstance().setCartTimeRest("");
		}
	}

	public void back(View view) {
		finish();
	}
}
