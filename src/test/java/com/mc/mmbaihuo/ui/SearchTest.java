/*
 * Robolectric tests of the product search screen. The keyword must be long enough before a search
 * or refresh runs. Results fill a grid page by page, and a new keyword replaces them. A pull-up
 * while the first page is still loading, or a refusal from the shop, closes at once without
 * leaving the refresh or dialog showing.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTest {

	private static String title(AdapterView<?> v, int row) {
		// The row is built straight from the adapter, so it does not need to be laid out.
		return ((TextView) v.getAdapter().getView(row, null, v).findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void keywordFindsItsProductsAndPages() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText keyword = (EditText) a.findViewById(R.id.et_keyword);
		View search = a.findViewById(R.id.btn_search);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.p_gridview);
		PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) a.findViewById(R.id.scroll_wrap);
		// A refresh with an empty keyword is refused with the too-short message.
		pull(scroll, true);
		assertEquals(string(R.string.keyword_too_short), toast());
		keyword.setText("  ");
		search.performClick();
		// Blank spaces give a separate prompt, and that toast may come later, so it is polled.
		waitFor(() -> "请输入关键字".equals(toast()));
		keyword.setText("牛");
		// One character hides the search button, and a click still only toasts too short.
		assertEquals(View.GONE, search.getVisibility());
		search.performClick();
		assertEquals(string(R.string.keyword_too_short), toast());
		keyword.setText("牛奶");
		assertEquals(View.VISIBLE, search.getVisibility());
		search.performClick();
		// Two products match 牛奶.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("巧克力牛奶250ml×6", title(grid, 1));
		pull(scroll, false);
		waitFor(() -> string(R.string.no_more).equals(toast()));
		// The empty next page leaves the grid at two.
		assertEquals(2, grid.getAdapter().getCount());
		keyword.setText("T恤");
		search.performClick();
		waitFor(() -> "纯棉T恤".equals(title(grid, 0)));
		// The new keyword replaces the results rather than adding to them.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void pullUpWhileTheFirstPageLoadsAndARefusalCloseAtOnce() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) a.findViewById(R.id.scroll_wrap);
		((EditText) a.findViewById(R.id.et_keyword)).setText("牛奶");
		// Replies to the search route are held back until release.
		hold("product/search");
		a.findViewById(R.id.btn_search).performClick();
		pull(scroll, false);
		// With the first page still pending, pull-up ends at once with no_more.
		assertEquals(string(R.string.no_more), toast());
		release();
		waitFor(() -> ((AdapterView<?>) a.findViewById(R.id.p_gridview)).getAdapter().getCount() == 2);
		// A 1002 return code is a refusal, and its return_info is what gets toasted.
		answer("product/search", "200 {\"return_code\":1002,\"return_info\":\"搜索维护中\"}");
		scroll.getRefreshableView().scrollTo(0, 0);
		pull(scroll, true);
		waitFor(() -> "搜索维护中".equals(toast()));
		// The refusal must end the refresh and close the loading dialog.
		assertFalse(scroll.isRefreshing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
