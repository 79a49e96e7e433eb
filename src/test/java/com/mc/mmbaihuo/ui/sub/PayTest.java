/*
 * Exercises the payment screen against orders made on the server through call(), which adds the
 * cached uid and token to each route. open() creates an order of product 1 and passes its oid and
 * price to PayActivity. One test picks the second of two addresses through AddressListActivity and
 * checks that the note and address reach the order while the PayTask stub answers unpaid. The
 * other lets the only address be used by default and switches the stub to answer paid.
 */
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

public class PayTest extends AppTest {

	private static JSONObject call(String route, String... kv) throws Exception {
		CacheHelper c = CacheHelper.getInstance();
		// Needs a logged-in record in the cache, since getLoginInfo() is dereferenced.
		return post(route + "&uid=" + c.getLoginInfo().getUid() + "&token=" + c.getToken(), kv);
	}

	private static int address(String name) throws Exception {
		return call("address/create", "city_name", "北京市", "area", "海淀区", "detailed", "1号", "receiver_name",
				name, "receiver_tel", "13700000000").getJSONObject("address").getInt("aid");
	}

	/** The pay screen of a new order of 原味薯片 (￥5.5 each). */
	private static PayActivity open(int count) throws Exception {
		int oid = call("order/create", "pids", "1", "counts", "" + count).getInt("oid");
		PayActivity p = Robolectric.buildActivity(PayActivity.class,
				new Intent().putExtra("oid", oid).putExtra("product_price", 5.5f * count)).setup().get();
		// Lets the requests the screen starts during setup answer before the caller reads its
		// views.
		waitForReplies();
		return p;
	}

	private static String text(Activity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private static String receiver(Activity p) {
		return text(p, R.id.tv_receiver);
	}

	@Test
	public void chosenAddressAndNoteGoWithAnUnpaidAnswer() throws Exception {
		loggedIn();
		PayActivity p = open(2);
		assertEquals("￥11.0", text(p, R.id.tv_product_price));
		assertEquals("￥5.0", text(p, R.id.txt_mail));
		assertEquals("￥16.0", text(p, R.id.tv_total_price));
		// With no address saved yet, the add-address row is shown and paying is refused with a
		// toast.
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
		// Two addresses make three rows, and row 2 is 李四, the one whose aid is later checked on
		// the order.
		rows.performItemClick(rows.getChildAt(2), 2, 1);
		assertTrue(list.isFinishing());
		// The chosen row's result is handed back by hand, as Robolectric does not deliver results
		// between activities.
		shadowOf(p).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(receiver(p).startsWith("李四"));
		assertEquals("", CacheHelper.getInstance().getTransString());
		((EditText) p.findViewById(R.id.et_liuyuan)).setText("周末送");
		p.findViewById(R.id.btn_pay).performClick();
		// The stub's 6001 answer is reported as pay_failure and the screen stays open, yet the
		// order already carries the note and the chosen aid.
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
		PayActivity p = open(9);
		assertEquals("包邮", text(p, R.id.txt_mail));
		assertEquals("￥49.5", text(p, R.id.tv_total_price));
		assertTrue(receiver(p).startsWith("王五"));
		assertEquals(View.GONE, p.findViewById(R.id.address_add).getVisibility());
		// The flag is static on the stub, so it is reset in finally to keep the unpaid answer for
		// the other tests.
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
