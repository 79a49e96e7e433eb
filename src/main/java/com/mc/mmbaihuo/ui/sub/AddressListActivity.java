/*
 * Shows the user's addresses in a pull-to-refresh list loaded from address/list. Adapter callbacks
 * set an address as default or delete it, and each call's reply carries the current default id.
 * mList is owned here but shared by reference with AddressAdapter, so every change ends with
 * notifyDataSetChanged. When the screen is opened with is_choose=1, tapping a row serialises that
 * address with Gson into CacheHelper's trans string and returns RESULT_OK. New addresses are made
 * in AddressCreateActivity; its reply comes back through the same trans string and is appended
 * locally without a reload.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.AddressAdapter;
import com.mc.mmbaihuo.domain.UserAddress;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.AdapterActionListener;
import com.mc.mmbaihuo.widget.CacheHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {

	private static final int SELECT_FINISH = 1001;
	
	PullToRefreshListView listView;
	TextView btnCreate;
	
	List<UserAddress> mList = new ArrayList<UserAddress>();
	AddressAdapter adapter;

	AdapterActionListener listener;//listview点击handle
	
	Context mContext;
	/**
	 * Aid of the default address as last reported by the server; the adapter uses it to mark that
	 * row.
	 */
	int default_id = 0;
	/**
	 * 1 means the screen was opened to pick an address; any other value makes row taps do nothing.
	 */
	int is_choose = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list);
		initView();
		initData();
	}
	
	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);
		
		is_choose = this.getIntent().getIntExtra("is_choose", 0);
		btnCreate = (TextView)findViewById(R.id.btn_create);
		listView = (PullToRefreshListView)findViewById(R.id.listView);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				initData();
			}
		});

		listener = new AdapterActionListener() {
			@Override
			public void doAction(int type,int position) {
				// Type 1 means set as default; any other type is treated as a delete.
				if (type==1) {
					doDefault(position);
				}else {
					doDelete(position);
				}
			}
		};
		
		adapter = new AddressAdapter(mContext, listener, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int p, long arg3) {
				if (is_choose == 1) {
					// The click position counts the pull-to-refresh header row, so the first
					// address arrives as p=1 and maps to mList.get(0).
					String jsonStr = new GsonBuilder().create().toJson(mList.get(p-1));
					// The chosen address is handed back as JSON through the shared trans string,
					// not through the result Intent.
					CacheHelper.getInstance().setTransString(jsonStr);
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
		
		btnCreate.setOnTouchListener(Utils.TouchDark);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(mContext, AddressCreateActivity.class), SELECT_FINISH);
			}
		});
		
	}

	private void initData() { 
		
		RequestParams params = new RequestParams();
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=address/list", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// The list is cleared and refilled in place because the adapter holds this
					// same List reference.
					mList.clear();
					mList.addAll(Utils.readJson2EntityList(obj.getString("list"), new UserAddress()));
					// Every reply read here uses the key "dafault_id"; if it is missing, a
					// JSONException skips updateUi after the list has already been refilled.
					default_id = obj.getInt("dafault_id");
					updateUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs on success and on failure, so the refresh indicator always stops and the
				// pull gesture can be used again.
				listView.onRefreshComplete();
			}

			@Override
			public void onFailure(String error) {
				super.onFailure(error);
				listView.onRefreshComplete();
			}
		});
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request code or result. When nothing was stored, the trans string is empty
		// and nothing is added.
		String trans = CacheHelper.getInstance().getTransString();
		if (!trans.equals("")) {
			try {
				JSONObject obj = new JSONObject(trans);
				UserAddress address = (UserAddress) Utils.readJson2Entity(obj.getString("address"), new UserAddress());
				int dafault_id = obj.getInt("dafault_id");
				
				// Appended at the end without asking the server again; which row is default comes
				// from the reply's dafault_id.
				mList.add(address);
				adapter.setDefault_id(dafault_id);
				adapter.notifyDataSetChanged();
				// Cleared after use, so a later return to this screen does not add the same
				// address twice.
				CacheHelper.getInstance().setTransString("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateUi() {
		adapter.setDefault_id(default_id);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置为默认
	 * @param position
	 */
	private void doDefault(final int position) {
		RequestParams params = new RequestParams();
		// The server identifies the address by its aid, not by its list position.
		params.put("aid", String.valueOf(mList.get(position).getAid()));
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=address/setDefault", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					default_id = obj.getInt("dafault_id");
					updateUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 删除
	 * @param position
	 */
	private void doDelete(final int position) {
		// The object is captured before the request, so the callback removes that exact address
		// even if positions change before the reply arrives.
		final UserAddress address = mList.get(position);
		RequestParams params = new RequestParams();
		params.put("aid", String.valueOf(mList.get(position).getAid()));
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=address/delete", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					default_id = obj.getInt("dafault_id");
					// Removed only after the server answers; if the reply lacks a default id, the
					// exception leaves the address in the list.
					mList.remove(address);
					updateUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
