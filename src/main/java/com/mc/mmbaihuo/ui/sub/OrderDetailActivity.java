/*
 * Shows one order, identified by the oid intent extra, with its products, prices, delivery address
 * and status. initView wires the views and the pull-to-refresh listener, then initData requests
 * the order detail. Its success callback parses the "order" and "address" objects into the order
 * and address fields and calls updateUi to fill the views. Each load, whether started at creation
 * or by a pull, ends by calling onRefreshComplete, whether it succeeds, fails or hits a JSON
 * error.
 */
package com.mc.mmbaihuo.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.OrderProductInfoAdapter;
import com.mc.mmbaihuo.domain.Order;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserAddress;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.ui.ProductDetailActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

	Context mContext;
	ExpandableHeightListView listView;
	OrderProductInfoAdapter adapter;
	/**
	 * Shared with the adapter and the item click handler: updateUi refills this same list in
	 * place, so list positions map directly to entries for the product detail intent.
	 */
	List<Product> mList = new ArrayList<Product>();
	PullToRefreshScrollView scrollWrap;
	Order order;
	UserAddress address = new UserAddress();
	/**
	 * Taken from the "oid" extra; 0 when the extra is absent, and sent as a string parameter.
	 */
	int oid;

	TextView tvMailPrice;
	TextView tvPrice;
	TextView tvPriceProduct;
	TextView tvAddress;
	TextView tvPerson;
	TextView tvTelphone;
	TextView tvOrderNo;
	TextView tvOrderDate;
	TextView tvOrderStatus;

	/**
	 * Indexed directly by the order status, so only statuses 0 to 3 have a label; for example,
	 * status 2 shows 已发货.
	 */
	String[] payStr = new String[] { "支付", "已支付，待发货", "已发货", "交易成功" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		initView();
		initData();

	}

	private void initView() {
		mContext = this;
		oid = getIntent().getIntExtra("oid", 0);
		listView = (ExpandableHeightListView) findViewById(R.id.listView);
		listView.setExpanded(true);
		adapter = new OrderProductInfoAdapter(mContext, mList);
		listView.setAdapter(adapter);
		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		scrollWrap
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						initData();

					}
				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(new Intent(mContext, ProductDetailActivity.class)
						.putExtra("pid", mList.get(position).getPid()));

			}
		});
		tvMailPrice = (TextView) findViewById(R.id.tv_mail_price);
		tvPrice = (TextView) findViewById(R.id.tv_price_total);
		tvPriceProduct = (TextView) findViewById(R.id.tv_price_product);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvPerson = (TextView) findViewById(R.id.tv_person);
		tvTelphone = (TextView) findViewById(R.id.tv_telphone);
		tvOrderNo = (TextView) findViewById(R.id.tv_order_no);
		tvOrderDate = (TextView) findViewById(R.id.tv_order_date);
		tvOrderStatus = (TextView) findViewById(R.id.tv_order_status);
	}

	private void updateUi() {
		tvOrderNo.setText(order.getOid() + "");
		tvOrderDate.setText(Utils.transTimeOrder(order.getCreated_time()));
		// order must be set before this runs, which holds because updateUi is only called from the
		// load callback after parsing.
		tvOrderStatus.setText(payStr[order.getStatus()]);
		Log.e("MH", "0");
		mList.clear();
		mList.addAll(order.getProduct_list());
		adapter.notifyDataSetChanged();
		if(order.getMail_price()==0)
			tvMailPrice.setText("包邮");
		else
		tvMailPrice.setText("￥"
				+ order.getMail_price());
		tvPriceProduct.setText("￥"+
		order.getProduct_price());
		// The total is the product price plus the mail price, so 20 and 5 show as ￥25; with a mail
		// price of 0 the mail line shows 包邮 and the total equals the product price.
		tvPrice.setText("￥"+
				(order.getProduct_price() + order.getMail_price()));
		tvAddress.setText(address.getCity_name() + " " + address.getArea() + " "
				+ address.getDetailed());
		tvPerson.setText(address.getReceiver_name());
		tvTelphone.setText(address.getReceiver_tel());
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("oid", oid + "");
		HttpRequest.objAction(mContext, params,
				"https://shop.example/index.php?r=order/detail",
				null,
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {
						try {
							order = (Order) Utils.readJson2Entity(
									obj.getString("order"), new Order());
							// The address is parsed before updateUi runs because updateUi reads
							// both fields.
							address = (UserAddress) Utils.readJson2Entity(
									obj.getString("address"),
									new UserAddress());
							updateUi();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Placed outside the try so the pull indicator is cleared even when a JSON
						// key is missing.
						scrollWrap.onRefreshComplete();
					}

					@Override
					public void onFailure(String error) {
						scrollWrap.onRefreshComplete();
					}
				});
	}
}
