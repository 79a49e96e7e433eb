/*
 * Robolectric tests of the address list and create screens. Addresses are made by direct posts
 * signed with the cached uid and token, and the list rows are read from the pull-to-refresh list's
 * inner view. The tests check setting the default and deleting, form checks, and the city picker,
 * whose result is passed back by hand. Every result is checked against the shop's own address
 * list.
 */
package com.mc.mmbaihuo.ui.sub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class AddressListTest extends AppTest {

	private static JSONObject call(String route, String... kv) throws Exception {
		CacheHelper c = CacheHelper.getInstance();
		// The uid and token go on the route as query parameters, so loggedIn must run first.
		return post(route + "&uid=" + c.getLoginInfo().getUid() + "&token=" + c.getToken(), kv);
	}

	private static void address(String name) throws Exception {
		call("address/create", "city_name", "北京市", "area", "海淀区", "detailed", "1号", "receiver_name", name,
				"receiver_tel", "13700000000");
	}

	private static AddressListActivity open() {
		AddressListActivity a = Robolectric.buildActivity(AddressListActivity.class).setup().get();
		// Waits for the loading dialog to close, so the rows are in place.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private static View row(Activity a, int i) {
		idle();
		// The inner list keeps a header at child 0, so item i is child i + 1.
		return ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView().getChildAt(i + 1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean isDefault(Activity a, int i) {
		return row(a, i).findViewById(R.id.tv_default).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listSetDefaultAndDelete() throws Exception {
		loggedIn();
		address("甲");
		address("乙");
		address("丙");
		AddressListActivity a = open();
		assertEquals("甲", text(row(a, 0), R.id.tv_name));
		assertEquals("北京市海淀区1号", text(row(a, 0), R.id.tv_detail));
		// The first address created becomes the default.
		assertTrue(isDefault(a, 0) && !isDefault(a, 1));
		row(a, 1).findViewById(R.id.tv_default_set).performClick();
		waitFor(() -> isDefault(a, 1));
		assertFalse(isDefault(a, 0));
		row(a, 1).findViewById(R.id.delete_wrap).performClick();
		// Deleting row 1 moves 丙 up into its place.
		waitFor(() -> text(row(a, 1), R.id.tv_name).equals("丙"));
		// Deleting the default address passes the default back to the first row.
		assertTrue(isDefault(a, 0));
		JSONObject list = call("address/list");
		assertEquals(2, list.getJSONArray("list").length());
		// The shop's default id, under its dafault_id key, equals the first address's aid.
		assertEquals(list.getJSONArray("list").getJSONObject(0).getInt("aid"), list.getInt("dafault_id"));
	}

	@Test
	public void createAsksForAllFieldsAndTakesTheCityFromThePicker() throws Exception {
		loggedIn();
		AddressListActivity a = open();
		a.findViewById(R.id.btn_create).performClick();
		IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
		AddressCreateActivity f = Robolectric.buildActivity(AddressCreateActivity.class, create.intent).setup().get();
		int[] ids = { R.id.et_area, R.id.et_detailed, R.id.et_receiver_name, R.id.et_receiver_telphone };
		String[] values = { "天河区", "2号", "赵六", "13700000001" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) f.findViewById(ids[i])).setText(values[i]);
		}
		f.findViewById(R.id.btn_save).performClick();
		// The city is still empty, so saving is refused.
		assertEquals("没有填写完整", toast());
		f.findViewById(R.id.city_wrap).performClick();
		IntentForResult pick = shadowOf(f).getNextStartedActivityForResult();
		SelectProvinceActivity p = Robolectric.buildActivity(SelectProvinceActivity.class, pick.intent).setup().get();
		ListView items = (ListView) p.findViewById(R.id.listView);
		// Row 2 picks a province; the list then shows its cities, with 广州市 first.
		items.performItemClick(items.getChildAt(2), 2, 2);
		waitFor(() -> "广州市".equals(items.getAdapter().getItem(0)));
		items.performItemClick(items.getChildAt(0), 0, 0);
		assertTrue(p.isFinishing());
		// The picker's result is passed back by hand, as the form's onActivityResult would receive
		// it.
		shadowOf(f).receiveResult(pick.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// Province and city are joined with no space.
		assertEquals("广东广州市", ((TextView) f.findViewById(R.id.tv_city)).getText().toString());
		f.findViewById(R.id.btn_save).performClick();
		waitFor(f::isFinishing);
		// The new address is the only one, so it is row 0 and the default.
		shadowOf(a).receiveResult(create.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertEquals("赵六", text(row(a, 0), R.id.tv_name));
		assertTrue(isDefault(a, 0));
		// The city id stored by the shop for the picked city is checked as well.
		assertEquals(301, call("address/list").getJSONArray("list").getJSONObject(0).getInt("city_id"));
	}
}
