/*
 * Drives CartActivity against a cart seeded in CacheHelper with real product details fetched from
 * the server. Tests read rows, totals and counters back from the views and from the cache, which
 * the screen writes to as counts change, rows are deleted or payment returns. Ordering passes the
 * login gate first, then starts PayActivity for a result. The result code decides whether the cart
 * is emptied.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.PayActivity;
import com.mc.mmbaihuo.ui.sub.PayResultActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class CartTest extends AppTest {

	/**
	 * Loads product pid from the server's detail reply, then overrides the quantity and both
	 * attribute values that the cart row displays.
	 */
	private static Product item(int pid, int count, String attr1, String attr2) throws Exception {
		Product p = (Product) Utils.readJson2Entity(post("product/detail", "pid", "" + pid).getString("product"),
				new Product());
		p.setCount(count);
		p.setAttr1_value(attr1);
		p.setAttr2_value(attr2);
		return p;
	}

	private CartActivity open(Product... items) {
		CacheHelper.getInstance().setCartList(new ArrayList<Product>(Arrays.asList(items)));
		// Cart time is set to now, so the cart is still inside its checkout window when the screen
		// starts.
		CacheHelper.getInstance().setCartTime((int) (System.currentTimeMillis() / 1000));
		return Robolectric.buildActivity(CartActivity.class).setup().get();
	}

	private static View row(Activity a, int i) {
		// Idling first lets the list lay out its rows; getChildAt only returns rows that are
		// already attached.
		idle();
		return ((ListView) a.findViewById(R.id.listView)).getChildAt(i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String price(Activity a) {
		return text(a.findViewById(R.id.bottom_wrap), R.id.tv_price);
	}

	/**
	 * Opens the delete confirmation for row i, presses the given dialog button, then idles so the
	 * list and total refresh.
	 */
	private static void delete(Activity a, int i, int button) {
		row(a, i).findViewById(R.id.btn_del).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void rowsCountsDeleteAndTotal() throws Exception {
		// The totals fix the prices: 1×p8 + 2×p1 = 60 and 2×p8 + 2×p1 = 109, so p8 = 49 and p1 =
		// 5.5. Deleting row 1 later leaves 49.0.
		CartActivity a = open(item(8, 1, "红", "M"), item(1, 2, "", ""));
		View r = row(a, 0);
		assertEquals("纯棉T恤", text(r, R.id.tv_title));
		assertEquals("红M", text(r, R.id.tv_attr1_value) + text(r, R.id.tv_attr2_value));
		// Row 1 was given empty attribute values, so its attribute block is hidden.
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.attr1_wrap).getVisibility());
		assertEquals("60.0元", price(a));
		// A count cannot drop below 1; a cut at count 1 only shows a toast.
		r.findViewById(R.id.btn_cut).performClick();
		assertEquals(string(R.string.at_least_one), toast());
		r.findViewById(R.id.btn_add).performClick();
		assertEquals("2", text(row(a, 0), R.id.tv_number));
		assertEquals("109.0元", price(a));
		// The cart number is the sum of all counts: 2 + 2 = 4.
		assertEquals(4, CacheHelper.getInstance().getCartNum());
		row(a, 0).findViewById(R.id.btn_cut).performClick();
		assertEquals(1, CacheHelper.getInstance().getCartList().get(0).getCount());
		// Cancelling the dialog keeps both rows; only the positive button removes one.
		delete(a, 1, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, CacheHelper.getInstance().getCartList().size());
		delete(a, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, CacheHelper.getInstance().getCartList().size());
		assertEquals("49.0元", price(a));
		delete(a, 0, AlertDialog.BUTTON_POSITIVE);
		// Removing the last row shows the empty-state view and resets the cart time to 0.
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_wrap).getVisibility());
		assertEquals(0, CacheHelper.getInstance().getCartTime());
	}

	@Test
	public void orderOpensPayAndPaidResultEmptiesCart() throws Exception {
		// An empty UserInfo has uid 0, so the first order tap is stopped by the login gate.
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		CartActivity a = open(item(8, 2, "红", "M"));
		a.findViewById(R.id.btn_order).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clearNextStartedActivities();
		UserInfo user = loggedIn();
		a.findViewById(R.id.btn_order).performClick();
		// Order creation is asynchronous; PayActivity is started for a result only after the reply
		// arrives.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		// The order price is two units of product 8: 2 × 49 = 98.
		assertEquals(98f, pay.intent.getFloatExtra("product_price", 0), 0);
		JSONObject order = post("order/detail", "uid", "" + user.getUid(), "token", CacheHelper.getInstance()
				.getToken(), "oid", "" + pay.intent.getIntExtra("oid", 0)).getJSONObject("order");
		assertEquals("红", order.getJSONArray("product_list").getJSONObject(0).getString("attr1_value"));
		assertEquals(2, order.getJSONArray("product_list").getJSONObject(0).getInt("count"));
		// A cancelled payment leaves the cart untouched. Only RESULT_OK clears the list and count,
		// opens PayResultActivity and finishes the cart screen.
		shadowOf(a).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, CacheHelper.getInstance().getCartList().size());
		shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, new Intent());
		assertTrue(CacheHelper.getInstance().getCartList().isEmpty());
		assertEquals(0, CacheHelper.getInstance().getCartNum());
		assertEquals(PayResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
