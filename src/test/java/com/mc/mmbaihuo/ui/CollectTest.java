/*
 * Checks that CollectActivity lists what the server holds as collected. One product and one
 * magazine are saved through the API for a freshly logged-in user. The product grid, and after
 * switching tabs the magazine list, must each show that one entry. Tapping the magazine opens
 * ArticleActivity with its mid.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CollectTest extends AppTest {

	/**
	 * Builds row 0 straight from the adapter with no convert view, so the check works whether or
	 * not the view has laid out.
	 */
	private static String title(AdapterView<?> list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void collectedProductsThenMagazines() throws Exception {
		UserInfo user = loggedIn();
		String uid = "" + user.getUid(), token = CacheHelper.getInstance().getToken();
		post("productCollect/create", "uid", uid, "token", token, "pid", "8");
		post("magazineCollect/create", "uid", uid, "token", token, "mid", "2");
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		AdapterView<?> products = a.findViewById(R.id.p_gridview);
		// Both lists fill from asynchronous replies, so the count is polled rather than read once.
		waitFor(() -> products.getCount() == 1);
		assertEquals("纯棉T恤", title(products));
		a.findViewById(R.id.btn_magazine).performClick();
		AdapterView<?> magazines = a.findViewById(R.id.listView);
		waitFor(() -> magazines.getCount() == 1);
		assertEquals("宿舍零食测评", title(magazines));
		magazines.performItemClick(null, 0, 0);
		Intent article = shadowOf(a).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(2, article.getIntExtra("mid", 0));
	}
}
