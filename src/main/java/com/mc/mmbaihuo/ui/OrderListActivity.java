/*
 * Shows the signed-in user's orders as a paged list that can be pulled from either end. initView
 * wires the list, tapping an order, the pull-to-refresh handler and the progress dialog, and
 * initData fetches one page after the cursor last_oid. A cursor of 0 means a full reload: the
 * dialog is shown, isMore is reset, and the list is cleared when the reply arrives. A footer pull
 * moves the cursor to the last loaded order, so its page is appended.
 */
package com.mc.mmbaihuo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.OrderAdapter;
import com.mc.mmbaihuo.domain.Order;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.sub.OrderDetailActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends BaseActivity {
	Context mContext;
	ExpandableHeightListView listView;
	/**
	 * The adapter holds this same list instance, so it is changed in place and then
	 * notifyDataSetChanged is called, never replaced.
	 */
	List<Order> mList=new ArrayList<Order>();
	OrderAdapter adapter;
	PullToRefreshScrollView scrollWrap;// 下拉刷新
	ProgressDialog pd;
	/**
	 * Paging cursor: 0 requests the first page and replaces the list; any other value is the oid
	 * of the last shown order, and the next page is appended.
	 */
	int last_oid=0;
	boolean isMore=false;
	/**
	 * Set while a request is in flight so a footer pull cannot start a second append for the same
	 * cursor.
	 */
	boolean isLoading=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		initView();
		initData();
	}
	
	private void initView(){
		mContext=this;
		listView=(ExpandableHeightListView) findViewById(R.id.p_listview);
		listView.setExpanded(true);
		adapter=new OrderAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mList directly because the adapter draws rows from that
				// same list.
				startActivity(new Intent(mContext,OrderDetailActivity.class).putExtra("oid",mList.get(position).getOid()));
			}
        });
		//订单列表刷新
		scrollWrap=(PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		// BOTH enables the header pull (reload from the start) and the footer pull (load the next
		// page).
		scrollWrap.setMode(PullToRefreshBase.Mode.BOTH);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(refreshView.isShownHeader()){
					last_oid=0;
					initData();
				}else{
					// The isEmpty check keeps get(size-1) from reading index -1 when nothing has
					// loaded yet.
					if(isMore && !isLoading && !mList.isEmpty()){
						last_oid=mList.get(mList.size()-1).getOid();
						initData();
					}else{
						// No request is made here, so the footer indicator must be completed by
						// hand or it keeps spinning.
						scrollWrap.onRefreshComplete();
						Utils.showToast(mContext, R.string.no_more);
					}
				}
			}
		});
		
		pd=new ProgressDialog(mContext,ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}
	
	private void initData(){
		isLoading=true;
		if(last_oid==0){
			pd.show();
			isMore=true;
		}
		HttpRequest.getOrderList(mContext, last_oid, new AbstractHttpRequestCallBack<List<Order>>(mContext){
			@Override
			public void onSuccess(List<Order> page) {
				// An empty page sets isMore to false, and later footer pulls stop at the check in
				// onRefresh.
				if(page.size()==0){
					isMore=false;
					Utils.showToast(mContext, R.string.no_more);
				}
				isLoading=false;
				// The list is cleared only once the reply arrives, so old orders stay visible
				// while a reload is pending.
				if(last_oid==0){
					mList.clear();
					pd.dismiss();
					scrollWrap.onRefreshComplete();
				}
				mList.addAll(page);
				adapter.notifyDataSetChanged();
				scrollWrap.onRefreshComplete();
			}

			@Override
			public void onFailure(String error) {
				if(last_oid==0){
					pd.dismiss();
					scrollWrap.onRefreshComplete();
				}
				isLoading=false;
				scrollWrap.onRefreshComplete();
			}
		});	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here because a request may still be showing the dialog when the activity is
		// closed.
		pd.dismiss();
	}
	
}
