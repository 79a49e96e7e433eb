/*
 * Shows a paged magazine list with pull-to-refresh, keyed by last_mid: 0 requests the first page
 * and replaces the list, while a nonzero value is the mid of the last loaded item and appends the
 * next page. isLoading blocks overlapping page loads, and isMore stops them after the server
 * returns an empty page. A Timer posts CART_DATA_REFRESH every second to mHandler, which redraws
 * the cart countdown label from CacheHelper on the main thread. Tapping an item opens
 * RecommendActivity for type 1 and ArticleActivity otherwise, passing the mid.
 */
package com.mc.mmbaihuo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.MagazineAdapter;
import com.mc.mmbaihuo.domain.Magazine;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MagazineActivity extends BaseActivity {

	Context mContext;
	PullToRefreshListView cListView;
	View footer;
	TextView tvCartTime;
	MagazineAdapter adapter;
	List<Magazine> mList = new ArrayList<Magazine>();
	RelativeLayout cartWrap;
	
	/**
	 * 0 means "first page"; any other value is the mid of the last item already shown.
	 */
	int last_mid = 0;	
	
	ProgressDialog pd;
	boolean isMore = false;
	boolean isLoading = false;	
	Timer cartTimer = new Timer();
	
	public static final int CART_DATA_REFRESH = 10007;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazine);
		initView();
		initData();
		initCartTimer();
	}

	private void initView(){
		mContext = this;
		footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
		cListView = (PullToRefreshListView)findViewById(R.id.c_listView);
		adapter =  new MagazineAdapter(mContext, mList);
		cListView.setAdapter(adapter);		
		cListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions run one ahead of mList indices, so position-1 maps a tap back to
				// its Magazine.
				if(mList.get(position-1).getType() == 1){
					startActivity(new Intent(mContext, RecommendActivity.class).putExtra("mid", mList.get(position-1).getMid()));
				}else{
					startActivity(new Intent(mContext, ArticleActivity.class).putExtra("mid", mList.get(position-1).getMid()));
				}
			}
		});
		cListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting to 0 makes initData fetch the first page again and, on success,
				// replace the whole list.
				last_mid = 0;
				initData();
			}
		});
		cListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// Pages only after an earlier page was non-empty and no load is running; with 20
				// items loaded, the 20th item's mid becomes last_mid.
				if (isMore && !isLoading && !mList.isEmpty()) {
					last_mid = mList.get(mList.size() -1).getMid();
					initData();
				}
			}});
		
		cartWrap = (RelativeLayout)findViewById(R.id.cart_wrap);
		cartWrap.setOnTouchListener(Utils.TouchDark);
		cartWrap.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext,CartActivity.class));
			}});

		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}	
	
	private void initCartTimer(){
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the update is sent through mHandler
				// to reach the main thread, where the views may be changed.
				Message msg = mHandler.obtainMessage();
				msg.what = CART_DATA_REFRESH;
				mHandler.sendMessage(msg);
			}
		};
		// No initial delay, then one tick every 1000 ms until onDestroy cancels the timer.
		cartTimer.schedule(task, 0, 1000);
		tvCartTime = (TextView)findViewById(R.id.tv_cart_time);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CART_DATA_REFRESH:
				updateCart();
				break;
			}
		}
	};
	
	private void updateCart(){
		String cartTime = CacheHelper.getInstance().getCartTimeRest();
		// The countdown shows only when CacheHelper has a non-empty remaining time and the cart
		// holds at least one item; otherwise the label is hidden.
		if(!cartTime.equals("") && (CacheHelper.getInstance().getCartNum()>0)){
			tvCartTime.setVisibility(View.VISIBLE);
			tvCartTime.setText(cartTime);
		}else{
			tvCartTime.setVisibility(View.GONE);
		}
	}
	
	private void initData() {
		isLoading = true;
		// A first-page load shows the blocking dialog and re-enables paging; later pages show only
		// the footer spinner.
		if (last_mid == 0) {
			pd.show();
			isMore = true;
		} else {
			cListView.getRefreshableView().addFooterView(footer);
		}
		RequestParams params = new RequestParams();
		params.put("last_mid", String.valueOf(last_mid));
		HttpRequest.objActionNoPd(mContext, params, "https://shop.example/index.php?r=magazine/list", new AbstractHttpRequestCallBack<JSONObject>(mContext){
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					if (obj.getInt("return_code") == 1000) {
						List<Magazine> page = Utils.readJson2EntityList(obj.getString("list"), new Magazine());
						// An empty page ends paging and shows no_more; isMore stays false until a
						// pull-to-refresh resets it.
						if (page.size() == 0) {
							isMore = false;
							Utils.showToast(mContext, R.string.no_more);
						}
						isLoading = false;
						// The old list is cleared only once the new first page has arrived, so it
						// stays visible during the refresh.
						if (last_mid == 0) {
							mList.clear();
							pd.dismiss();
							cListView.onRefreshComplete();
						}
						mList.addAll(page);
						adapter.notifyDataSetChanged();
						cListView.getRefreshableView().removeFooterView(footer);
					} else {
						Utils.showToast(mContext, obj.getString("return_info"));
						// Non-1000 codes and parse errors both end in onFailure so that the
						// loading state is reset.
						onFailure(null);
					}
				} catch (Exception e) {
					Utils.showToast(mContext, R.string.connect_error);
					onFailure(null);
				}
			}
			@Override
			public void onFailure(String error) {
				// Only first-page loads opened the dialog and the refresh indicator, so only they
				// close them here.
				if (last_mid == 0) {
					pd.dismiss();
					cListView.onRefreshComplete();
				}
				isLoading = false;
				// ListView.removeFooterView returns false when the footer was never added, so this
				// is harmless on first-page loads.
				cListView.getRefreshableView().removeFooterView(footer);
			}});

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the per-second ticks so no more messages are posted to mHandler after the activity
		// is gone.
		cartTimer.cancel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is reported as unhandled without passing it to the base class.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
