/*
 * Robolectric tests of the category screens. The category grid comes from the cached tag list when
 * it has items and from the shop otherwise, and a tap opens that category's product list. The
 * product list pages, opens products, closes at once on an early pull-up or a refusal, and
 * finishes on back.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TagTest extends AppTest {

	private static String text(AdapterView<?> v, int row, int id) {
		return ((TextView) v.getAdapter().getView(row, null, v).findViewById(id)).getText().toString();
	}

	private static AdapterView<?> tags() {
		TagActivity a = Robolectric.buildActivity(TagActivity.class).setup().get();
		return (AdapterView<?>) a.findViewById(R.id.c_gridview);
	}

	@Test
	public void tagListComesFromTheCacheOrTheShop() {
		// One cached category should be shown with no network wait.
		CacheHelper.getInstance().setTagList(Utils.readJson2EntityList("[{\"cid\":2,\"name\":\"日用\",\"color\":\"4A90E2\"}]", new Category()));
		AdapterView<?> cached = tags();
		assertEquals(1, cached.getAdapter().getCount());
		assertEquals("日用", text(cached, 0, R.id.tv_name));
		pull((PullToRefreshBase<?>) ((TagActivity) cached.getContext()).findViewById(R.id.scroll_wrap), true);
		// A refresh replaces the cached list with the shop's four categories.
		waitFor(() -> cached.getAdapter().getCount() == 4);
		// An empty cached list makes the screen load from the shop.
		CacheHelper.getInstance().setTagList(new java.util.ArrayList<Category>());
		AdapterView<?> grid = tags();
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("服饰", text(grid, 2, R.id.tv_name));
		grid.performItemClick(null, 2, 2);
		Intent t = shadowOf((TagActivity) grid.getContext()).getNextStartedActivity();
		assertEquals(TagListActivity.class.getName(), t.getComponent().getClassName());
		// Row 2 is 服饰, whose cid is 3.
		assertEquals(3, ((Category) t.getSerializableExtra("cate")).getCid());
	}

	@Test
	public void tagShowsItsProductsAndPages() {
		Category cate = (Category) Utils.readJson2Entity("{\"cid\":3,\"name\":\"服饰\",\"description\":\"校园穿搭\"}", new Category());
		TagListActivity a = Robolectric.buildActivity(TagListActivity.class, new Intent().putExtra("cate", cate)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.p_gridview);
		assertEquals("服饰", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
		// Category 3 holds four products, all on the first page.
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("帆布双肩包", text(grid, 3, R.id.tv_title));
		pull((PullToRefreshBase<?>) a.findViewById(R.id.scroll_wrap), false);
		waitFor(() -> string(R.string.no_more).equals(toast()));
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, 3);
		// Row 3 opens product 11.
		assertEquals(11, shadowOf(a).getNextStartedActivity().getIntExtra("pid", 0));
	}

	@Test
	public void pullUpBeforeTheFirstPageAndARefusalCloseAtOnceAndBackCloses() {
		Category cate = (Category) Utils.readJson2Entity("{\"cid\":3,\"name\":\"服饰\"}", new Category());
		// Held before building, so the first page is still pending when the pull-up comes.
		hold("product/category");
		TagListActivity a = Robolectric.buildActivity(TagListActivity.class, new Intent().putExtra("cate", cate)).setup().get();
		PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) a.findViewById(R.id.scroll_wrap);
		pull(scroll, false);
		assertEquals(string(R.string.no_more), toast());
		release();
		waitFor(() -> ((AdapterView<?>) a.findViewById(R.id.p_gridview)).getAdapter().getCount() == 4);
		answer("product/category", "200 {\"return_code\":1002,\"return_info\":\"分类维护中\"}");
		scroll.getRefreshableView().scrollTo(0, 0);
		pull(scroll, true);
		waitFor(() -> "分类维护中".equals(toast()));
		assertFalse(scroll.isRefreshing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Back is sent as a down then up event, as a key press would be.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}
}
