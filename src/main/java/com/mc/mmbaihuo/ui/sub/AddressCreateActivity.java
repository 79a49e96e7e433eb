/*
 * Collects a new delivery address (a city picked on another screen, plus area, detail, receiver
 * name and phone) and posts it to the address/create endpoint. Tapping the city row opens
 * SelectProvinceActivity for a result. onActivityResult then fills tvCity and the city and
 * province ids, and doSave needs those ids before it will post. On success the server's JSON reply
 * is stored as CacheHelper's trans string and the activity finishes with RESULT_OK.
 * AddressListActivity reads and clears that string when this screen closes.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;

public class AddressCreateActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request code for the city picker; onActivityResult only acts on results tagged with it.
	 */
	private static final int SELECT_FINISH = 1001;
	
	TextView btnSave;
	RelativeLayout cityWrap;
	
	EditText etArea,etDetailed,etName,etTel;
	TextView tvCity;
	/**
	 * Stays 0 until the picker returns a non-zero city_id, and doSave will not post while it is 0.
	 */
	int city_id = 0;
	int province_id = 0;
	
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_create);
		initView();
	}
	
	private void initView() {
		mContext = this;
		// Initialised here, before the success callback later calls CacheHelper.getInstance().
		CacheHelper.init(mContext);
		
		etArea = (EditText)findViewById(R.id.et_area);
		etDetailed = (EditText)findViewById(R.id.et_detailed);
		etName = (EditText)findViewById(R.id.et_receiver_name);
		etTel = (EditText)findViewById(R.id.et_receiver_telphone);
		tvCity = (TextView)findViewById(R.id.tv_city);
		
		btnSave = (TextView)findViewById(R.id.btn_save);
		btnSave.setOnTouchListener(Utils.TouchDark);
		btnSave.setOnClickListener(this);
		
		cityWrap = (RelativeLayout)findViewById(R.id.city_wrap);
		cityWrap.setOnTouchListener(Utils.TouchDark);
		cityWrap.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_save:
			doSave();
			break;
		case R.id.city_wrap:
			// The picked names and ids come back in onActivityResult under SELECT_FINISH.
			startActivityForResult(new Intent(mContext, SelectProvinceActivity.class).putExtra("city_only", 1), SELECT_FINISH);
			break;
		}
		
	}
	
	private void doSave(){
		String city_name = tvCity.getText().toString();
		String area = etArea.getText().toString();
		String detailed = etDetailed.getText().toString();
		String receiver_name = etName.getText().toString();
		String receiver_tel = etTel.getText().toString();

		// All five fields must be non-empty; equals("") does not trim, so a field holding only
		// spaces passes this check.
		if (city_name.equals("")||detailed.equals("")||area.equals("")||receiver_name.equals("")||receiver_tel.equals("")) {
			Utils.showToast(mContext, "没有填写完整");
		}else {
			// Even with every field filled, a missing city id shows the same toast as an
			// incomplete form.
			if (city_id != 0) {
				RequestParams params = new RequestParams();
				params.put("city_name", tvCity.getText().toString());
				params.put("area", etArea.getText().toString());
				params.put("detailed", etDetailed.getText().toString());
				params.put("receiver_name", etName.getText().toString());
				params.put("receiver_tel", etTel.getText().toString());
				// Ids are sent as decimal strings; for example, a picker result without "pr_id"
				// sends province_id "0".
				params.put("province_id", String.valueOf(province_id));
				params.put("city_id", String.valueOf(city_id));
				
				HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=address/create", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
					
					@Override
					public void onSuccess(JSONObject obj) {
						// The whole reply is passed as a string rather than in the result Intent;
						// the caller parses its "address" and "dafault_id" keys.
						CacheHelper.getInstance().setTransString(obj.toString());
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					
				});
				
			}else {
				Utils.showToast(mContext, "没有填写完整");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_FINISH:
				// The label is the province and city names joined with no separator; both ids fall
				// back to 0 when the extras are absent.
				tvCity.setText(data.getStringExtra("province_name")+data.getStringExtra("city_name"));
				city_id = data.getIntExtra("city_id", 0);
				province_id = data.getIntExtra("pr_id", 0);
				break;
			}
		}
	}

}
