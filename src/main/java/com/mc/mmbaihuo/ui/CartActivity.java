/*
 * Shows the cart stored in CacheHelper, lets the user change quantities or remove lines, and turns
 * the cart into an order. Each CartActionListener change edits mList, writes it back to the cache,
 * recounts via cartRefresh and recomputes totalPrice in updatePrice. The order button, after
 * checkLogin, posts the lines as semicolon-joined fields, then opens PayActivity with the returned
 * order id. A RESULT_OK return empties the cached cart and moves on to the result screen.
 * Pull-down refresh only rereads the cache and sends no request.
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.CartAdapter;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.sub.PayActivity;
import com.mc.mmbaihuo.ui.sub.PayResultActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.CartActionListener;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {
	// 支付回传
	private static final int PAY_FINISH = 1001;
	
	// controls
	LinearLayout noWrap; // 无数据
	PullToRefreshScrollView scrollWrap;
	ExpandableHeightListView listView;
	TextView tvPrice;
	TextView btnOrder;
	LinearLayout bottomWrap;
	View priceLine;
	CartActionListener actionListener;
	// dataSource
	CartAdapter adapter;
	/**
	 * Shared with the adapter and copied into the cache after every edit; listener positions and
	 * item clicks index it directly.
	 */
	List<Product> mList = new ArrayList<Product>();
	/**
	 * Sum of price times count over mList, kept current by updatePrice and sent as product_price.
	 */
	float totalPrice;
	UserInfo loginInfo;

	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		// The cache is initialised here before the listener and initData call
		// CacheHelper.getInstance().
		CacheHelper.init(mContext);
		loginInfo = CacheHelper.getInstance().getLoginInfo();
		actionListener = new CartActionListener() {
			@Override
			public void delete(int position) {
				// The cached list is overwritten with mList, so this also removes the product from
				// the stored cart.
				mList.remove(position);
				// 更新缓存
				CacheHelper.getInstance().setCartList(mList);
				// 同步购物车数量
				cartRefresh();
				updateUi();
				updatePrice();
			}

			@Override
			public void increase(int position) {
				mList.get(position).setCount(mList.get(position).getCount() + 1);
				CacheHelper.getInstance().setCartList(mList);
				cartRefresh();
				adapter.notifyDataSetChanged();
				updatePrice();
			}

			@Override
			public void decrease(int position) {
				// A quantity never drops below 1; removing a line needs delete.
				if (mList.get(position).getCount() == 1) {
					Utils.showToast(mContext, R.string.at_least_one);
				} else {
					mList.get(position).setCount(
							mList.get(position).getCount() - 1);
					CacheHelper.getInstance().setCartList(mList);
					cartRefresh();
					adapter.notifyDataSetChanged();
					updatePrice();
				}
			}
		};
		tvPrice = (TextView) findViewById(R.id.tv_price);
		btnOrder = (TextView) findViewById(R.id.btn_order);
		bottomWrap = (LinearLayout) findViewById(R.id.bottom_wrap);
		noWrap = (LinearLayout) findViewById(R.id.no_wrap);
		priceLine = findViewById(R.id.price_line);
		listView = (ExpandableHeightListView) this
				.findViewById(R.id.listView);
		listView.setExpanded(true);
		// enableDelete
		adapter = new CartAdapter(mContext, mList, actionListener);
		listView.setAdapter(adapter);

		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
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
		btnOrder.setOnTouchListener(Utils.TouchDark);
		btnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLogin(0, ""))
				{
					// 创建订单
					goOrder();
				}

			}
		});
	}

	private void initData() {
		List<Product> cart = CacheHelper.getInstance().getCartList();
		// 用于刷新滚动条
		scrollWrap.onRefreshComplete();
		mList.clear();
		mList.addAll(cart);
		adapter.notifyDataSetChanged();
		updateUi();
		updatePrice();
	}

	private void updateUi() {
		adapter.notifyDataSetChanged();
		// An empty cart hides the bottom bar, price and divider and shows the empty view instead.
		if (mList.size() > 0) {
			bottomWrap.setVisibility(View.VISIBLE);
			tvPrice.setVisibility(View.VISIBLE);
			noWrap.setVisibility(View.GONE);
			priceLine.setVisibility(View.VISIBLE);
		} else {
			bottomWrap.setVisibility(View.GONE);
			tvPrice.setVisibility(View.GONE);
			noWrap.setVisibility(View.VISIBLE);
			priceLine.setVisibility(View.GONE);
		}

	}

	private void goOrder() {
		if (mList.size() != 0) {
			// 获得综合参数
			String pids = "";
			String counts = "";
			String prices = "";
			String titles = "";
			String attr1s = "";
			String attr2s = "";
			// Each field is joined in the same product order, so the n-th entry of every string
			// belongs to the same line. For example, pids 4 and 9 with counts 1 and 2 give "4;9"
			// and "1;2".
			for (int i = 0; i < mList.size(); i++) {
				pids += mList.get(i).getPid() + ";";
				counts += mList.get(i).getCount() + ";";
				prices += mList.get(i).getPrice() + ";";
				titles += mList.get(i).getTitle() + ";";
				attr1s += mList.get(i).getAttr1_value() + ";";
				attr2s += mList.get(i).getAttr2_value() + ";";
			}
			// 去掉最后一个;
			pids = pids.substring(0, pids.length() - 1);
			counts = counts.substring(0, counts.length() - 1);
			prices = prices.substring(0, prices.length() - 1);
			titles = titles.substring(0, titles.length() - 1);
			attr1s = attr1s.substring(0, attr1s.length() - 1);
			attr2s = attr2s.substring(0, attr2s.length() - 1);
			// 提交创建订单
			RequestParams params = new RequestParams();
			params.put("pids", pids);
			params.put("counts", counts);
			params.put("titles", titles);
			params.put("prices", prices);
			params.put("attr1s", attr1s);
			params.put("attr2s", attr2s);
			// totalPrice was last set by updatePrice, so it matches the lines being sent.
			params.put("product_price", String.valueOf(totalPrice));
			HttpRequest.objAction(mContext, params, "https://api.example/index.php?r=order/create",
					null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
						@Override
						public void onSuccess(JSONObject obj) {
							try {
								// On success the server's oid and the same total go to
								// PayActivity; any other code shows return_info.
								if (obj.getInt("return_code") == 1000) {
									// 创建订单成功,支付
									startActivityForResult(
											new Intent(mContext,
													PayActivity.class)
													.putExtra("oid",
															obj.getInt("oid"))
													.putExtra("product_price",
															totalPrice),
											PAY_FINISH);

								} else {
									Utils.showToast(mContext,
											obj.getString("return_info"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

		} else {
			Utils.showToast(mContext, R.string.no_order_product);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from PayActivity clears the cart; any other result leaves it as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PAY_FINISH:
				// 清空本地数据
				CacheHelper.getInstance().setCartList(new ArrayList<Product>());
				startActivity(new Intent(mContext, PayResultActivity.class));
				// 同步购物车数量
				cartRefresh();
				finish();
				break;
			}

		}

	}

	private void updatePrice() {
		totalPrice = 0;
		for (int i = 0; i < mList.size(); i++) {
			// For example, 9.9 × 2 plus 5.0 × 1 gives 24.8, shown with the "元" suffix.
			totalPrice += mList.get(i).getPrice() * mList.get(i).getCount();
		}
		tvPrice.setText(totalPrice + "元");
	}
}
