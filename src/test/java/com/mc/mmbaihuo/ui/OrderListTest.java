/*
 * Robolectric tests of the order list screen against the shop backend the tests talk to. Orders
 * are created by direct posts signed with the cached uid and token. The screen is then opened and
 * polled until its row count matches. Row text is read as one joined string, and a tapped row's
 * started intent is used to build the detail screen. The list field is set by open and read by
 * detail, so open must come first, and call needs a prior loggedIn so CacheHelper holds a uid and
 * token.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.ui.sub.OrderDetailActivity;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OrderListTest extends AppTest {

	private OrderListActivity list;

	private static JSONObject call(String route, String... kv) throws Exception {
		CacheHelper c = CacheHelper.getInstance();
		// The uid and token are appended to the route as query parameters, so CacheHelper must
		// already hold login info or getLoginInfo may not give a usable uid.
		return post(route + "&uid=" + c.getLoginInfo().getUid() + "&token=" + c.getToken(), kv);
	}

	private ListView open(int count) {
		list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		ListView l = (ListView) list.findViewById(R.id.p_listview);
		// Rows arrive asynchronously, so this polls for the exact expected count rather than any
		// non-empty list.
		waitFor(() -> l.getCount() == count);
		return l;
	}

	private View detail(ListView l, int position) {
		// This uses the laid-out child view, so the position must be on screen; the intent the tap
		// starts is then fed to the detail activity.
		l.performItemClick(l.getChildAt(position), position, position);
		return Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup()
				.get().getWindow().getDecorView();
	}

	private static String texts(View v, int... ids) {
		// Pending UI work is flushed first so the texts are current; each text gets a leading
		// space, which trim removes, so ids for "编号 7" and "未付款" give "编号 7 未付款".
		idle();
		String s = "";
		for (int id : ids) {
			s += " " + ((TextView) v.findViewById(id)).getText();
		}
		return s.trim();
	}

	@Test
	public void listPagesOnPullUp() throws Exception {
		loggedIn();
		int oid = 0;
		// Seven orders, one per product; oid ends as the newest one.
		for (int pid = 1; pid <= 7; pid++) {
			oid = call("order/create", "pids", "" + pid, "counts", "1").getInt("oid");
		}
		// The first page holds 6 of the 7 orders, newest first, so row 0 is the last oid created.
		ListView l = open(6);
		assertEquals("编号 " + oid + " 未付款 合计：￥34.9 (含运费￥5.0)",
				texts(l.getChildAt(0), R.id.tv_oid, R.id.tv_status, R.id.tv_des));
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) list.findViewById(R.id.scroll_wrap);
		pull(scroll, false);
		waitFor(() -> l.getCount() == 7);
		// A pull-up adds the seventh row, which is the oldest order, oid - 6, given consecutive
		// ids.
		assertEquals("编号 " + (oid - 6), texts(l.getChildAt(6), R.id.tv_oid));
		pull(scroll, false);
		waitFor(() -> string(R.string.no_more).equals(toast()));
		// The scroll is moved back to the top so the pull runs as a refresh; the refresh resets to
		// the first page of 6.
		scroll.getRefreshableView().scrollTo(0, 0);
		pull(scroll, true);
		waitFor(() -> l.getCount() == 6);
	}

	@Test
	public void pullUpAfterAFailedFirstLoadLoadsNothing() throws Exception {
		loggedIn();
		// The list route is stubbed to fail, so the first page never loads.
		answer("order/list", "503 down");
		list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		// Waits for the loading dialog to close, which marks the failed load as handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		pull((PullToRefreshScrollView) list.findViewById(R.id.scroll_wrap), false);
		assertEquals(string(R.string.no_more), toast());
	}

	@Test
	public void detailShowsAddressStatusAndPrices() throws Exception {
		loggedIn();
		call("address/create", "city_name", "北京市", "area", "海淀区", "detailed", "1号", "receiver_name", "赵六",
				"receiver_tel", "13700000001");
		int oid = call("order/create", "pids", "1", "counts", "2").getInt("oid");
		call("order/pay", "oid", "" + oid);
		call("order/create", "pids", "4", "counts", "1");
		// The paid order is older, so with newest first it is row 1 and the unpaid pid 4 order is
		// row 0.
		ListView l = open(2);
		View d = detail(l, 1);
		waitFor(() -> texts(d, R.id.tv_order_no).equals("" + oid));
		// Two of product 1 give ￥11.0, plus ￥5.0 shipping makes ￥16.0.
		assertEquals("支付 ￥11.0 ￥5.0 ￥16.0", texts(d, R.id.tv_order_status, R.id.tv_price_product,
				R.id.tv_mail_price, R.id.tv_price_total));
		assertEquals("北京市 海淀区 1号 赵六 13700000001", texts(d, R.id.tv_address, R.id.tv_person, R.id.tv_telphone));
		assertEquals(1, ((ListView) d.findViewById(R.id.listView)).getCount());
		View free = detail(l, 0);
		// The pid 4 order shows 包邮 in place of a shipping price, and its total is ￥59.0.
		waitFor(() -> texts(free, R.id.tv_mail_price).equals("包邮"));
		assertEquals("￥59.0", texts(free, R.id.tv_price_total));
	}
}
