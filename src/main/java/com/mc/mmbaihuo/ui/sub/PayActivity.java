/*
 * Confirms and pays an existing order. The Intent supplies oid, a product subtotal and is_buy,
 * which chooses between the single passed product and the current cart for the product list. Two
 * independent requests then fill in the mail price with the total, and the default address. They
 * touch separate views, so they may return in either order. Paying needs an address: doPay posts
 * oid, aid and the note, hands the returned pay_info to PayTask on a worker thread, and mHandler
 * judges the result string on the main thread.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.OrderProductInfoAdapter;
import com.mc.mmbaihuo.domain.Order;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserAddress;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单并支付：is_buy=1 时为立即购买的商品，否则为购物车里的商品
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

	private static final int SELECT_ADDRESS = 1001;
	private static final int SDK_PAY_FLAG = 1;

	Context mContext;
	RelativeLayout addressWrap;
	TextView tvReceiver, addressAdd;
	ExpandableHeightListView proListView;
	TextView tvProductPrice, tvMail, tvTotalPrice;
	EditText etLiuyan;
	Button btnPay;

	OrderProductInfoAdapter adapter;
	List<Product> mList = new ArrayList<Product>();

	/**
	 * Stays 0 when the Intent has no oid, and is still sent to the server as it is.
	 */
	int oid = 0;
	/**
	 * Shown only until the order detail arrives; after that the total comes from the server's
	 * figures.
	 */
	float product_price = 0;
	int is_buy = 0;
	/** 收货地址，null 表示还没有 */
	UserAddress address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);

		oid = getIntent().getIntExtra("oid", 0);
		product_price = getIntent().getFloatExtra("product_price", 0);
		is_buy = getIntent().getIntExtra("is_buy", 0);

		if (is_buy == 1) {
			// The product must have been put into the Intent as a Serializable. A missing extra
			// leaves the product list empty.
			Product product = (Product) getIntent().getSerializableExtra("product");
			if (product != null) {
				mList.add(product);
			}
		} else {
			// Takes a snapshot of the cart's items at creation time, so later additions to or
			// removals from the cart do not show here.
			mList.addAll(CacheHelper.getInstance().getCartList());
		}

		addressWrap = (RelativeLayout) findViewById(R.id.address_wrap);
		addressWrap.setOnTouchListener(Utils.TouchDark);
		addressWrap.setOnClickListener(this);
		tvReceiver = (TextView) findViewById(R.id.tv_receiver);
		addressAdd = (TextView) findViewById(R.id.address_add);
		addressAdd.setOnTouchListener(Utils.TouchDark);
		addressAdd.setOnClickListener(this);

		proListView = (ExpandableHeightListView) findViewById(R.id.pro_listView);
		proListView.setExpanded(true);
		adapter = new OrderProductInfoAdapter(mContext, mList);
		proListView.setAdapter(adapter);

		tvProductPrice = (TextView) findViewById(R.id.tv_product_price);
		tvMail = (TextView) findViewById(R.id.txt_mail);
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		// A float joined to a String prints in Java's default form: 12.5f shows as "￥12.5" and 10f
		// as "￥10.0".
		tvProductPrice.setText("￥" + product_price);
		tvTotalPrice.setText("￥" + product_price);

		etLiuyan = (EditText) findViewById(R.id.et_liuyuan);

		btnPay = (Button) findViewById(R.id.btn_pay);
		btnPay.setOnTouchListener(Utils.TouchDark);
		btnPay.setOnClickListener(this);
	}

	/**
	 * 取订单的运费和合计，同时取地址列表，显示默认地址
	 */
	private void initData() {
		RequestParams orderParams = new RequestParams();
		orderParams.put("oid", String.valueOf(oid));
		HttpRequest.objAction(mContext, orderParams, "https://shop.example/index.php?r=order/detail", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					Order order = (Order) Utils.readJson2Entity(obj.getString("order"), new Order());
					// A mail price of exactly 0 shows 包邮; otherwise 6.0 shows as "￥6.0". The total
					// is a float sum, so 12.5 + 6.0 shows as "￥18.5".
					tvMail.setText(order.getMail_price() == 0 ? "包邮" : "￥" + order.getMail_price());
					tvTotalPrice.setText("￥" + (order.getProduct_price() + order.getMail_price()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		RequestParams params = new RequestParams();
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=address/list", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					List<UserAddress> list = Utils.readJson2EntityList(obj.getString("list"), new UserAddress());
					// If dafault_id is missing, getInt throws, updateAddress is skipped, and both
					// address views keep their state from the layout.
					int default_id = obj.getInt("dafault_id");
					// Only an exact aid match is taken. With no match, address keeps its previous
					// value, which is null at start, and the add prompt is shown.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getAid() == default_id) {
							address = list.get(i);
							break;
						}
					}
					updateAddress();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows either the receiver block or the add prompt, based on the current address. addressWrap
	 * is only ever made visible here, never hidden.
	 */
	private void updateAddress() {
		if (address != null) {
			addressWrap.setVisibility(View.VISIBLE);
			tvReceiver.setVisibility(View.VISIBLE);
			tvReceiver.setText(address.getReceiver_name() + "  " + address.getReceiver_tel() + "\n"
					+ address.getCity_name() + address.getArea() + address.getDetailed());
			addressAdd.setVisibility(View.GONE);
		} else {
			tvReceiver.setVisibility(View.GONE);
			addressAdd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address_wrap:
		case R.id.address_add:
			// Both the address block and the add prompt open the picker in choose mode. The choice
			// comes back through CacheHelper, not through the result Intent.
			startActivityForResult(new Intent(mContext, AddressListActivity.class).putExtra("is_choose", 1), SELECT_ADDRESS);
			break;
		case R.id.btn_pay:
			doPay();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_ADDRESS:
				// The picker hands over the chosen address as a JSON string. The string is cleared
				// after reading, so an old choice is not reused on the next return.
				String trans = CacheHelper.getInstance().getTransString();
				if (!trans.equals("")) {
					UserAddress chosen = (UserAddress) Utils.readJson2Entity(trans, new UserAddress());
					// A null parse result keeps the previous address.
					if (chosen != null) {
						address = chosen;
						updateAddress();
					}
					CacheHelper.getInstance().setTransString("");
				}
				break;
			}
		}
	}

	/**
	 * 提交订单的支付信息，再交给支付宝
	 */
	private void doPay() {
		// Nothing is sent without an address, because the pay request carries its aid.
		if (address == null) {
			Utils.showToast(mContext, "请选择收货地址");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("oid", String.valueOf(oid));
		params.put("aid", String.valueOf(address.getAid()));
		params.put("liuyan", etLiuyan.getText().toString());
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=order/pay", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					aliPay(obj.getString("pay_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 支付在子线程里进行，结果交回主线程
	 */
	private void aliPay(final String payInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PayActivity.this);
				String result = alipay.pay(payInfo);
				Message msg = mHandler.obtainMessage();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Created with the activity on the main thread, so messages sent from the pay thread are
	 * handled there and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SDK_PAY_FLAG:
				// Only an exact "9000" counts as success. Any other status shows the failure toast
				// and keeps the page open, so the user can try again.
				if ("9000".equals(getResultStatus((String) msg.obj))) {
					Utils.showToast(mContext, R.string.pay_success);
					setResult(Activity.RESULT_OK, new Intent());
					finish();
				} else {
					Utils.showToast(mContext, R.string.pay_failure);
				}
				break;
			}
		}
	};

	/**
	 * 从 "resultStatus={9000};memo={...};result={...}" 中取出 resultStatus
	 */
	private String getResultStatus(String result) {
		// A null result, a missing key or an unclosed brace all give "", which never equals
		// "9000".
		if (result == null) {
			return "";
		}
		String key = "resultStatus={";
		int start = result.indexOf(key);
		if (start < 0) {
			return "";
		}
		// Example: for "resultStatus={9000};memo={}", the key is found at 0 and start moves to 14.
		// The next "}" is at 18, so substring(14, 18) gives "9000".
		start += key.length();
		int end = result.indexOf("}", start);
		if (end < 0) {
			return "";
		}
		return result.substring(start, end);
	}
}
