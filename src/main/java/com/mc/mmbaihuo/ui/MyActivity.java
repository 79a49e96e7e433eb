/*
 * The account tab. It shows the avatar and nickname from the cached login info, rows for settings,
 * favourites, cart, orders and a service contact dialog, and a cart count badge. onResume
 * refreshes the user info each time the tab is shown. A one-second Timer posts CART_DATA_REFRESH
 * to mHandler, which shows the cached cart count while a countdown string is present. Rows that
 * need a login call checkLogin(0, "") and open only when it returns true. Settings is opened for a
 * result; an OK result clears the uid and notification count in the cached login info.
 */
package com.mc.mmbaihuo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.SettingActivity;
import com.mc.mmbaihuo.ui.sub.UserInfoEditActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Timer;
import java.util.TimerTask;

public class MyActivity extends BaseActivity implements View.OnClickListener {
	public static final int CART_DATA_REFRESH = 10007;
	/**
	 * Used as the request code when opening SettingActivity, not as a result code.
	 */
	private static final int RESULT_LOGOUT = 2001;
	Context mContext;
	RelativeLayout settingWrap,collectWrap,cartWrap,orderWrap,serviceWrap;
	CircularImageView ivAvatar;
	TextView tvNickname,tvCartTime;
	ImageView ivEdit,ivArrow;
	UserInfo loginInfo;
	ImageLoader imageLoader = ImageLoader.getInstance();
	Timer cartTimer = new Timer();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		initView();
		initCartTimer();
	}
	/**
	 * Refreshing here shows changes made in the edit screen, or a logout, when the user returns to
	 * this tab.
	 */
	protected void onResume() {
		super.onResume();
		updateUi();
	}
	private void initView() {
		mContext = this;
		// Initialised before any getInstance call in this activity.
		CacheHelper.init(mContext);
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		ivAvatar=(CircularImageView)findViewById(R.id.iv_avatar);
		ivAvatar.setOnTouchListener(Utils.TouchDark);
		ivAvatar.setOnClickListener(this);
		
		collectWrap=(RelativeLayout)findViewById(R.id.collect_wrap);
		collectWrap.setOnTouchListener(Utils.TouchDark);
		collectWrap.setOnClickListener(this);
		
		settingWrap=(RelativeLayout)findViewById(R.id.setting_wrap);
		settingWrap.setOnTouchListener(Utils.TouchDark);
		settingWrap.setOnClickListener(this);
		
		cartWrap=(RelativeLayout)findViewById(R.id.cart_wrap);
		cartWrap.setOnTouchListener(Utils.TouchDark);
		cartWrap.setOnClickListener(this);
		
		orderWrap=(RelativeLayout)findViewById(R.id.order_wrap);
		orderWrap.setOnTouchListener(Utils.TouchDark);
		orderWrap.setOnClickListener(this);
		
		serviceWrap=(RelativeLayout)findViewById(R.id.service_wrap);
		serviceWrap.setOnTouchListener(Utils.TouchDark);
		serviceWrap.setOnClickListener(this);
		
		ivEdit=(ImageView)findViewById(R.id.iv_edit);
		ivEdit.setOnTouchListener(Utils.TouchDark);
		ivEdit.setOnClickListener(this);
		tvNickname=(TextView)findViewById(R.id.tv_nickname);
		ivArrow=(ImageView)findViewById(R.id.iv_arrow);
	}
	/**
	 * A uid above 0 counts as logged in: the avatar is loaded from Utils.getAvatarUrl(uid), and
	 * the nickname is shown, or not_nickname if it is null or empty. A uid of 0 or less shows the
	 * default avatar and not_login.
	 */
	private void updateUi(){
		loginInfo = CacheHelper.getInstance().getLoginInfo();
		if(loginInfo.getUid()>0){
			imageLoader.displayImage(Utils.getAvatarUrl(loginInfo.getUid()), ivAvatar, MHApplication.options);
			if(loginInfo.getNickname()!=null&&!loginInfo.getNickname().equals(""))tvNickname.setText(loginInfo.getNickname());
			else tvNickname.setText(getResources().getString(R.string.not_nickname));
		}else{
			ivAvatar.setImageResource(R.drawable.default_avatar);
			tvNickname.setText(getResources().getString(R.string.not_login));
		}
		
	}
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setting_wrap:
			Intent settingIntent = new Intent(mContext,SettingActivity.class);
			startActivityForResult(settingIntent, RESULT_LOGOUT);
			break;
		case R.id.collect_wrap:
			if (checkLogin(0, ""))
				startActivity(new Intent(mContext, CollectActivity.class));
			break;
		case R.id.cart_wrap:
			startActivity(new Intent(mContext, CartActivity.class));
			break;
		case R.id.iv_edit:
			if (checkLogin(0, ""))
				startActivity(new Intent(mContext, UserInfoEditActivity.class));
			break;
		case R.id.iv_avatar:
			if (checkLogin(0, ""))
				startActivity(new Intent(mContext, UserInfoEditActivity.class));
			break;
		case R.id.order_wrap:
			if (checkLogin(0, ""))
				startActivity(new Intent(mContext, OrderListActivity.class));
			break;
		case R.id.service_wrap:
			// The two-argument Builder constructor needs API 11, hence the NewApi suppression on
			// onClick.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
			builder.setMessage("客服服务时间为：周一至周六9:00~19:00");
			builder.setPositiveButton("QQ联系", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							try {
								// Builds a chat deep link with the cached service contact id. If
								// no app handles it, startActivity throws and the catch shows a
								// toast.
								String url = "mqqwpa://im/chat?chat_type=wpa&uin="+ CacheHelper.getInstance().getServiceQq();
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
							} catch (Exception e) {
								Utils.showToast(mContext, "未找到可以打开QQ的应用");
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			builder.show();
			break;
		}
	}
	private void initCartTimer() {
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = CART_DATA_REFRESH;
				mHandler.sendMessage(msg);
			}
		};
		// The first tick is posted at once.
		cartTimer.schedule(task, 0, 1000);
		// Assigned after scheduling; this still precedes the first updateCart, because the handler
		// runs on the main thread only after onCreate returns.
		tvCartTime = (TextView) findViewById(R.id.tv_cart_time);
	}
	
	/**
	 * The badge appears only while a countdown string is stored and the cart count is above 0. For
	 * example, rest "0:42" with count 3 shows "3". When MainActivity.updateCart clears the rest
	 * string, the badge hides and the arrow returns.
	 */
	private void updateCart() {
		if(!CacheHelper.getInstance().getCartTimeRest().equals("")&&CacheHelper.getInstance().getCartNum()>0){
			tvCartTime.setVisibility(View.VISIBLE);
			tvCartTime.setText(CacheHelper.getInstance().getCartNum()+"");
			ivArrow.setVisibility(View.GONE);
		}else {
			tvCartTime.setVisibility(View.GONE);
			ivArrow.setVisibility(View.VISIBLE);
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results act. The logout case writes uid 0 back to the cache, and the following
		// onResume then shows the logged-out state. loginInfo is already set by the onResume that
		// ran before the row could be clicked.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RESULT_LOGOUT:
				loginInfo.setUid(0);
				loginInfo.setNoti_num(0);
				CacheHelper.getInstance().setLoginInfo(loginInfo);
				break;
			}
		}
	}
	/**
	 * Created on the main thread, so updateCart may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CART_DATA_REFRESH:
				updateCart();
				break;
			}
		};
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops further cart ticks once the tab activity is destroyed.
		cartTimer.cancel();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
