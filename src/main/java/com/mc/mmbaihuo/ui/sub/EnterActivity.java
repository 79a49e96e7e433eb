/*
 * First-run school selection. Tapping the school field opens SelectProvinceActivity for a result,
 * whose extras fill the school, city, area and province fields. Confirming a chosen school saves a
 * UserInfo with school, area and city through CacheHelper, registers for push, then reports a
 * device id and the area id to setting/download. MainActivity opens and this screen finishes
 * whether that report succeeds or fails, so the request never blocks entry.
 */
package com.mc.mmbaihuo.ui.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.ui.MainActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGPushManager;

import java.util.UUID;

public class EnterActivity extends BaseActivity implements View.OnClickListener {

	private static final int SELECT_FINISH = 1001;

	TextView tvSchool;
	Button btnEnter;

	Context mContext;
	
	String school_name = "";
	String city_name = "";
	String area_name = "";
	/**
	 * 0 means no school is picked; the enter button will not continue until the picker returns a
	 * non-zero school_id.
	 */
	int school_id = 0;
	int city_id = 0;
	int pr_id = 0;
	int area_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_now);
		initView();
	}

	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);

		tvSchool = (TextView) findViewById(R.id.tv_school);
		btnEnter = (Button) findViewById(R.id.btn_enter);

		tvSchool.setOnTouchListener(Utils.TouchDark);
		tvSchool.setOnClickListener(this);
		btnEnter.setOnTouchListener(Utils.TouchDark);
		btnEnter.setOnClickListener(this);

	}

	/**
	 * Suppresses the lint check for the themed AlertDialog.Builder constructor and theme constant
	 * used below.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_school:
			startActivityForResult(new Intent(mContext,
					SelectProvinceActivity.class), SELECT_FINISH);
			break;
		case R.id.btn_enter:
			if (school_id == 0) {
				Utils.showToast(mContext, R.string.school_not_select);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
						AlertDialog.THEME_HOLO_LIGHT);
				// The message includes school_name. Saving happens only from the positive button;
				// cancel just closes the dialog.
				builder.setMessage("您的学校是"+school_name+",确定后就不可以修改了~");
				builder.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UserInfo loginInfo = new UserInfo();
								loginInfo.setSchool_id(school_id);
								loginInfo.setSchool_name(school_name);
								loginInfo.setArea_id(area_id);
								loginInfo.setArea_name(area_name);
								loginInfo.setCity_id(city_id);
								// Only school, area and city id go into the login info; pr_id and
								// city_name stay in this activity.
								CacheHelper.getInstance().setLoginInfo(loginInfo);
								XGPushManager.registerPush(mContext);
								// The login info is saved before this request, so it is kept even
								// if the request fails.
								doDownload(area_id);
							}
						});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
			break;
		}
	}

	private void doDownload(int area_id) {
		String device_id = getDeviceUuid();
		RequestParams params = new RequestParams();
		params.put("device_id", device_id);
		params.put("area_id", String.valueOf(area_id));
		// Both callbacks navigate the same way, so a failed report still takes the user into
		// MainActivity.
		HttpRequest.simpleAction(mContext, params, "https://shop.example/index.php?r=setting/download",
				new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {

					@Override
					public void onSuccess(SimpleReturn obj) {
						startActivity(new Intent(mContext, MainActivity.class));
						finish();
					}

					@Override
					public void onFailure(String error) {
						startActivity(new Intent(mContext, MainActivity.class));
						finish();
					}
				});
	}
	
	private String getDeviceUuid(){
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Prefixing "" turns a null return into the string "null", so the hashCode calls below
		// always have an object to work on.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// The high 64 bits are the Android id hash. The low 64 bits are the device-id hash shifted
		// left 32 bits, OR-ed with the serial hash sign-extended from int. For example, hashes 1
		// and 2 give a low half of 0x0000000100000002. The same inputs always produce the same
		// UUID string.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_FINISH:
				// The label is set straight from the extras; any missing string extra leaves that
				// field null.
				tvSchool.setText(data.getStringExtra("school_name"));

				school_id = data.getIntExtra("school_id", 0);
				school_name = data.getStringExtra("school_name");
				city_id = data.getIntExtra("city_id", 0);
				city_name = data.getStringExtra("city_name");
				area_id = data.getIntExtra("area_id", 0);
				area_name = data.getStringExtra("area_name");
				pr_id = data.getIntExtra("pr_id", 0);

				break;
			}
		}
	}

}
