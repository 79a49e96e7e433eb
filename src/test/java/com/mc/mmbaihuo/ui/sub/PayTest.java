package com.mc.mmbaihuo.ui.sub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class PayTest extends AppTest {

	private static JSONObject call(String route, String... kv) throws Exception {
		CacheHelper c = CacheHelper.getInstance();
		return post(route + "&uid=" + c.getLoginInfo().getUid() + "&token=" + c.getToken(), kv);
	}

	private static int address(String name) throws Exception {
		return call("address/create", "city_name", "北京市", "area", "海淀区", "detailed", "1号", "receiver_name",
				name, "receiver_tel", "13700000000").getJSONObject("address").getInt("aid");
	}

	private static PayActivity open() throws Exception {
		int oid = call("order/create", "pids", "1", "counts", "2").getInt("oid");
		PayActivity p = Robolectric.buildActivity(PayActivity.class,
				new Intent().putExtra("oid", oid).putExtra("product_price", 11f)).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return p;
	}

	private static String receiver(Activity p) {
		return ((TextView) p.findViewById(R.id.tv_receiver)).getText().toString();
	}

	@Test
	public void chosenAddressAndNoteGoWithAnUnpaidAnswer() throws Exception {
		loggedIn();
		PayActivity p = open();
		assertEquals(View.VISIBLE, p.findViewById(R.id.address_add).getVisibility());
		p.findViewById(R.id.btn_pay).performClick();
		assertEquals("请选择收货地址", toast());
		address("张三");
		int aid = address("李四");
		p.findViewById(R.id.address_add).performClick();
		IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(1, pick.intent.getIntExtra("is_choose", 0));
		AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class, pick.intent).setup().get();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView();
		waitFor(() -> rows.getCount() == 3);
		rows.performItemClick(rows.getChildAt(2), 2, 1);
		assertTrue(list.isFinishing());
		shadowOf(p).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(receiver(p).startsWith("李四"));
		assertEquals("", CacheHelper.getInstance().getTransString());
		((EditText) p.findViewById(R.id.et_liuyuan)).setText("周末送");
		p.findViewById(R.id.btn_pay).performClick();
		waitFor(() -> string(R.string.pay_failure).equals(toast()));
		assertFalse(p.isFinishing());
		JSONObject order = call("order/list").getJSONArray("list").getJSONObject(0);
		assertEquals("周末送", order.getString("liuyan"));
		assertEquals(aid, order.getInt("aid"));
	}

	@Test
	public void defaultAddressAndPaidAnswerReturnsOk() throws Exception {
		loggedIn();
		address("王五");
		PayActivity p = open();
		assertTrue(receiver(p).startsWith("王五"));
		assertEquals(View.GONE, p.findViewById(R.id.address_add).getVisibility());
		PayTask.setAnswerPaid(true);
		try {
			p.findViewById(R.id.btn_pay).performClick();
			waitFor(p::isFinishing);
		} finally {
			PayTask.setAnswerPaid(false);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(string(R.string.pay_success), toast());
	}
}
